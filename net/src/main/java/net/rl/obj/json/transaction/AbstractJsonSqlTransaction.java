package net.rl.obj.json.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * A transaction a client sends as JSON: the service fills its fields from the request and runs it
 * on a connection; it answers through the responder.
 */
public abstract class AbstractJsonSqlTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every transaction needs a session unless it overrides this to return false.
	 */
	public boolean requiresSession() {
		return true;
	}

	public abstract void executeSql(Session session, IResponder response, Connection c) throws Exception;
}
