/*
 * Request bean naming the treatment group whose fields are listed. A null group gives an empty
 * list.
 */
package net.ixvavel.pos.transactions.customertreatments.read.requestbeans;

public class ReadFieldsForTreatmentGroupRequest {

	private Integer treatmentGroupNo;

	public Integer getTreatmentGroupNo() {
		return this.treatmentGroupNo;
	}

	public void setTreatmentGroupNo(Integer treatmentGroupNo) {
		this.treatmentGroupNo = treatmentGroupNo;
	}
}
