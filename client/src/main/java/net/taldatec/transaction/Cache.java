package net.taldatec.transaction;

import java.io.Serializable;

/**
 * The state a client holds: the server sends it first on an object stream, and every transaction
 * the client receives afterwards is applied to it.
 */
public class Cache implements Serializable {

	private static final long serialVersionUID = 1L;
}
