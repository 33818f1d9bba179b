package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * A unit of work: the server runs executeSql against its database, every client that follows
 * the object stream applies it to its cache with executeCache.
 */
public abstract class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both defaults do nothing and return null; a subclass overrides the side it runs on.
	 */
	public Serializable executeCache(Cache cache) throws TransactException {
		return null;
	}

	public Serializable executeSql(Connection c) throws TransactException {
		return null;
	}
}
