/*
 * Contract that checks a session's rights on a named page through a PageConfig.
 */
package net.ixvavel.common.beans;

import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.TransactException;

public interface ICheckRights {

	public PageConfig checkRights(String pageName, PageConfig pc, Session js) throws TransactException;
}
