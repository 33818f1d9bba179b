/*
 * Request bean carrying the treatment to store. A null treatment makes StoreCustomerTreatment fail
 * with MissingCustomerTreatment.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.requestbeans;

import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;

public class StoreCustomerTreatmentRequest {

	private JsCustomerTreatment jsCustomerTreatment;

	public JsCustomerTreatment getJsCustomerTreatment() {
		return this.jsCustomerTreatment;
	}

	public void setJsCustomerTreatment(JsCustomerTreatment jsCustomerTreatment) {
		this.jsCustomerTreatment = jsCustomerTreatment;
	}
}
