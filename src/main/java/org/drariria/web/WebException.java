package org.drariria.web;

/**
 * A failed server request. serverAnswered tells a refusal by the server from a failed connection.
 */
public class WebException extends Exception {

	private final boolean serverAnswered;

	/**
	 * Without arguments serverAnswered is false, so the exception reads as a failed connection.
	 */
	public WebException() {
		super();
		serverAnswered = false;
	}

	public WebException(boolean serverAnswered, String message) {
		super(message);
		this.serverAnswered = serverAnswered;
	}

	public WebException(boolean serverAnswered, Throwable cause) {
		super(cause);
		this.serverAnswered = serverAnswered;
	}

	public WebException(boolean serverAnswered, String message, Throwable cause) {
		super(message, cause);
		this.serverAnswered = serverAnswered;
	}

	/**
	 * True for error codes and unreadable answers, false for I/O failures.
	 */
	public boolean isServerAnswered() {
		return serverAnswered;
	}

}
