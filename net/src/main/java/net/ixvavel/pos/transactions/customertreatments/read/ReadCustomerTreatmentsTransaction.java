/*
 * Reads customer treatments for a session-bound request. executeSql passes requestData, the
 * responder's cache, the connection and the PosContext to ReadCustomerTreatments.readData, and
 * responds with the result. Unlike the modify transactions, it neither changes auto-commit nor
 * commits or rolls back, so the connection keeps whatever transaction state it arrived with.
 */
package net.ixvavel.pos.transactions.customertreatments.read;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.customertreatments.read.impl.ReadCustomerTreatments;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadCustomerTreatmentsRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadCustomerTreatmentsResponse;

public class ReadCustomerTreatmentsTransaction extends
		AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private ReadCustomerTreatmentsRequest requestData;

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

		ReadCustomerTreatmentsResponse readCustomerTreatmentsResponse = new ReadCustomerTreatmentsResponse();

		if (requestData != null) {
			ReadCustomerTreatments read;
			try {
				read = new ReadCustomerTreatments();
				// The response returned here replaces the empty one. If readData throws a
				// TransactException, the assignment never happens and the catch marks that empty
				// response as an error.
				readCustomerTreatmentsResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData);
			} catch (TransactException e) {
				// The error reply carries the message code "Fehler beim Lesen der Daten". Other
				// exception types are not caught and leave the method before respond is called.
				e.printStackTrace();
				readCustomerTreatmentsResponse.setError(true);
				readCustomerTreatmentsResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// A null request gives an error reply with the code MissingRequestData; no query runs
			// and nothing is logged.
			readCustomerTreatmentsResponse.setError(true);
			readCustomerTreatmentsResponse.setMessageCd("MissingRequestData");
		}

		response.respond(readCustomerTreatmentsResponse);
	}

	public ReadCustomerTreatmentsRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(ReadCustomerTreatmentsRequest requestData) {
		this.requestData = requestData;
	}
}
