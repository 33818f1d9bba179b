/*
 * Deletes one treatment of the context's tenant and company on the caller's connection, using
 * StoreCustomerTreatment's helpers. It answers with an empty response whose stored flag stays
 * false.
 */
package net.ixvavel.pos.transactions.customertreatments.modify.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.DeleteCustomerTreatmentRequest;
import net.ixvavel.pos.transactions.customertreatments.modify.responsebeans.DeleteCustomerTreatmentResponse;

/**
 * Removes one treatment with its group entries and field values. The caller commits or rolls back.
 */
public class DeleteCustomerTreatment {

	public DeleteCustomerTreatmentResponse deleteData(Cache cache, Connection c, PosContext posContext,
			DeleteCustomerTreatmentRequest request) throws TransactException {
		try {
			// Field values and group entries are deleted first, then the treatment row itself. An
			// id with no rows deletes nothing and raises no error.
			StoreCustomerTreatment.deleteEntries(c, posContext.getTenantNo(), posContext.getCompanyNo(),
					request.getCustomerTreatmentId());
			StoreCustomerTreatment.execute(c, "delete from customer_treatments" + StoreCustomerTreatment.KEY,
					posContext.getTenantNo(), posContext.getCompanyNo(), request.getCustomerTreatmentId());
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return new DeleteCustomerTreatmentResponse();
	}
}
