/*
 * Carries a numeric event type and, depending on the type, the cache or the transaction it
 * concerns. The shorter constructors set the missing ones to null. Listeners use getType to tell
 * the kinds apart; in the test, one stream produces 1, 4, 5, 6, 5, 5, 2.
 */
package net.taldatec.client;

import java.util.EventObject;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.Transaction;

/**
 * An event of an object stream. Types: 1 stream open, 2 stream ended, 4 cache received,
 * 5 activity, 6 transaction applied.
 */
public class ObjEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int type;
	private Cache cache;
	private Transaction transaction;

	public ObjEvent(Object source, int type) {
		this(source, type, null, null);
	}

	public ObjEvent(Object source, int type, Cache cache) {
		this(source, type, cache, null);
	}

	public ObjEvent(Object source, int type, Cache cache, Transaction transaction) {
		super(source);
		this.type = type;
		this.cache = cache;
		this.transaction = transaction;
	}

	public int getType() {
		return this.type;
	}

	public Cache getCache() {
		return this.cache;
	}

	public Transaction getTransaction() {
		return this.transaction;
	}
}
