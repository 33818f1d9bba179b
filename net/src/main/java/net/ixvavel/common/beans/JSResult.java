/*
 * Common fields for response beans: an error flag, a message code and untyped data, all plain
 * properties.
 */
package net.ixvavel.common.beans;

/**
 * The answer of a JSON transaction; response beans extend it.
 */
public class JSResult {

	/**
	 * Starts false, so a result counts as no error until this is set.
	 */
	private boolean error = false;
	private String messageCd;
	private Object data;

	public boolean isError() {
		return this.error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessageCd() {
		return this.messageCd;
	}

	public void setMessageCd(String messageCd) {
		this.messageCd = messageCd;
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
