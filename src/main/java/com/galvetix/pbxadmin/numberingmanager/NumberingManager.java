package com.galvetix.pbxadmin.numberingmanager;

import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.PbxUserManager;

/**
 * Maps a phone's SIP name to its tenant and user: the extension itself in single-tenant mode,
 * "extension@tenant" in multi-tenant mode. The SIP password is the user's "password" property.
 */
public class NumberingManager {

	public static class PTU {
		public final String tenant;
		public final String user;

		public PTU(String tenant, String user) {
			this.tenant = tenant;
			this.user = user;
		}
	}

	public PTU getByPnumber(String pnumber) {
		String tenant = UserManager.SINGLE_TENANT;
		String user = pnumber;
		if (UserManager.TNT) {
			// Splits at the last '@': "10@x@t1" gives user "10@x" and tenant "t1".
			int at = pnumber.lastIndexOf('@');
			if (at < 0) {
				// In multi-tenant mode a name without '@' matches no user.
				return null;
			}
			user = pnumber.substring(0, at);
			tenant = pnumber.substring(at + 1);
		}
		PbxUserManager um = PbxAdminBase.getUserManager(tenant);
		if (um == null || um.getUserInfo(user) == null) {
			return null;
		}
		return new PTU(tenant, user);
	}

	/**
	 * The SIP user of that name, or null; domain, realm and agent do not narrow the search here.
	 */
	public UserRecord lookup(String username, String domain, String realm, String agent) {
		PTU row = getByPnumber(username);
		if (row == null) {
			return null;
		}
		// getByPnumber has just confirmed that the user exists.
		UserInfo ui = PbxAdminBase.getUserManager(row.tenant).getUserInfo(row.user);
		return new UserRecord(username, ui.getProperty("password", ""), ui.getProperty("name", ""));
	}
}
