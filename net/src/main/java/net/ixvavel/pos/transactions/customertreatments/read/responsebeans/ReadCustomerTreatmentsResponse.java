/*
 * Response holding a contact's treatments, newest first. The list starts empty and is filled in
 * place through its getter.
 */
package net.ixvavel.pos.transactions.customertreatments.read.responsebeans;

import java.util.ArrayList;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;

public class ReadCustomerTreatmentsResponse extends JSResult {

	private List<JsCustomerTreatment> jsCustomerTreatments = new ArrayList<JsCustomerTreatment>();

	public List<JsCustomerTreatment> getJsCustomerTreatments() {
		return this.jsCustomerTreatments;
	}
}
