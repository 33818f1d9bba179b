/*
 * Stores a customer treatment for a session-bound request. executeSql requires requestData, hands
 * it to StoreCustomerTreatment.readData together with the responder's cache, the connection and
 * the PosContext, and responds with the object that call returns. The write happens with
 * auto-commit off and is committed only after readData returns normally. A TransactException
 * instead rolls back, logs the stack trace and marks the reply as an error that was not stored.
 */
package net.ixvavel.pos.transactions.customertreatments.modify;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.util.Date;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.customertreatments.modify.impl.StoreCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.StoreCustomerTreatmentRequest;
import net.ixvavel.pos.transactions.customertreatments.modify.responsebeans.StoreCustomerTreatmentResponse;

public class StoreCustomerTreatmentTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private StoreCustomerTreatmentRequest requestData;

	public String getSessionHash() {
		return this.sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

	@Override
	public boolean requiresSession() {
		return true;
	}

	public void executeSql(Session session, IResponder response, Connection c)
			throws Exception {

		StoreCustomerTreatmentResponse storeCustomerTreatmentResponse = new StoreCustomerTreatmentResponse();

		if (requestData != null) {
			try {
				// Auto-commit is switched off first so that the commit or rollback below covers
				// every statement the store issues as one unit.
				c.setAutoCommit(false);
				StoreCustomerTreatment read = new StoreCustomerTreatment();
				storeCustomerTreatmentResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData);
				// stored is set to true before the commit runs, on the object returned by
				// readData.
				storeCustomerTreatmentResponse.setStored(true);
				c.commit();
			} catch (TransactException e) {
				// If readData threw, the variable still refers to the fresh response made at the
				// top, so the error fields are set on that object. Exceptions other than
				// TransactException are not caught and propagate to the caller.
				c.rollback();
				e.printStackTrace();
				storeCustomerTreatmentResponse.setError(true);
				storeCustomerTreatmentResponse.setStored(false);
				storeCustomerTreatmentResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// A missing request skips the database entirely and returns error true, stored false
			// and MissingRequestData, also printing a timestamped note to standard error.
			storeCustomerTreatmentResponse.setError(true);
			storeCustomerTreatmentResponse.setStored(false);
			storeCustomerTreatmentResponse.setMessageCd("MissingRequestData");
			System.err.println(new Date()
					+ "StoreCustomerTreatmentTransaction - MissingRequestData");
		}

		response.respond(storeCustomerTreatmentResponse);
	}

	public StoreCustomerTreatmentRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(StoreCustomerTreatmentRequest requestData) {
		this.requestData = requestData;
	}
}
