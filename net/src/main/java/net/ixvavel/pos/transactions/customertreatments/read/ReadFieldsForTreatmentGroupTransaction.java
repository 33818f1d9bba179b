package net.ixvavel.pos.transactions.customertreatments.read;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.customertreatments.read.impl.ReadTreatmentGroupFields;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadFieldsForTreatmentGroupRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadFieldsForTreatmentGroupResponse;

/**
 * Reads the fields that belong to a treatment group, for a session-bound request. executeSql hands
 * requestData, the responder's cache, the connection and the PosContext to
 * ReadTreatmentGroupFields.readData, then sends the returned response. The connection's commit
 * mode is left as it is. Failures turn into an error reply.
 */
public class ReadFieldsForTreatmentGroupTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private ReadFieldsForTreatmentGroupRequest requestData;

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

		ReadFieldsForTreatmentGroupResponse readFieldsForTreatmentGroupResponse = new ReadFieldsForTreatmentGroupResponse();

		if (requestData != null) {
			ReadTreatmentGroupFields read;
			try {
				read = new ReadTreatmentGroupFields();
				// On success the result of readData becomes the reply. If readData throws, the
				// variable keeps the empty response created above.
				readFieldsForTreatmentGroupResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData);
			} catch (TransactException e) {
				// A TransactException yields the message code "Error" here, rather than the longer
				// text used by the customer treatment read. Other exceptions propagate without a
				// reply from this method.
				e.printStackTrace();
				readFieldsForTreatmentGroupResponse.setError(true);
				readFieldsForTreatmentGroupResponse.setMessageCd("Error");
			}
		} else {
			// With no request set, no query runs and the error reply carries MissingRequestData.
			readFieldsForTreatmentGroupResponse.setError(true);
			readFieldsForTreatmentGroupResponse.setMessageCd("MissingRequestData");
		}

		response.respond(readFieldsForTreatmentGroupResponse);
	}

	public ReadFieldsForTreatmentGroupRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(ReadFieldsForTreatmentGroupRequest requestData) {
		// Must be set before executeSql runs; a null value produces the MissingRequestData reply.
		this.requestData = requestData;
	}
}
