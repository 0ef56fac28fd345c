package com.galvetix.pbxadmin.webservice;

/**
 * A refused or failed admin operation; its message goes back to the client.
 */
public class UserImplException extends Exception {
	/**
	 * Fixed serial id, so serialized instances stay readable after edits that keep the fields the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message is all the client receives, so it must read as a complete error text on its own.
	 */
	public UserImplException(String message) {
		super(message);
	}
}
