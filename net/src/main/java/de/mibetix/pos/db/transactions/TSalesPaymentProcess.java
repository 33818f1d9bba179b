package de.mibetix.pos.db.transactions;

import net.taldatec.transaction.Transaction;

/**
 * A step of a sales payment; level 3 (paid) changes the revenue.
 */
public class TSalesPaymentProcess extends Transaction {

	private static final long serialVersionUID = 1L;

	private Integer level;

	/**
	 * Number of the payment step; may be null.
	 */
	public Integer getLevel() {
		return this.level;
	}
}
