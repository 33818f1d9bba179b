/*
 * Pairs an invoice record with the JSNote built from its positions, both fixed by the constructor;
 * serializing it serializes both, so SalesInv must be serializable at runtime for that to succeed.
 */
package net.mibetix.pos.beans;

import java.io.Serializable;

import de.mibetix.pos.beans.SalesInv;

/**
 * A sales invoice with its positions, as ReadVRSalesInv reads it.
 */
public class VRSalesInv implements Serializable {

	private static final long serialVersionUID = 1L;

	private SalesInv salesInv;
	private JSNote jsNote;

	public VRSalesInv(SalesInv salesInv, JSNote jsNote) {
		this.salesInv = salesInv;
		this.jsNote = jsNote;
	}

	public SalesInv getSalesInv() {
		return this.salesInv;
	}

	public JSNote getJSNote() {
		return this.jsNote;
	}
}
