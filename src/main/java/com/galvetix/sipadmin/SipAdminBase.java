package com.galvetix.sipadmin;

import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.numberingmanager.NumberingManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * The SIP proxy's side of the admin: its user directory (the admin's own users) and its commands.
 */
public class SipAdminBase {
	/**
	 * This is the same instance as PbxAdminBase.nm, so users added or removed there are seen here
	 * too.
	 */
	public static final NumberingManager dbUsers = PbxAdminBase.nm;

	/**
	 * The HTTP Basic authorization of that SIP user, with the header name if asked; null for an
	 * unknown user.
	 */
	public static String createAuthHeader(String username, boolean withName) throws UnsupportedEncodingException {
		UserRecord ur = dbUsers.lookup(username, "", "", "");
		if (ur == null) {
			return null;
		}
		// Example: user 100@t1 with password sip100 gives "Basic " plus the Base64 of
		// "100@t1:sip100". UTF-8 keeps non-ASCII passwords encoded the same way on both ends.
		String header = "Basic " + Base64.getEncoder().encodeToString((ur.username + ':' + ur.password).getBytes("UTF-8"));
		return withName ? "Authorization: " + header : header;
	}

	/**
	 * The target is always "proxy". The result is whatever PbxAdminBase.sendCommand returns.
	 */
	public static String sendCommandAsync(String cmd, String subhead, String addinfo) throws IOException {
		return PbxAdminBase.sendCommand("proxy", cmd, subhead, addinfo);
	}
}
