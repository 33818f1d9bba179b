package de.mibetix.pos.beans;

import java.io.Serializable;

/**
 * The receipt texts of a card payment: customer copy, dealer copy and the terminal protocol.
 */
public class PosPaymentNote implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Texts are kept as given; any of them may be null.
	 */
	private String customerNote;
	private String dealerNote;
	private String protocol;

	public String getCustomerNote() {
		return this.customerNote;
	}

	public void setCustomerNote(String customerNote) {
		this.customerNote = customerNote;
	}

	public String getDealerNote() {
		return this.dealerNote;
	}

	public void setDealerNote(String dealerNote) {
		this.dealerNote = dealerNote;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
