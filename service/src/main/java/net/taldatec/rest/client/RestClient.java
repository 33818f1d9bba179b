/*
 * Sends objects as JSON in HTTP POST requests with basic authentication and returns the status
 * code and body. The constructor builds the base URL and the Authorization header once. post adds
 * the path, serializes the body with Gson using JsonDate for dates, and runs the request on a new
 * default HttpClient that is closed together with the response.
 */
package net.taldatec.rest.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.GsonBuilder;

/**
 * Posts objects as JSON to a REST service with basic authentication.
 */
public class RestClient {

    private String baseUrl;
    private String auth;

    public RestClient(String protocol, String host, int port, String user, String password) {
        this.baseUrl = protocol + "://" + host + ":" + port;
        // Basic authentication: user:password as UTF-8 bytes, then Base64, after the word Basic.
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the status code mapped to the response body ("" when there is none).
     */
    public LinkedHashMap<Integer, String> post(String path, Object body) throws IOException {
        // A leading slash is added when missing, so "orders" and "/orders" both give baseUrl +
        // "/orders".
        HttpPost post = new HttpPost(this.baseUrl + (path.startsWith("/") ? path : "/" + path));
        post.setHeader(HttpHeaders.AUTHORIZATION, this.auth);
        // A new Gson is built on each call with the same Date adapter as the service side.
        String json = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create().toJson(body);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // The body is read while the response is open; client and response are both closed when
        // the block ends.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
            // The map always holds exactly one entry. Error statuses such as 401 or 500 come back
            // here instead of being thrown.
            result.put(response.getStatusLine().getStatusCode(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            return (result);
        }
    }
}
