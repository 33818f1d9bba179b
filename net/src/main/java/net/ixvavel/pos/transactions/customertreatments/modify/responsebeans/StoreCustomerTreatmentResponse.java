/*
 * Response returned by StoreCustomerTreatment with the bean it wrote, including the id it assigned
 * and the time it defaulted.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.responsebeans;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;

/**
 * The stored treatment (with its id) and whether it was stored.
 */
public class StoreCustomerTreatmentResponse extends JSResult {

	private boolean stored;
	private JsCustomerTreatment jsCustomerTreatment;

	public boolean isStored() {
		return this.stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	public JsCustomerTreatment getJsCustomerTreatment() {
		return this.jsCustomerTreatment;
	}

	public void setJsCustomerTreatment(JsCustomerTreatment jsCustomerTreatment) {
		this.jsCustomerTreatment = jsCustomerTreatment;
	}
}
