/*
 * Opens a server's object stream and uploads a file with a transaction, both over one HttpClient.
 * login stores the credentials, posts cmd=objLogin with them and hands that request to a
 * TransactionHandler, which it starts. logout shuts that handler down. executeUpload sends the
 * credentials stored by the last login, so login has to run first.
 */
package net.taldatec.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Client of a service's object stream: login opens the stream and follows it with a
 * TransactionHandler, logout ends it.
 */
public class HttpObjClient {

	public static final String SERIALIZED_OBJECT = "application/x-java-serialized-object";

	/**
	 * Shared by the handler that login starts and by executeUpload, so it uses a connection
	 * manager built for use from several threads.
	 */
	private HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	private TransactionHandler handler;
	private String uid;
	private String pwd;

	public void login(IObjEventListener l, String url, Integer userType, String uid, String pwd, String computerName)
			throws TransactException {
		this.uid = uid;
		this.pwd = pwd;
		PostMethod method = new PostMethod(url);
		// Only cmd goes in the query string; the login fields follow as form parameters in the
		// body. A null userType is sent as the text null.
		method.setQueryString(new NameValuePair[] { new NameValuePair("cmd", "objLogin") });
		method.addParameter("userType", String.valueOf(userType));
		method.addParameter("user", uid);
		method.addParameter("password", pwd);
		method.addParameter("computerName", computerName);
		this.handler = new TransactionHandler(this.client, method, l, null, false);
		this.handler.start();
	}

	/**
	 * Sends a transaction together with the content of a file; the service answers 200.
	 */
	public void executeUpload(String url, Transaction t, File f) throws TransactException {
		PostMethod method = new PostMethod(url);
		try {
			method.setQueryString(new NameValuePair[] { new NameValuePair("cmd", "objUpload"),
					new NameValuePair("user", this.uid), new NameValuePair("password", this.pwd) });
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The body is one serialization stream holding the transaction and then the whole file
			// as a byte array. close flushes it before toByteArray is called.
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(t);
			out.writeObject(Files.readAllBytes(f.toPath()));
			out.close();
			method.setRequestEntity(new ByteArrayRequestEntity(bout.toByteArray(), SERIALIZED_OBJECT));
			int statusCode = this.client.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				throw new TransactException(15, "" + statusCode);
			}
		} catch (IOException e) {
			throw new TransactException(e);
		} finally {
			// Runs on success, on a wrong status and on an IO failure alike.
			method.releaseConnection();
		}
	}

	public void logout(String url) {
		if (this.handler != null) {
			this.handler.shutdown();
			this.handler = null;
		}
	}
}
