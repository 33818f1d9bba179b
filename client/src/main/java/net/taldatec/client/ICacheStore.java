/*
 * Says whether a cache should be saved, and saves one with a closed flag.
 */
package net.taldatec.client;

import net.taldatec.transaction.Cache;

public interface ICacheStore {

	public boolean isSaveCache();

	public void saveCache(Cache cache, boolean closed);
}
