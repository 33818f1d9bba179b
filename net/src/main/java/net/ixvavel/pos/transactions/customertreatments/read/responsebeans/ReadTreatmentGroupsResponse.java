/*
 * Response holding the treatment groups in sort order. The list starts empty and is appended to
 * through its getter.
 */
package net.ixvavel.pos.transactions.customertreatments.read.responsebeans;

import java.util.ArrayList;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;

public class ReadTreatmentGroupsResponse extends JSResult {

	private List<JsCustomerTreatmentGroup> treatmentGroups = new ArrayList<JsCustomerTreatmentGroup>();

	public List<JsCustomerTreatmentGroup> getTreatmentGroups() {
		return this.treatmentGroups;
	}
}
