/*
 * Holds the server's success flag and message, both fixed at construction and read back through
 * two getters.
 */
package org.drariria.web.json;

/**
 * The server's {"success", "message"} answer.
 */
public class WebResult {

	private final boolean success;
	private final String message;

	public WebResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean wasSuccessful() {
		return success;
	}

	public String getMessage() {
		return message;
	}

}
