/*
 * Bean for one treatment group. Number and name come only through the constructor; employee
 * numbers and names, comment and field list are set or filled afterwards. ReadTreatmentGroups
 * fills only number and name, and ReadCustomerTreatments fills everything. StoreCustomerTreatment
 * stores the number, both employee numbers and the comment, but not the names.
 */
package net.ixvavel.pos.transactions.customertreatments.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A treatment group; within a treatment with its employees, comment and field values.
 */
public class JsCustomerTreatmentGroup {

	private Integer treatmentGroupNo;
	private String treatmentGroupNm;
	private Integer employeeNo;
	private String employeeNm;
	private Integer operatingEmployeeNo;
	private String operatingEmployeeNm;
	private String comment;
	/**
	 * Created empty and without a setter, so fields are appended in place. An empty list stores a
	 * group with no field values.
	 */
	private List<JsCustomerTreatmentGroupField> jsCustomerTreatmentGroupFields = new ArrayList<JsCustomerTreatmentGroupField>();

	/**
	 * Leaves number and name null, and no setter can fill them later.
	 */
	public JsCustomerTreatmentGroup() {
	}

	public JsCustomerTreatmentGroup(Integer treatmentGroupNo, String treatmentGroupNm) {
		this.treatmentGroupNo = treatmentGroupNo;
		this.treatmentGroupNm = treatmentGroupNm;
	}

	public Integer getTreatmentGroupNo() {
		return this.treatmentGroupNo;
	}

	public String getTreatmentGroupNm() {
		return this.treatmentGroupNm;
	}

	public Integer getEmployeeNo() {
		return this.employeeNo;
	}

	public void setEmployeeNo(Integer employeeNo) {
		this.employeeNo = employeeNo;
	}

	public String getEmployeeNm() {
		return this.employeeNm;
	}

	public void setEmployeeNm(String employeeNm) {
		this.employeeNm = employeeNm;
	}

	public Integer getOperatingEmployeeNo() {
		return this.operatingEmployeeNo;
	}

	public void setOperatingEmployeeNo(Integer operatingEmployeeNo) {
		this.operatingEmployeeNo = operatingEmployeeNo;
	}

	public String getOperatingEmployeeNm() {
		return this.operatingEmployeeNm;
	}

	public void setOperatingEmployeeNm(String operatingEmployeeNm) {
		this.operatingEmployeeNm = operatingEmployeeNm;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<JsCustomerTreatmentGroupField> getJsCustomerTreatmentGroupFields() {
		return this.jsCustomerTreatmentGroupFields;
	}
}
