/*
 * Serializable per-login state: tenant, user id and name and password are fixed by the
 * constructors, the second adding employee number and pincode, while company, employee name,
 * terminal, drawer and planet web-service URI stay null until their setters run. Password and
 * pincode have no getter.
 */
package net.rl.obj.json.transaction;

import java.io.Serializable;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer tenantNo;
	private String userId;
	private String userNm;
	private String password;
	private Integer employeeNo;
	private String pincode;
	private Integer companyNo;
	private String employeeNm;
	private String terminalCd;
	private Integer drawerNo;
	private String planetWsUri;

	/**
	 * Leaves employee number and pincode null; the fields with setters start null in both
	 * constructors.
	 */
	public Session(Integer tenantNo, String userId, String userNm, String password) {
		this.tenantNo = tenantNo;
		this.userId = userId;
		this.userNm = userNm;
		this.password = password;
	}

	public Session(Integer tenantNo, String userId, String userNm, String password, Integer employeeNo, String pincode) {
		// Chaining to the four-argument constructor keeps the identity fields set in one place.
		this(tenantNo, userId, userNm, password);
		this.employeeNo = employeeNo;
		this.pincode = pincode;
	}

	public Integer getTenantNo() {
		return this.tenantNo;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getUserNm() {
		return this.userNm;
	}

	public Integer getEmployeeNo() {
		return this.employeeNo;
	}

	public Integer getCompanyNo() {
		return this.companyNo;
	}

	public void setCompanyNo(Integer companyNo) {
		this.companyNo = companyNo;
	}

	public String getEmployeeNm() {
		return this.employeeNm;
	}

	public void setEmployeeNm(String employeeNm) {
		this.employeeNm = employeeNm;
	}

	public String getTerminalCd() {
		return this.terminalCd;
	}

	public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}

	public Integer getDrawerNo() {
		return this.drawerNo;
	}

	public void setDrawerNo(Integer drawerNo) {
		this.drawerNo = drawerNo;
	}

	public String getPlanetWsUri() {
		return this.planetWsUri;
	}

	public void setPlanetWsUri(String planetWsUri) {
		this.planetWsUri = planetWsUri;
	}
}
