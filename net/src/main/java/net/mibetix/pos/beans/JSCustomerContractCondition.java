/*
 * All fields but the credit points are set once by the constructor and exposed by getters;
 * salesCreditPoints is left null by the constructor and filled afterwards through its setter.
 */
package net.mibetix.pos.beans;

import java.util.Date;

/**
 * A condition of a customer's contract, valid from validFrom to validTo (null: open), with the
 * customer's card and, for contract 4, the sales credit points collected under it.
 */
public class JSCustomerContractCondition {

	private Integer customerNo;
	private Integer customerContractNo;
	private String conditionCd;
	private String conditionNm;
	private Date validFrom;
	private Date validTo;
	private String cardNo;
	private String cardUid;
	/**
	 * ReportsTest expects 25 here for a contract valid from 2024-01-01 with bookings of 30 and -5,
	 * a booking of 100 dated 2023-06-01 not counting, and expects its null validTo to print as an
	 * empty tag.
	 */
	private Integer salesCreditPoints;

	public JSCustomerContractCondition(Integer customerNo, Integer customerContractNo, String conditionCd, String conditionNm,
			Date validFrom, Date validTo, String cardNo, String cardUid) {
		this.customerNo = customerNo;
		this.customerContractNo = customerContractNo;
		this.conditionCd = conditionCd;
		this.conditionNm = conditionNm;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.cardNo = cardNo;
		this.cardUid = cardUid;
	}

	public Integer getCustomerNo() {
		return this.customerNo;
	}

	public Integer getCustomerContractNo() {
		return this.customerContractNo;
	}

	public String getConditionCd() {
		return this.conditionCd;
	}

	public String getConditionNm() {
		return this.conditionNm;
	}

	public Date getValidFrom() {
		return this.validFrom;
	}

	public Date getValidTo() {
		return this.validTo;
	}

	public String getCardNo() {
		return this.cardNo;
	}

	public String getCardUid() {
		return this.cardUid;
	}

	public Integer getSalesCreditPoints() {
		return this.salesCreditPoints;
	}

	public void setSalesCreditPoints(Integer salesCreditPoints) {
		this.salesCreditPoints = salesCreditPoints;
	}
}
