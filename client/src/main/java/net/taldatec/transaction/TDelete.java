/*
 * Carries one serializable key; it overrides neither execute method, so both return null.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public class TDelete extends Transaction {

	private static final long serialVersionUID = 1L;

	private Serializable key;

	public TDelete(Serializable key) {
		this.key = key;
	}

	public Serializable getKey() {
		return this.key;
	}
}
