package com.galvetix.pbxadmin;

import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.util.Dump;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * The users of one tenant, and the tenant's own properties (tenant.properties in its folder:
 * active, chat).
 */
public class PbxUserManager extends UserManager {
	public boolean tnt_CHAT;
	public Properties props;

	public PbxUserManager(String tenant) {
		super(tenant);
		// Loaded in the constructor, so props is set before any use.
		load();
	}

	/**
	 * (Re)reads tenant.properties.
	 */
	public void load() {
		try {
			props = loadProps(new File(getDir(), "tenant.properties"));
		} catch (IOException e) {
			Dump.getLogger().error(tenant, e);
			props = new Properties();
		}
		tnt_CHAT = "true".equals(props.getProperty("chat"));
	}

	public boolean isCoActive() {
		// Active unless the property is exactly "false"; a missing key counts as active.
		return !"false".equals(props.getProperty("active"));
	}

	public UserInfo getUserInfo(String user) {
		// Rejecting the name keeps the lookup inside the users folder.
		if (!validName(user)) {
			return null;
		}
		File f = new File(getUserDir(user), "user.properties");
		if (!f.isFile()) {
			return null;
		}
		try {
			return new UserInfo(this, user, loadProps(f));
		} catch (IOException e) {
			Dump.getLogger().error(user, e);
			return null;
		}
	}

	/**
	 * The names of the users of that type ("user" when a user has none), sorted if asked.
	 */
	public String[] getAllUsers(String type, boolean sort) {
		ArrayList list = new ArrayList();
		String[] names = new File(getDir(), "users").list();
		for (int i = 0; names != null && i < names.length; i++) {
			UserInfo ui = getUserInfo(names[i]);
			// A folder without user.properties is skipped.
			if (ui != null && type.equals(ui.getProperty("type", "user"))) {
				list.add(names[i]);
			}
		}
		if (sort) {
			Collections.sort(list);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public String[][] getAllUsersForUC() {
		return toRows(getAllUsers("user", true));
	}

	/**
	 * A row {user, name} for each user.
	 */
	public String[][] toRows(String[] users) {
		String[][] rows = new String[users.length][];
		for (int i = 0; i < users.length; i++) {
			// A user without a name property gets "".
			rows[i] = new String[] { users[i], getUserInfo(users[i]).getProperty("name", "") };
		}
		return rows;
	}
}
