/*
 * Stores sales package item prices for a session-bound request. executeSql passes requestData, the
 * responder's cache, the connection, the PosContext and the "is-planet" responder property to
 * StoreSalesPackageItemPrices.readData, and replies with the returned response. The connection's
 * commit mode is left as it is, and no commit or rollback happens in this class. A
 * TransactException becomes an error reply, and a missing request becomes MissingRequestData.
 */
package net.ixvavel.pos.transactions.itempackages;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.itempackages.impl.StoreSalesPackageItemPrices;
import net.ixvavel.pos.transactions.itempackages.requestbeans.StoreSalesPackageItemPricesRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.StoreSalesPackageItemPricesResponse;

public class StoreSalesPackageItemPricesTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private StoreSalesPackageItemPricesRequest requestData;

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

		StoreSalesPackageItemPricesResponse storeSalesPackageItemPricesResponse = new StoreSalesPackageItemPricesResponse();

		if (requestData != null) {
			StoreSalesPackageItemPrices read;
			try {
				read = new StoreSalesPackageItemPrices();
				// The last argument is the responder's "is-planet" property, with Boolean false
				// given as the default value. On success the returned object replaces the empty
				// response.
				storeSalesPackageItemPricesResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData,
						response.getProperty("is-planet",
								new Boolean(false)));
			} catch (TransactException e) {
				// When readData throws a TransactException, the empty response from the top
				// receives error true and the code "Fehler beim Lesen der Daten". Any other
				// exception escapes without a reply from here.
				e.printStackTrace();
				storeSalesPackageItemPricesResponse.setError(true);
				storeSalesPackageItemPricesResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// No request data means no database work and an error reply carrying
			// MissingRequestData.
			storeSalesPackageItemPricesResponse.setError(true);
			storeSalesPackageItemPricesResponse.setMessageCd("MissingRequestData");
		}

		response.respond(storeSalesPackageItemPricesResponse);
	}

	public StoreSalesPackageItemPricesRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(StoreSalesPackageItemPricesRequest requestData) {
		// Must be set before executeSql, which treats null as a missing request.
		this.requestData = requestData;
	}
}
