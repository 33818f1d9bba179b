/*
 * Lists the field definitions of one treatment group of the context's tenant and company, ordered
 * by sort number and then field number. The results are field beans without values.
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
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadFieldsForTreatmentGroupRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadFieldsForTreatmentGroupResponse;

/**
 * The fields of one treatment group, in their sort order.
 */
public class ReadTreatmentGroupFields {

	public ReadFieldsForTreatmentGroupResponse readData(Cache cache, Connection c, PosContext posContext,
			ReadFieldsForTreatmentGroupRequest request) throws TransactException {
		ReadFieldsForTreatmentGroupResponse response = new ReadFieldsForTreatmentGroupResponse();
		try (PreparedStatement ps = c.prepareStatement("select treatment_group_field_no, treatment_group_field_nm"
				+ " from treatment_group_fields where tenant_no = ? and company_no = ? and treatment_group_no = ?"
				+ " order by sort_no, treatment_group_field_no")) {
			ps.setInt(1, posContext.getTenantNo());
			ps.setInt(2, posContext.getCompanyNo());
			// Bound with an SQL type, so a null group number becomes SQL NULL, which equals
			// nothing and yields an empty list.
			ps.setObject(3, request.getTreatmentGroupNo(), Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// The value is null because only definitions are read. ReadCustomerTreatments
					// fills values from stored rows.
					response.getTreatmentGroupFields().add(new JsCustomerTreatmentGroupField(rs.getInt(1), rs.getString(2), null));
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return response;
	}
}
