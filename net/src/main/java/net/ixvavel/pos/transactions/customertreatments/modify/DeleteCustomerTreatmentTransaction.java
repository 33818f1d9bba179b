/*
 * Deletes a customer treatment for a session-bound request. executeSql checks that requestData was
 * set, then passes it to DeleteCustomerTreatment.deleteData along with the responder's cache, the
 * connection and the PosContext, and sends back the response that call builds. The delete runs
 * with auto-commit off and is committed only after deleteData returns. A TransactException rolls
 * it back and turns the reply into an error marked not stored.
 */
package net.ixvavel.pos.transactions.customertreatments.modify;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.util.Date;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.customertreatments.modify.impl.DeleteCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.DeleteCustomerTreatmentRequest;
import net.ixvavel.pos.transactions.customertreatments.modify.responsebeans.DeleteCustomerTreatmentResponse;

public class DeleteCustomerTreatmentTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private DeleteCustomerTreatmentRequest requestData;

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

		DeleteCustomerTreatmentResponse deleteCustomerTreatmentResponse = new DeleteCustomerTreatmentResponse();

		if (requestData != null) {
			try {
				// With auto-commit off, every statement deleteData issues waits for the commit or
				// the rollback below, so they all succeed or fail together.
				c.setAutoCommit(false);
				DeleteCustomerTreatment read = new DeleteCustomerTreatment();
				// On success the response built by deleteData replaces the empty one created
				// above. If deleteData throws, the variable still holds that empty response, and
				// the catch block fills in its error fields.
				deleteCustomerTreatmentResponse = read.deleteData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData);
				deleteCustomerTreatmentResponse.setStored(true);
				c.commit();
			} catch (TransactException e) {
				// Only TransactException is caught here; any other exception leaves executeSql
				// without respond being called from this method.
				c.rollback();
				e.printStackTrace();
				deleteCustomerTreatmentResponse.setError(true);
				deleteCustomerTreatmentResponse.setStored(false);
				deleteCustomerTreatmentResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// Without request data the connection is never touched: the reply carries error true,
			// stored false and the code MissingRequestData, and a timestamped line is written to
			// standard error.
			deleteCustomerTreatmentResponse.setError(true);
			deleteCustomerTreatmentResponse.setStored(false);
			deleteCustomerTreatmentResponse.setMessageCd("MissingRequestData");
			System.err.println(new Date()
				+ "DeleteCustomerTreatmentTransaction - MissingRequestData");
		}

		response.respond(deleteCustomerTreatmentResponse);
	}

	public DeleteCustomerTreatmentRequest getRequestData() {
		return requestData;
	}

	/**
	 * executeSql reads this field, so it must be set before execution, or the MissingRequestData
	 * reply is sent.
	 */
	public void setRequestData(DeleteCustomerTreatmentRequest requestData) {
		this.requestData = requestData;
	}
}
