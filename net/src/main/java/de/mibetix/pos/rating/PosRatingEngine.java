package de.mibetix.pos.rating;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;

import net.mibetix.pos.beans.JSCustomerContractCondition;
import net.rl.obj.json.transaction.IResponder;

/**
 * The contract conditions of this satellite's customers (tables customer_contracts,
 * contract_conditions).
 */
public class PosRatingEngine {

	// the conditions are the tenant's: POS, company, department and business unit do not narrow them
	private Integer tenantNo;

	public PosRatingEngine(IServletProvider servletProvider, Integer tenantNo, String posCd, Integer companyNo, Integer departmentNo,
			Integer businessunitNo) {
		this.tenantNo = tenantNo;
	}

	// nothing runs in the background: the conditions are read when asked for
	public void start() {
	}

	public void shutDown() {
	}

	/**
	 * The conditions of the customer's contracts valid on the day of date, by contract and condition.
	 */
	public Vector<JSCustomerContractCondition> getAllCustomerContractConditions(IResponder response, Integer customerNo, Date date)
			throws IOException {
		Vector<JSCustomerContractCondition> list = new Vector<JSCustomerContractCondition>();
		// date must not be null. Bound as SQL DATE, only its day in the JVM's default time zone
		// counts.
		java.sql.Date day = new java.sql.Date(date.getTime());
		// A contract counts when valid_from <= day and valid_to is null or >= day, both ends
		// inclusive. Each of its conditions gives one entry.
		try (Connection c = response.openConnection();
				PreparedStatement ps = c.prepareStatement("select cc.customer_contract_no, co.condition_cd, co.condition_nm, cc.valid_from,"
						+ " cc.valid_to, cc.card_no, cc.card_uid from customer_contracts cc join contract_conditions co"
						+ " on co.tenant_no = cc.tenant_no and co.customer_contract_no = cc.customer_contract_no"
						+ " where cc.tenant_no=? and cc.customer_no=? and cc.valid_from <= ? and (cc.valid_to is null or cc.valid_to >= ?)"
						+ " order by cc.customer_contract_no, co.condition_cd")) {
			ps.setObject(1, this.tenantNo, java.sql.Types.INTEGER);
			ps.setObject(2, customerNo, java.sql.Types.INTEGER);
			ps.setDate(3, day);
			ps.setDate(4, day);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// The customer number is passed through from the argument, not read from the
					// row.
					list.add(new JSCustomerContractCondition(customerNo, rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDate(4),
							rs.getDate(5), rs.getString(6), rs.getString(7)));
				}
			}
		} catch (ClassNotFoundException | SQLException | NamingException e) {
			// Connection, naming and SQL failures all reach the caller as an IOException.
			throw new IOException(e);
		}
		// No valid contract gives an empty Vector, never null.
		return list;
	}
}
