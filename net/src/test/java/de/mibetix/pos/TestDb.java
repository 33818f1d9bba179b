/*
 * Each open() creates a new in-memory Derby database, runs the classpath script /pos_db.sql in it
 * and returns an open connection. Responder keeps only that database's URL, opens a new connection
 * per call and runs agent transactions in one committed unit; a new Responder means a new empty
 * database, so tests do not see each other's rows.
 */
package de.mibetix.pos;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.rl.obj.json.transaction.IResponder;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * An in-memory Derby database with the POS schema, and a responder over it.
 */
public class TestDb {

	/**
	 * incrementAndGet yields pos1, pos2 and so on, distinct even across threads.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	public static Connection open() throws Exception {
		String url = "jdbc:derby:memory:pos" + COUNT.incrementAndGet();
		Connection c = DriverManager.getConnection(url + ";create=true");
		try (InputStream in = TestDb.class.getResourceAsStream("/pos_db.sql"); Statement s = c.createStatement()) {
			// Removes only lines that are whole comments, so a semicolon at the end of such a
			// comment cannot cut a statement; comments after code on the same line stay.
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
			// Splits at a semicolon that ends a line, so semicolons inside a line stay, and drops
			// that trailing semicolon, which would otherwise be sent with the statement.
			for (String stmt : sql.split(";\\s*(\\r?\\n|$)")) {
				if (!stmt.isBlank()) {
					s.execute(stmt);
				}
			}
		}
		return c;
	}

	public static class Responder implements IResponder {

		public final Properties properties = new Properties();
		public Object answer;
		private String url;

		public Responder() throws Exception {
			this.url = TestDb.open().getMetaData().getURL();
			this.properties.setProperty("tenant-no", "1");
			this.properties.setProperty("pos-cd", "P1");
			this.properties.setProperty("company-no", "1");
			this.properties.setProperty("department-no", "1");
			this.properties.setProperty("businessunit-no", "1");
		}

		public Connection connection() throws SQLException {
			return DriverManager.getConnection(this.url);
		}

		public void respond(Object o) {
			this.answer = o;
		}

		public Cache getCache() {
			return null;
		}

		public String getProperty(String name) {
			return this.properties.getProperty(name);
		}

		public Boolean getProperty(String name, Boolean defaultValue) {
			String v = this.properties.getProperty(name);
			return v == null ? defaultValue : Boolean.valueOf(v);
		}

		public int getIntProperty(String name, int defaultValue) {
			String v = this.properties.getProperty(name);
			// A present but non-numeric value throws NumberFormatException instead of using the
			// default.
			return v == null ? defaultValue : Integer.parseInt(v);
		}

		public Connection openConnection() throws SQLException {
			return this.connection();
		}

		public Serializable executeAgent(Transaction t) throws TransactException {
			try (Connection c = this.connection()) {
				c.setAutoCommit(false);
				// Commit follows only a normal return of executeSql, so an exception leaves the
				// work uncommitted.
				Serializable r = t.executeSql(c);
				c.commit();
				return r;
			} catch (SQLException e) {
				throw new TransactException(e);
			}
		}
	}
}
