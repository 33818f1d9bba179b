package net.ixvavel.pos.transactions.itempackages;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.itempackages.impl.StoreItemsForPackage;
import net.ixvavel.pos.transactions.itempackages.requestbeans.StoreItemsForPackageRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.StoreItemsForPackageResponse;

/**
 * Stores the items of a package for a session-bound request. executeSql hands requestData, the
 * responder's cache, the connection, the PosContext and the "is-planet" responder property to
 * StoreItemsForPackage.readData, and responds with its result. Unlike the customer treatment
 * store, this method neither disables auto-commit nor commits or rolls back, so any transaction
 * handling rests with the impl class or the connection's own mode.
 */
public class StoreItemsForPackageTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private StoreItemsForPackageRequest requestData;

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

		StoreItemsForPackageResponse storeItemsForPackageResponse = new StoreItemsForPackageResponse();

		if (requestData != null) {
			StoreItemsForPackage read;
			try {
				read = new StoreItemsForPackage();
				// The "is-planet" property is looked up with Boolean false as the default and
				// passed unchanged as readData's final argument.
				storeItemsForPackageResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData,
						response.getProperty("is-planet",
								new Boolean(false)));
			} catch (TransactException e) {
				// A TransactException gives the message code "Fehler beim Schreiben der Daten" on
				// the initially created response, since the assignment above did not complete.
				// Other exceptions propagate.
				e.printStackTrace();
				storeItemsForPackageResponse.setError(true);
				storeItemsForPackageResponse.setMessageCd("Fehler beim Schreiben der Daten");
			}
		} else {
			// A null request skips the store and returns error true with MissingRequestData.
			storeItemsForPackageResponse.setError(true);
			storeItemsForPackageResponse.setMessageCd("MissingRequestData");
		}

		response.respond(storeItemsForPackageResponse);
	}

	public StoreItemsForPackageRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(StoreItemsForPackageRequest requestData) {
		this.requestData = requestData;
	}
}
