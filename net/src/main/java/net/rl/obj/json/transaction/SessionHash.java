/*
 * Holds the session token a successful login answers with, read from a JSON field named
 * sessionHash.
 */
package net.rl.obj.json.transaction;

public class SessionHash {

	private String sessionHash;

	public SessionHash() {
	}

	public SessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

	public String getSessionHash() {
		return this.sessionHash;
	}
}
