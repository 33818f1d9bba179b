// Stands in for the card-payment pay service: keeps the payment results posted to it
// (POST /pay-service/rest/results), hands them out through next and archive (basic auth) and sends
// "results-available" on its WebSocket /pay-service/ws when a result arrives.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PayServiceStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// the results in the order they came, and the ids of the archived ones
	private static final List<JsonObject> RESULTS = new ArrayList<JsonObject>();
	private static final Set<String> ARCHIVED = new HashSet<String>();
	private static final Set<Session> SOCKETS = new CopyOnWriteArraySet<Session>();

	@ServerEndpoint("/pay-service/ws")
	public static class Socket {
		@OnOpen
		public void open(Session s) {
			SOCKETS.add(s);
		}

		@OnClose
		public void close(Session s) {
			SOCKETS.remove(s);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String user = StubServer.setting("pay.user") + ":" + StubServer.setting("pay.password");
		if (!("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
				.equals(req.getHeader("Authorization"))) {
			resp.setHeader("WWW-Authenticate", "Basic realm=\"pay-service\"");
			resp.sendError(401);
			return;
		}
		JsonObject body = JsonParser.parseReader(req.getReader()).getAsJsonObject();
		JsonObject answer = null;
		synchronized (RESULTS) {
			switch (String.valueOf(req.getPathInfo())) {
			case "/results":
				RESULTS.add(body);
				answer = body;
				break;
			case "/next":
				for (JsonObject r : RESULTS) {
					if (!ARCHIVED.contains(id(r)) && String.valueOf(r.get("tenantNo")).equals(String.valueOf(body.get("tenantNo")))
							&& String.valueOf(r.get("posCd")).equals(String.valueOf(body.get("posCd")))) {
						answer = r;
						break;
					}
				}
				break;
			case "/archive":
				for (JsonObject r : RESULTS) {
					if (id(r).equals(id(body))) {
						ARCHIVED.add(id(r));
						answer = r;
					}
				}
				break;
			default:
				resp.sendError(404);
				return;
			}
		}
		if (answer == null) {
			resp.setStatus(204);
			return;
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(answer.toString());
		if ("/results".equals(req.getPathInfo())) {
			for (Session s : SOCKETS) {
				try {
					synchronized (s) {
						s.getBasicRemote().sendText("results-available");
					}
				} catch (IOException e) {
					SOCKETS.remove(s);
				}
			}
		}
	}

	private static String id(JsonObject o) {
		return o.has("transactionId") ? o.get("transactionId").getAsString() : "";
	}

	public static boolean isArchived(String transactionId) {
		synchronized (RESULTS) {
			return ARCHIVED.contains(transactionId);
		}
	}

	public static int clients() {
		return SOCKETS.size();
	}

	// closes every WebSocket connection (the clients are to connect again)
	public static void dropClients() throws IOException {
		for (Session s : SOCKETS) {
			s.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "dropped"));
		}
	}
}
