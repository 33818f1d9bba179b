/*
 * Response for a deletion. DeleteCustomerTreatment never sets stored, so it stays false.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.responsebeans;

import net.ixvavel.common.beans.JSResult;

public class DeleteCustomerTreatmentResponse extends JSResult {

	private boolean stored;

	public boolean isStored() {
		return this.stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}
}
