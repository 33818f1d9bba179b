/*
 * Writes one treatment with its groups and field values for the context's tenant and company on
 * the caller's connection. It returns the same bean, now with id and time set. An existing
 * treatment has its child rows deleted and re-inserted from the bean, and a new one gets the next
 * free id. DeleteCustomerTreatment reuses KEY, deleteEntries and execute.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.StoreCustomerTreatmentRequest;
import net.ixvavel.pos.transactions.customertreatments.modify.responsebeans.StoreCustomerTreatmentResponse;

/**
 * Inserts a treatment (a new id when it has none) or updates it; its group entries and field
 * values are replaced. The caller commits or rolls back.
 */
public class StoreCustomerTreatment {

	/**
	 * Appended to the delete and update statements. It starts with a space and takes tenant,
	 * company and treatment id as the last three parameters, in that order.
	 */
	static final String KEY = " where tenant_no = ? and company_no = ? and customer_treatment_id = ?";

	public StoreCustomerTreatmentResponse readData(Cache cache, Connection c, PosContext posContext,
			StoreCustomerTreatmentRequest request) throws TransactException {
		JsCustomerTreatment t = request.getJsCustomerTreatment();
		if (t == null) {
			throw new TransactException(0, "MissingCustomerTreatment");
		}
		Integer tenantNo = posContext.getTenantNo();
		Integer companyNo = posContext.getCompanyNo();
		// A missing time becomes now and is written into the bean, so the response carries the
		// stored value.
		if (t.getTreatmentTs() == null) {
			t.setTreatmentTs(new Date());
		}
		Timestamp ts = new Timestamp(t.getTreatmentTs().getTime());
		try {
			boolean updated = false;
			if (t.getCustomerTreatmentId() == null) {
				// The next id is the highest id of this tenant and company plus one. With ids 3
				// and 41 stored it is 42; with none, coalesce gives 0 + 1 = 1.
				try (PreparedStatement ps = c.prepareStatement("select coalesce(max(customer_treatment_id), 0) + 1"
						+ " from customer_treatments where tenant_no = ? and company_no = ?")) {
					ps.setInt(1, tenantNo);
					ps.setInt(2, companyNo);
					try (ResultSet rs = ps.executeQuery()) {
						rs.next();
						t.setCustomerTreatmentId(rs.getInt(1));
					}
				}
			} else {
				// updated is true only when a row with this id existed. A given id with no row
				// falls through to the insert below and keeps that id.
				updated = execute(c, "update customer_treatments set contact_no = ?, treatment_ts = ?" + KEY,
						t.getContactNo(), ts, tenantNo, companyNo, t.getCustomerTreatmentId()) > 0;
				// Old child rows are cleared so the loop below replaces them rather than adding to
				// them.
				deleteEntries(c, tenantNo, companyNo, t.getCustomerTreatmentId());
			}
			if (!updated) {
				execute(c, "insert into customer_treatments (tenant_no, company_no, customer_treatment_id, contact_no,"
						+ " treatment_ts) values (?, ?, ?, ?, ?)", tenantNo, companyNo, t.getCustomerTreatmentId(),
						t.getContactNo(), ts);
			}
			// Each group is inserted before its own field values. An empty group list leaves just
			// the treatment row.
			for (JsCustomerTreatmentGroup g : t.getJsCustomerTreatmentGroups()) {
				execute(c, "insert into customer_treatment_groups (tenant_no, company_no, customer_treatment_id,"
						+ " treatment_group_no, employee_no, operating_employee_no, comment) values (?, ?, ?, ?, ?, ?, ?)",
						tenantNo, companyNo, t.getCustomerTreatmentId(), g.getTreatmentGroupNo(), g.getEmployeeNo(),
						g.getOperatingEmployeeNo(), g.getComment());
				for (JsCustomerTreatmentGroupField f : g.getJsCustomerTreatmentGroupFields()) {
					execute(c, "insert into customer_treatment_field_values (tenant_no, company_no, customer_treatment_id,"
							+ " treatment_group_no, treatment_group_field_no, field_value) values (?, ?, ?, ?, ?, ?)",
							tenantNo, companyNo, t.getCustomerTreatmentId(), g.getTreatmentGroupNo(),
							f.getTreatmentGroupFieldNo(), f.getTreatmentGroupFieldValue());
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		StoreCustomerTreatmentResponse response = new StoreCustomerTreatmentResponse();
		response.setJsCustomerTreatment(t);
		return response;
	}

	// removes the group entries and field values of a treatment
	static void deleteEntries(Connection c, Integer tenantNo, Integer companyNo, Integer id) throws SQLException {
		execute(c, "delete from customer_treatment_field_values" + KEY, tenantNo, companyNo, id);
		execute(c, "delete from customer_treatment_groups" + KEY, tenantNo, companyNo, id);
	}

	/**
	 * Binds params to positions 1 onwards with setObject and returns the affected row count.
	 */
	static int execute(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
}
