package de.mibetix.pos.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A JSON client of a service of this framework (e.g. the planet).
 */
public class JSONClient {

	/**
	 * Dates are written and parsed as date and time to the second, with no zone, so both sides
	 * must use this format.
	 */
	private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * Logs in (POST url?cmd=login) and returns the answer as className; a refused login throws.
	 */
	public Object authenticate(String url, String user, String password, String className) throws Exception {
		JsonObject login = new JsonObject();
		login.addProperty("user", user);
		login.addProperty("password", password);
		// Uses & when url already has a query, e.g. "x?a=1" becomes "x?a=1&cmd=login".
		JsonElement answer = this.post(url + (url.contains("?") ? "&" : "?") + "cmd=login", login);
		// the service answers a refused login with an ErrorMessage
		if (answer.isJsonObject() && answer.getAsJsonObject().has("message")) {
			throw new IOException(answer.getAsJsonObject().get("message").getAsString());
		}
		// Class.forName throws if className cannot be loaded.
		return this.gson.fromJson(answer, Class.forName(className));
	}

	/**
	 * POSTs body as JSON and parses the answer as type.
	 */
	public <T> T post(String url, Object body, Class<T> type) throws IOException {
		return this.gson.fromJson(this.post(url, body), type);
	}

	private JsonElement post(String url, Object body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(this.gson.toJson(body).getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 throws, so the body of an error is never parsed.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " von " + url);
			}
			try (InputStream in = con.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// The connection is dropped after every call, whether it succeeded or failed.
			con.disconnect();
		}
	}
}
