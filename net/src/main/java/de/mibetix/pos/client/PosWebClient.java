/*
 * Fetches a card's point total from the planet. getPlanetSumPointsOfCard logs in through
 * JSONClient with credentials from the responder's properties. It then posts a request that names
 * the nested SumPointsOfCard class and carries the session hash, the tenant and the card.
 * SumPointsOfCard sums the matching points with one SQL query and responds with a JSResult holding
 * that sum.
 */
package de.mibetix.pos.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.google.gson.JsonObject;

import net.ixvavel.common.beans.JSResult;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.rl.obj.json.transaction.SessionHash;

/**
 * Asks the planet (planet-url; login with planet-user, planet-password) on behalf of this satellite.
 */
public class PosWebClient {

	private IResponder response;
	private URL url;

	/**
	 * planet-url is parsed once here, so a malformed value fails at construction.
	 */
	public PosWebClient(IResponder response) throws MalformedURLException {
		this.response = response;
		this.url = new URL(response.getProperty("planet-url"));
	}

	/**
	 * The sales credit points collected with a card, summed at the planet.
	 */
	public Integer getPlanetSumPointsOfCard(Integer tenantNo, String cardUid) throws IOException {
		// Each call creates a new client and logs in again; no session is kept between calls.
		JSONClient client = new JSONClient();
		SessionHash session;
		try {
			session = (SessionHash) client.authenticate(this.url.toString(), this.response.getProperty("planet-user"),
					this.response.getProperty("planet-password"), SessionHash.class.getName());
		} catch (IOException e) {
			// IOExceptions pass through unchanged. Others, such as a ClassNotFoundException from
			// the class lookup, are wrapped so the method throws only IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		JsonObject request = new JsonObject();
		request.addProperty("sessionHash", session.getSessionHash());
		JsonObject data = new JsonObject();
		data.addProperty("tenantNo", tenantNo);
		data.addProperty("cardUid", cardUid);
		request.add("requestData", data);
		JSResult r = client.post(this.url + "?cmd=json&class=" + SumPointsOfCard.class.getName(), request, JSResult.class);
		// The data is cast to Number and cut to an int, so 42.0 gives 42; missing data gives null.
		return r.getData() == null ? null : ((Number) r.getData()).intValue();
	}

	/**
	 * The planet's side: the points booked under the contracts of the card since they are valid.
	 */
	public static class SumPointsOfCard extends AbstractJsonSqlTransaction {

		private static final long serialVersionUID = 1L;

		private Request requestData;

		/**
		 * Its field names match the requestData properties that getPlanetSumPointsOfCard sends,
		 * tenantNo and cardUid.
		 */
		private static class Request implements java.io.Serializable {
			private static final long serialVersionUID = 1L;
			private Integer tenantNo;
			private String cardUid;
		}

		@Override
		public void executeSql(Session session, IResponder response, Connection c) throws Exception {
			JSResult r = new JSResult();
			// Joins points to contracts on tenant, customer and contract number. It keeps bookings
			// whose date, with the time cut off, is on or after valid_from, so a booking at 14:00
			// on the valid_from day counts.
			try (PreparedStatement ps = c.prepareStatement("select sum(p.points) from sales_credit_points p join customer_contracts cc"
					+ " on p.tenant_no = cc.tenant_no and p.customer_no = cc.customer_no and p.customer_contract_no = cc.customer_contract_no"
					+ " where cc.tenant_no=? and cc.card_uid=? and cast(p.booking_ts as date) >= cc.valid_from")) {
				// setObject with a type binds a null tenantNo as SQL NULL.
				ps.setObject(1, this.requestData.tenantNo, java.sql.Types.INTEGER);
				ps.setString(2, this.requestData.cardUid);
				try (ResultSet rs = ps.executeQuery()) {
					// An aggregate without group by always returns one row, so next is not
					// checked. A sum over no rows is NULL, which getInt turns into 0.
					rs.next();
					r.setData(rs.getInt(1));
				}
			}
			response.respond(r);
		}
	}
}
