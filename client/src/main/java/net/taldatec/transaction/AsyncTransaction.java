/*
 * Runs against a cache and passes its result to a listener instead of returning it.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public interface AsyncTransaction extends Serializable {

	public void executeCache(Cache cache, IAsyncResultListener l) throws TransactException;
}
