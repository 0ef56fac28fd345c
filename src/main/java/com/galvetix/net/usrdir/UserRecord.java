package com.galvetix.net.usrdir;

/**
 * One SIP user: its SIP name, SIP password and description.
 */
public class UserRecord {
	public final String username;
	public final String password;
	/**
	 * The user's description; NumberingManager fills it from the user's name property.
	 */
	public final String desc;

	public UserRecord(String username, String password, String desc) {
		this.username = username;
		this.password = password;
		this.desc = desc;
	}
}
