package net.ixvavel.pos.transactions.customertreatments.read;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.customertreatments.read.impl.ReadTreatmentGroups;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadTreatmentGroupsRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadTreatmentGroupsResponse;

/**
 * Reads treatment groups for a session-bound request. executeSql gives requestData, the
 * responder's cache, the connection and the PosContext to ReadTreatmentGroups.readData, and
 * responds with the object it returns. No commit or rollback is done here. A TransactException
 * becomes an error reply with the message code "Error", and a missing request becomes
 * MissingRequestData.
 */
public class ReadTreatmentGroupsTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private ReadTreatmentGroupsRequest requestData;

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

		ReadTreatmentGroupsResponse readTreatmentGroupsResponse = new ReadTreatmentGroupsResponse();

		if (requestData != null) {
			ReadTreatmentGroups read;
			try {
				read = new ReadTreatmentGroups();
				// The returned response replaces the empty one only when readData completes. On a
				// TransactException the catch marks the original empty response instead.
				readTreatmentGroupsResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData);
			} catch (TransactException e) {
				// Only TransactException is handled; any other exception escapes executeSql before
				// respond is reached.
				e.printStackTrace();
				readTreatmentGroupsResponse.setError(true);
				readTreatmentGroupsResponse.setMessageCd("Error");
			}
		} else {
			// Null requestData skips the read and reports the missing request to the client.
			readTreatmentGroupsResponse.setError(true);
			readTreatmentGroupsResponse.setMessageCd("MissingRequestData");
		}

		response.respond(readTreatmentGroupsResponse);
	}

	public ReadTreatmentGroupsRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(ReadTreatmentGroupsRequest requestData) {
		this.requestData = requestData;
	}
}
