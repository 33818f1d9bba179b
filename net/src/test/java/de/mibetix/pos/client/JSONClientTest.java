/*
 * Starts a local HTTP server that grants a login only to a POST with query cmd=login and the exact
 * JSON body, then checks that authenticate maps a sessionHash answer to a SessionHash and a
 * message answer to an exception carrying that message.
 */
package de.mibetix.pos.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.rl.obj.json.transaction.SessionHash;

public class JSONClientTest {

	@Test
	public void authenticateLogsInAndRefusedLoginThrows() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/satellite/service", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ok = "POST".equals(x.getRequestMethod()) && "cmd=login".equals(x.getRequestURI().getQuery())
					&& body.equals("{\"user\":\"u\",\"password\":\"p\"}");
			// Both answers use status 200, so a refusal is told apart by the body alone.
			byte[] answer = (ok ? "{\"sessionHash\":\"h1\"}" : "{\"message\":\"Login fehlgeschlagen\"}").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, answer.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/satellite/service";
			JSONClient client = new JSONClient();
			SessionHash s = (SessionHash) client.authenticate(url, "u", "p", SessionHash.class.getName());
			assertEquals("h1", s.getSessionHash());
			assertEquals("Login fehlgeschlagen",
					assertThrows(Exception.class, () -> client.authenticate(url, "u", "x", SessionHash.class.getName())).getMessage());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
