/*
 * getInstance reads this satellite's identifiers from the responder's properties once; after that
 * they are only handed out, since there are no setters. Each numeric property is read with 0 as
 * the fallback argument, while pos-cd is taken as getProperty returns it.
 */
package de.mibetix.pos.db.beans;

import net.rl.obj.json.transaction.IResponder;

/**
 * Tenant, company, department, business unit and POS code of this satellite.
 */
public class PosContext {

	private Integer tenantNo;
	private Integer companyNo;
	private Integer departmentNo;
	private Integer businessunitNo;
	private String posCd;

	public static PosContext getInstance(IResponder response) {
		PosContext pc = new PosContext();
		pc.tenantNo = response.getIntProperty("tenant-no", 0);
		pc.companyNo = response.getIntProperty("company-no", 0);
		pc.departmentNo = response.getIntProperty("department-no", 0);
		pc.businessunitNo = response.getIntProperty("businessunit-no", 0);
		pc.posCd = response.getProperty("pos-cd");
		return pc;
	}

	public Integer getTenantNo() {
		return this.tenantNo;
	}

	public Integer getCompanyNo() {
		return this.companyNo;
	}

	public Integer getDepartmentNo() {
		return this.departmentNo;
	}

	public Integer getBusinessunitNo() {
		return this.businessunitNo;
	}

	public String getPosCd() {
		return this.posCd;
	}
}
