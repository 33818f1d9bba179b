package net.ixvavel.pos.transactions.itempackages;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;

import net.taldatec.transaction.TransactException;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.pos.transactions.itempackages.impl.LoadJSSalesPackageItemPriceListIntances;
import net.ixvavel.pos.transactions.itempackages.requestbeans.LoadJSSalesPackageItemPriceListIntancesRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.LoadJSSalesPackageItemPriceListIntancesResponse;

/**
 * Loads package item price list instances for a session-bound request. executeSql passes
 * requestData, the responder's cache, the connection, the PosContext and the "is-planet" responder
 * property to LoadJSSalesPackageItemPriceListIntances.readData, then sends back whatever that call
 * returns. No transaction control happens here: auto-commit is left untouched and nothing is
 * committed or rolled back. Errors of type TransactException are reported with the code "Fehler
 * beim Lesen der Daten", and a null request with MissingRequestData.
 */
public class LoadJSSalesPackageItemPriceListIntancesTransaction extends AbstractJsonSqlTransaction {

	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private LoadJSSalesPackageItemPriceListIntancesRequest requestData;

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

		LoadJSSalesPackageItemPriceListIntancesResponse loadJSSalesPackageItemPriceListIntancesResponse = new LoadJSSalesPackageItemPriceListIntancesResponse();

		if (requestData != null) {
			LoadJSSalesPackageItemPriceListIntances read;
			try {
				read = new LoadJSSalesPackageItemPriceListIntances();
				// On success the impl's response replaces the empty one. The "is-planet" lookup
				// supplies Boolean false as its default value and feeds readData's last parameter.
				loadJSSalesPackageItemPriceListIntancesResponse = read.readData(
						response.getCache(), c,
						PosContext.getInstance(response), requestData,
						response.getProperty("is-planet",
								new Boolean(false)));
			} catch (TransactException e) {
				// Because the assignment above never completes when readData throws, these error
				// fields are set on the initially created empty response. Only TransactException
				// is caught, so other failures leave the method before respond.
				e.printStackTrace();
				loadJSSalesPackageItemPriceListIntancesResponse.setError(true);
				loadJSSalesPackageItemPriceListIntancesResponse.setMessageCd("Fehler beim Lesen der Daten");
			}
		} else {
			// Without request data nothing is loaded and the client receives error true with
			// MissingRequestData.
			loadJSSalesPackageItemPriceListIntancesResponse.setError(true);
			loadJSSalesPackageItemPriceListIntancesResponse.setMessageCd("MissingRequestData");
		}

		response.respond(loadJSSalesPackageItemPriceListIntancesResponse);
	}

	public LoadJSSalesPackageItemPriceListIntancesRequest getRequestData() {
		return requestData;
	}

	public void setRequestData(LoadJSSalesPackageItemPriceListIntancesRequest requestData) {
		// executeSql checks this field for null before doing anything, so it has to be set first.
		this.requestData = requestData;
	}
}
