package de.mibetix.pos.db.transactions;

import net.taldatec.transaction.Transaction;

/**
 * Cancels a sales invoice; the WebSocket clients are told that the revenue changed.
 */
public class TCancelSalesInv extends Transaction {

	private static final long serialVersionUID = 1L;

	private Integer salesInvId;

	/**
	 * Id of the invoice this transaction cancels; null until assigned.
	 */
	public Integer getSalesInvId() {
		return this.salesInvId;
	}
}
