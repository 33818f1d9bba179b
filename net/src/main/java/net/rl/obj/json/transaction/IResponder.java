/*
 * TestDb.Responder implements it over an in-memory database: respond keeps the answer object, the
 * property getters fall back to the given default only for absent keys, and executeAgent runs a
 * Transaction on its own connection and commits.
 */
package net.rl.obj.json.transaction;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * What a transaction reaches of the service that runs it.
 */
public interface IResponder {

	public void respond(Object o) throws IOException;

	public Cache getCache();

	public String getProperty(String name);

	public Boolean getProperty(String name, Boolean defaultValue);

	public int getIntProperty(String name, int defaultValue);

	public Connection openConnection() throws ClassNotFoundException, SQLException, NamingException;

	public Serializable executeAgent(Transaction t) throws TransactException;
}
