/*
 * WebException subtype; apart from the no-argument constructor, each constructor passes true to
 * the parent ahead of its message or cause.
 */
package org.drariria.web;

public class FireDepartmentNotActiveException extends WebException {

	public FireDepartmentNotActiveException() {
		super();
	}

	public FireDepartmentNotActiveException(String message, Throwable cause) {
		super(true, message, cause);
	}

	public FireDepartmentNotActiveException(String message) {
		super(true, message);
	}

	public FireDepartmentNotActiveException(Throwable cause) {
		super(true, cause);
	}

}
