/*
 * Plain serializable bean. ReadVRSalesInv copies tenant, POS code, company and invoice id into one
 * from its key, then sets salesInvTs from the sales_invs row.
 */
package de.mibetix.pos.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A sales invoice's key and head (table sales_invs).
 */
public class SalesInv implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer tenantNo;
	private String posCd;
	private Integer companyNo;
	private Integer salesInvId;
	private Date salesInvTs;

	public Integer getTenantNo() {
		return this.tenantNo;
	}

	public void setTenantNo(Integer tenantNo) {
		this.tenantNo = tenantNo;
	}

	public String getPosCd() {
		return this.posCd;
	}

	public void setPosCd(String posCd) {
		this.posCd = posCd;
	}

	public Integer getCompanyNo() {
		return this.companyNo;
	}

	public void setCompanyNo(Integer companyNo) {
		this.companyNo = companyNo;
	}

	public Integer getSalesInvId() {
		return this.salesInvId;
	}

	public void setSalesInvId(Integer salesInvId) {
		this.salesInvId = salesInvId;
	}

	public Date getSalesInvTs() {
		return this.salesInvTs;
	}

	/**
	 * Stores the caller's Date itself, so later changes to that Date show through.
	 */
	public void setSalesInvTs(Date salesInvTs) {
		this.salesInvTs = salesInvTs;
	}
}
