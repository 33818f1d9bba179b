/*
 * Sums the points column of sales_credit_points for one customer, contract and condition,
 * optionally narrowed by tenant, POS and a booking start, and returns the sum from executeSql as
 * an Integer. The setters fill the six filters before the transaction runs, and executeSql only
 * reads them.
 */
package de.mibetix.pos.db.transactions;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * The sales credit points a customer collected under a contract condition since the condition
 * is valid (table sales_credit_points), as an Integer. No tenant or POS: all of them.
 */
public class TGetSalesCreditPoints extends Transaction {

	private static final long serialVersionUID = 1L;

	private Integer tenantNo;
	private String posCd;
	private Date ccConditionValidFrom;
	private Integer customerContractNo;
	private String conditionCd;
	private Integer customerNo;

	@Override
	public Serializable executeSql(Connection c) throws TransactException {
		// coalesce(?, column) compares a column with itself when the parameter is null, so a null
		// tenant, POS or start drops that filter for rows whose column is set. Customer, contract
		// and condition are compared directly, so a null there matches no row.
		try (PreparedStatement ps = c.prepareStatement("select sum(points) from sales_credit_points"
				+ " where tenant_no = coalesce(?, tenant_no) and pos_cd = coalesce(?, pos_cd) and customer_no=?"
				+ " and customer_contract_no=? and condition_cd=? and booking_ts >= coalesce(?, booking_ts)")) {
			ps.setObject(1, this.tenantNo, java.sql.Types.INTEGER);
			ps.setString(2, this.posCd);
			ps.setObject(3, this.customerNo, java.sql.Types.INTEGER);
			ps.setObject(4, this.customerContractNo, java.sql.Types.INTEGER);
			ps.setString(5, this.conditionCd);
			ps.setTimestamp(6, this.ccConditionValidFrom == null ? null : new Timestamp(this.ccConditionValidFrom.getTime()));
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				// An aggregate without grouping returns exactly one row. With no matching rows the
				// sum is SQL NULL, which getInt reads as 0, so the result is never null.
				return Integer.valueOf(rs.getInt(1));
			}
		} catch (SQLException ex) {
			throw new TransactException(ex);
		}
	}

	public void setTenantNo(Integer tenantNo) {
		this.tenantNo = tenantNo;
	}

	public void setPosCd(String posCd) {
		this.posCd = posCd;
	}

	public void setCcConditionValidFrom(Date ccConditionValidFrom) {
		this.ccConditionValidFrom = ccConditionValidFrom;
	}

	public void setCustomerContractNo(Integer customerContractNo) {
		this.customerContractNo = customerContractNo;
	}

	public void setConditionCd(String conditionCd) {
		this.conditionCd = conditionCd;
	}

	public void setCustomerNo(Integer customerNo) {
		this.customerNo = customerNo;
	}
}
