/*
 * Reads all treatments of one contact in the context's tenant and company with one joined query,
 * then folds the flat rows into treatment, group and field beans. The query's order keeps each
 * treatment's rows and each group's rows adjacent. The folding loop relies on this, because it
 * only compares a row with the bean built last.
 */
package net.ixvavel.pos.transactions.customertreatments.read.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadCustomerTreatmentsRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadCustomerTreatmentsResponse;

/**
 * A contact's treatments, newest first, each with its groups (employees, comment) and all fields
 * of each group with the stored value (null where none is stored).
 */
public class ReadCustomerTreatments {

	/**
	 * Left joins keep a treatment without groups as one row with null group columns, and a group
	 * without fields as one row with null field columns. A field without a stored value keeps a
	 * null value. Employees are joined by number alone.
	 */
	private static final String SQL = "select t.customer_treatment_id, t.contact_no, t.treatment_ts, g.treatment_group_no,"
			+ " tg.treatment_group_nm, g.employee_no, e.employee_nm, g.operating_employee_no, o.employee_nm, g.comment,"
			+ " f.treatment_group_field_no, f.treatment_group_field_nm, v.field_value"
			+ " from customer_treatments t"
			+ " left join customer_treatment_groups g on g.tenant_no = t.tenant_no and g.company_no = t.company_no"
			+ " and g.customer_treatment_id = t.customer_treatment_id"
			+ " left join treatment_groups tg on tg.tenant_no = g.tenant_no and tg.company_no = g.company_no"
			+ " and tg.treatment_group_no = g.treatment_group_no"
			+ " left join employees e on e.employee_no = g.employee_no"
			+ " left join employees o on o.employee_no = g.operating_employee_no"
			+ " left join treatment_group_fields f on f.tenant_no = g.tenant_no and f.company_no = g.company_no"
			+ " and f.treatment_group_no = g.treatment_group_no"
			+ " left join customer_treatment_field_values v on v.tenant_no = g.tenant_no and v.company_no = g.company_no"
			+ " and v.customer_treatment_id = g.customer_treatment_id and v.treatment_group_no = g.treatment_group_no"
			+ " and v.treatment_group_field_no = f.treatment_group_field_no"
			+ " where t.tenant_no = ? and t.company_no = ? and t.contact_no = ?"
			+ " order by t.treatment_ts desc, t.customer_treatment_id desc, tg.sort_no, g.treatment_group_no,"
			+ " f.sort_no, f.treatment_group_field_no";

	public ReadCustomerTreatmentsResponse readData(Cache cache, Connection c, PosContext posContext,
			ReadCustomerTreatmentsRequest request) throws TransactException {
		ReadCustomerTreatmentsResponse response = new ReadCustomerTreatmentsResponse();
		try (PreparedStatement ps = c.prepareStatement(SQL)) {
			ps.setInt(1, posContext.getTenantNo());
			ps.setInt(2, posContext.getCompanyNo());
			ps.setObject(3, request.getContactNo(), Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				JsCustomerTreatment treatment = null;
				JsCustomerTreatmentGroup group = null;
				while (rs.next()) {
					// one row per treatment, group and field: a new id or group number starts a new bean
					if (treatment == null || treatment.getCustomerTreatmentId() != rs.getInt(1)) {
						treatment = new JsCustomerTreatment();
						treatment.setCustomerTreatmentId(rs.getInt(1));
						treatment.setContactNo(rs.getInt(2));
						treatment.setTreatmentTs(rs.getTimestamp(3));
						response.getJsCustomerTreatments().add(treatment);
						// Reset so a new treatment always starts its own group beans. If treatment
						// 9 ends with group 2 and the next treatment, 8, also begins with group 2,
						// treatment 8 still gets a fresh group.
						group = null;
					}
					// A null group number is the single row of a treatment without groups, so its
					// group list stays empty.
					if (rs.getObject(4) == null) {
						continue;
					}
					if (group == null || group.getTreatmentGroupNo() != rs.getInt(4)) {
						group = new JsCustomerTreatmentGroup(rs.getInt(4), rs.getString(5));
						// getObject with a cast keeps a missing employee as null, where getInt
						// would give 0.
						group.setEmployeeNo((Integer) rs.getObject(6));
						group.setEmployeeNm(rs.getString(7));
						group.setOperatingEmployeeNo((Integer) rs.getObject(8));
						group.setOperatingEmployeeNm(rs.getString(9));
						group.setComment(rs.getString(10));
						treatment.getJsCustomerTreatmentGroups().add(group);
					}
					// A null field number marks a group without fields. The group bean is still
					// added, with an empty field list.
					if (rs.getObject(11) != null) {
						group.getJsCustomerTreatmentGroupFields().add(
								new JsCustomerTreatmentGroupField(rs.getInt(11), rs.getString(12), rs.getString(13)));
					}
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return response;
	}
}
