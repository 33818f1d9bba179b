/*
 * Bean with one message text, the shape of the refused-login answer in JSONClientTest.
 */
package net.rl.obj.json.transaction;

public class ErrorMessage {

	private String message;

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
