/*
 * Bean for one field of a treatment group, set only through its constructor: number, name and
 * value. The value is null in a field list from ReadTreatmentGroupFields, or where no value is
 * stored. StoreCustomerTreatment writes only the number and the value.
 */
package net.ixvavel.pos.transactions.customertreatments.beans;

/**
 * A field of a treatment group; within a treatment with its value.
 */
public class JsCustomerTreatmentGroupField {

	private Integer treatmentGroupFieldNo;
	private String treatmentGroupFieldNm;
	private String treatmentGroupFieldValue;

	public JsCustomerTreatmentGroupField() {
	}

	public JsCustomerTreatmentGroupField(Integer treatmentGroupFieldNo, String treatmentGroupFieldNm, String treatmentGroupFieldValue) {
		this.treatmentGroupFieldNo = treatmentGroupFieldNo;
		this.treatmentGroupFieldNm = treatmentGroupFieldNm;
		this.treatmentGroupFieldValue = treatmentGroupFieldValue;
	}

	public Integer getTreatmentGroupFieldNo() {
		return this.treatmentGroupFieldNo;
	}

	public String getTreatmentGroupFieldNm() {
		return this.treatmentGroupFieldNm;
	}

	public String getTreatmentGroupFieldValue() {
		return this.treatmentGroupFieldValue;
	}
}
