/*
 * Carries one serializable row; both inherited execute methods return null.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public class TInsert extends Transaction {

	private static final long serialVersionUID = 1L;

	private Serializable row;

	public TInsert(Serializable row) {
		this.row = row;
	}

	public Serializable getRow() {
		return this.row;
	}
}
