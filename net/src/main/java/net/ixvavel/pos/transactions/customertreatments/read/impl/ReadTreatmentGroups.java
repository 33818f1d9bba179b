/*
 * Lists every treatment group of the context's tenant and company, ordered by sort number and then
 * group number. The results are group beans holding only number and name.
 */
package net.ixvavel.pos.transactions.customertreatments.read.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadTreatmentGroupsRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadTreatmentGroupsResponse;

/**
 * The treatment groups of the tenant and company, in their sort order.
 */
public class ReadTreatmentGroups {

	public ReadTreatmentGroupsResponse readData(Cache cache, Connection c, PosContext posContext,
			ReadTreatmentGroupsRequest request) throws TransactException {
		ReadTreatmentGroupsResponse response = new ReadTreatmentGroupsResponse();
		try (PreparedStatement ps = c.prepareStatement("select treatment_group_no, treatment_group_nm from treatment_groups"
				+ " where tenant_no = ? and company_no = ? order by sort_no, treatment_group_no")) {
			// setInt unboxes getTenantNo and getCompanyNo, so both must be set.
			ps.setInt(1, posContext.getTenantNo());
			ps.setInt(2, posContext.getCompanyNo());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Employee fields and comment stay null and each field list stays empty. The
					// fields of a group come from ReadTreatmentGroupFields.
					response.getTreatmentGroups().add(new JsCustomerTreatmentGroup(rs.getInt(1), rs.getString(2)));
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return response;
	}
}
