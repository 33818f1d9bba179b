/*
 * An exception with an int code. Wrapping another exception copies that exception's message and
 * leaves the code at 0.
 */
package net.taldatec.transaction;

public class TransactException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public TransactException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public TransactException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public int getCode() {
		return this.code;
	}
}
