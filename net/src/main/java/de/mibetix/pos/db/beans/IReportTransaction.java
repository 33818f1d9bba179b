package de.mibetix.pos.db.beans;

import java.io.IOException;
import java.util.LinkedHashMap;

import net.rl.obj.json.transaction.IResponder;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.XMLPrintWriter;

/**
 * A report: createXml answers its XML, or null when the report prints it with printXml.
 */
public interface IReportTransaction {

	/**
	 * parameters keep their insertion order; a null answer means the report prints through
	 * printXml instead.
	 */
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException;

	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter, LinkedHashMap<String, Object> parameters)
			throws TransactException, IOException;
}
