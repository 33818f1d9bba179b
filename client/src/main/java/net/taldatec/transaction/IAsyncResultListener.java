/*
 * Receives the result an AsyncTransaction produces from a cache.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public interface IAsyncResultListener {

	public void processResult(Serializable result);
}
