/*
 * Request bean naming the contact whose treatments ReadCustomerTreatments returns.
 */
package net.ixvavel.pos.transactions.customertreatments.read.requestbeans;

public class ReadCustomerTreatmentsRequest {

	private Integer contactNo;

	public Integer getContactNo() {
		return this.contactNo;
	}

	public void setContactNo(Integer contactNo) {
		this.contactNo = contactNo;
	}
}
