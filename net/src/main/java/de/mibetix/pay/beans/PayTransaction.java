/*
 * Plain serializable bean. Each getter and setter returns or stores its field as is, with no
 * checks or defaults, so any field may be null. The Date is also kept as the same instance rather
 * than a copy.
 */
package de.mibetix.pay.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A card payment (request or result) as the pay service exchanges it as JSON.
 */
public class PayTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer tenantNo;
	private String posCd;
	private String transactionId;
	private String terminalCd;
	private Integer transactionType;
	private String transactionState;
	// amount in cents
	private Integer amount;
	private String noteNo;
	// the invoice the POS sent with the payment request
	private Integer salesInvId;
	private Date transactionTs;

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

	public String getTransactionId() {
		return this.transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTerminalCd() {
		return this.terminalCd;
	}

	public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}

	public Integer getTransactionType() {
		return this.transactionType;
	}

	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	public String getTransactionState() {
		return this.transactionState;
	}

	public void setTransactionState(String transactionState) {
		this.transactionState = transactionState;
	}

	public Integer getAmount() {
		return this.amount;
	}

	/**
	 * No range check; 12.50 is stored as 1250.
	 */
	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public String getNoteNo() {
		return this.noteNo;
	}

	public void setNoteNo(String noteNo) {
		this.noteNo = noteNo;
	}

	public Integer getSalesInvId() {
		return this.salesInvId;
	}

	public void setSalesInvId(Integer salesInvId) {
		this.salesInvId = salesInvId;
	}

	/**
	 * Returns the stored Date itself, so changing it changes this bean.
	 */
	public Date getTransactionTs() {
		return this.transactionTs;
	}

	public void setTransactionTs(Date transactionTs) {
		this.transactionTs = transactionTs;
	}
}
