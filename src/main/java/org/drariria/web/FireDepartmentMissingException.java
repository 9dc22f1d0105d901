/*
 * WebException subtype whose constructors with arguments all pass true as the first argument to
 * the parent constructor.
 */
package org.drariria.web;

public class FireDepartmentMissingException extends WebException {

	public FireDepartmentMissingException() {
		super();
	}

	public FireDepartmentMissingException(String message, Throwable cause) {
		super(true, message, cause);
	}

	public FireDepartmentMissingException(String message) {
		super(true, message);
	}

	public FireDepartmentMissingException(Throwable cause) {
		super(true, cause);
	}

}
