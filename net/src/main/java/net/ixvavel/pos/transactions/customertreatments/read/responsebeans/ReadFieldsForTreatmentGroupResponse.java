/*
 * Response holding one group's field definitions in sort order. The list starts empty and is
 * appended to through its getter.
 */
package net.ixvavel.pos.transactions.customertreatments.read.responsebeans;

import java.util.ArrayList;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;

public class ReadFieldsForTreatmentGroupResponse extends JSResult {

	private List<JsCustomerTreatmentGroupField> treatmentGroupFields = new ArrayList<JsCustomerTreatmentGroupField>();

	public List<JsCustomerTreatmentGroupField> getTreatmentGroupFields() {
		return this.treatmentGroupFields;
	}
}
