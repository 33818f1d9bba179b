package net.ixvavel.pos.transactions.itempackages;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.itempackages.impl.LoadItemsForPackage;
import net.ixvavel.pos.transactions.itempackages.requestbeans.LoadItemsForPackageRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.LoadItemsForPackageResponse;

/**
 * Loads the items of a package for a session-bound request. executeSql forwards requestData, the
 * responder's cache, the connection, the PosContext and the responder's "is-planet" property to
 * LoadItemsForPackage.readData, then responds with the result. It does not touch auto-commit or
 * commit anything. A TransactException turns the reply into an error with the code "Fehler beim
 * Lesen der Daten".
 */
public class LoadItemsForPackageTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private LoadItemsForPackageRequest requestData;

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

		LoadItemsForPackageResponse loadItemsForPackageResponse = new LoadItemsForPackageResponse();

		if (requestData != null) {
			LoadItemsForPackage read;
			try {
				read = new LoadItemsForPackage();
				// The fifth argument comes from the responder property "is-planet", with Boolean
				// false given as the default, and is passed through to readData unchanged.
				loadItemsForPackageResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData,
						response.getProperty("is-planet",
								new Boolean(false)));
			} catch (TransactException e) {
				// If readData threw, the response variable still holds the empty object created
				// above, so the error fields land there. Other exceptions are not caught.
				e.printStackTrace();
				loadItemsForPackageResponse.setError(true);
				loadItemsForPackageResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// A missing request yields an error reply with MissingRequestData and no database
			// access.
			loadItemsForPackageResponse.setError(true);
			loadItemsForPackageResponse.setMessageCd("MissingRequestData");
		}

		response.respond(loadItemsForPackageResponse);
	}

	public LoadItemsForPackageRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(LoadItemsForPackageRequest requestData) {
		this.requestData = requestData;
	}
}
