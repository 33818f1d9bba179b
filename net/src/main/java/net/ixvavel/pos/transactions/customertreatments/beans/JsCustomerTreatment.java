/*
 * Bean for one treatment: id, contact, time and an ordered list of group beans.
 * ReadCustomerTreatments fills it and StoreCustomerTreatment consumes it.
 */
package net.ixvavel.pos.transactions.customertreatments.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A treatment of a contact at a point in time, with its treatment groups.
 */
public class JsCustomerTreatment {

	private Integer customerTreatmentId;
	private Integer contactNo;
	private Date treatmentTs;
	/**
	 * Created empty and without a setter, so callers add groups to the returned list in place.
	 * StoreCustomerTreatment inserts the groups in list order.
	 */
	private List<JsCustomerTreatmentGroup> jsCustomerTreatmentGroups = new ArrayList<JsCustomerTreatmentGroup>();

	public Integer getCustomerTreatmentId() {
		return this.customerTreatmentId;
	}

	public void setCustomerTreatmentId(Integer customerTreatmentId) {
		this.customerTreatmentId = customerTreatmentId;
	}

	public Integer getContactNo() {
		return this.contactNo;
	}

	public void setContactNo(Integer contactNo) {
		this.contactNo = contactNo;
	}

	public Date getTreatmentTs() {
		return this.treatmentTs;
	}

	public void setTreatmentTs(Date treatmentTs) {
		this.treatmentTs = treatmentTs;
	}

	public List<JsCustomerTreatmentGroup> getJsCustomerTreatmentGroups() {
		return this.jsCustomerTreatmentGroups;
	}
}
