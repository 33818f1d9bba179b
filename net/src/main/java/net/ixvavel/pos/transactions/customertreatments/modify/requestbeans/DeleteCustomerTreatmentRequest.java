/*
 * Request bean carrying only the id of the treatment that DeleteCustomerTreatment removes.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.requestbeans;

public class DeleteCustomerTreatmentRequest {

	private Integer customerTreatmentId;

	public Integer getCustomerTreatmentId() {
		return this.customerTreatmentId;
	}

	public void setCustomerTreatmentId(Integer customerTreatmentId) {
		this.customerTreatmentId = customerTreatmentId;
	}
}
