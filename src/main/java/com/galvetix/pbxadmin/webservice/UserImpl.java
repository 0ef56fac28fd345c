/*
 * Carries out the admin's user, tenant, route-table and call operations on the files under the
 * data folder. Every public method reaches check() first, either directly or through um() or
 * toRow(), and throws UserImplException when the subclass rejects the client. User and tenant
 * properties are changed read-modify-write through set(). Route methods convert the caller's row
 * with toRow(), let PbxRoute merge and write it, then notify the PBX through saved().
 */
package com.galvetix.pbxadmin.webservice;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.PbxUserManager;
import com.galvetix.pbxadmin.web.PbxRoute;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The admin's operations on users, tenants, routes and the PBX, on the data folder. Each checks
 * isValidClient() first.
 */
public abstract class UserImpl {
	/**
	 * When true, getRouteVariablesOfTenant returns an empty password field instead of decrypting
	 * the stored one.
	 */
	public static boolean HIDE_ROUTE_PW = false;

	protected abstract boolean isValidClient();

	private void check() throws UserImplException {
		if (!isValidClient()) {
			throw new UserImplException("Invalid client.");
		}
	}

	/**
	 * In single-tenant mode getUserManager returns umDefault for any name, so this throws only in
	 * multi-tenant mode.
	 */
	private PbxUserManager um(String tenant) throws UserImplException {
		check();
		PbxUserManager um = PbxAdminBase.getUserManager(tenant);
		if (um == null) {
			throw new UserImplException("Invalid Tenant Name: " + tenant);
		}
		return um;
	}

	/**
	 * A user exists only when its user.properties file is present and readable, as
	 * PbxUserManager.getUserInfo decides.
	 */
	private UserInfo user(PbxUserManager um, String user) throws UserImplException {
		UserInfo ui = um.getUserInfo(user);
		if (ui == null) {
			throw new UserImplException("Extension not exist. " + user);
		}
		return ui;
	}

	private static String[] get(Properties p, String[] keys) {
		String[] vals = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			vals[i] = p.getProperty(keys[i]);
		}
		return vals;
	}

	/**
	 * Keys that are not named keep their stored values. vals needs an entry for each key and no
	 * null entries, since Properties rejects null values.
	 */
	private static void set(File f, String[] keys, String[] vals) throws Exception {
		Properties p = UserManager.loadProps(f);
		for (int i = 0; i < keys.length; i++) {
			p.setProperty(keys[i], vals[i]);
		}
		UserManager.storeProps(f, p);
	}

	private static File userFile(PbxUserManager um, String user) {
		return new File(um.getUserDir(user), "user.properties");
	}

	/**
	 * Asks the PBX to make a call from `from` (self when null); returns its reply
	 * ("succeeded:ROOMID" on success).
	 */
	public String callControl_mt(String tenant, String self, String from, String[] to, String type, String time,
			boolean pagingFlag, String param) throws Exception {
		// This call is made only for its checks; the tenant goes to the PBX as given.
		um(tenant);
		// For example tenant t, self 100, from null, to {200,201} and type v give the subhead "t
		// 100 100 200,201 v".
		return PbxAdminBase.sendCommandToPbxAsync("makecall", tenant + ' ' + self + ' ' + (from == null ? self : from) + ' '
				+ StringUtil.join(to, ",") + ' ' + type, "time-talk=" + time + ";page=" + pagingFlag
				+ ";callparam=" + (param == null ? "" : param));
	}

	public boolean createUser_mt(String tenant, String user, String pwd, String lpwd, String type) throws Exception {
		PbxUserManager um = um(tenant);
		if (!UserManager.validName(user)) {
			throw new UserImplException("Invalid extension: " + user);
		}
		// An existing user is left untouched and reported as false, not as an error.
		if (um.getUserInfo(user) != null) {
			return false;
		}
		set(userFile(um, user), new String[] { "password", "login_password", "type" },
				new String[] { pwd == null ? "" : pwd, lpwd == null ? "" : lpwd, type });
		return true;
	}

	public boolean deleteUser_mt(String tenant, String user) throws Exception {
		PbxUserManager um = um(tenant);
		if (um.getUserInfo(user) == null) {
			return false;
		}
		delete(um.getUserDir(user));
		return true;
	}

	/**
	 * Children are removed before the folder itself, because File.delete cannot remove a non-empty
	 * folder.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	public String[] getUserProperties_mt(String tenant, String user, String[] keys) throws Exception {
		PbxUserManager um = um(tenant);
		user(um, user);
		return get(UserManager.loadProps(userFile(um, user)), keys);
	}

	public void setUserProperties_mt(String tenant, String user, String[] keys, String[] vals) throws Exception {
		PbxUserManager um = um(tenant);
		user(um, user);
		set(userFile(um, user), keys, vals);
	}

	public String getPlanSwitchTimer_mt(String tenant, String user, int id) throws Exception {
		return user(um(tenant), user).getProperty("planswitchtimer." + id, "");
	}

	public void setPlanSwitchTimer_mt(String tenant, String user, int id, String plan) throws Exception {
		setUserProperties_mt(tenant, user, new String[] { "planswitchtimer." + id }, new String[] { plan == null ? "" : plan });
	}

	/**
	 * A row {user, name} for each user of that type whose name matches regexp; count -1: all.
	 */
	public String[][] listUsers_mt(String tenant, String regexp, String type, int count) throws Exception {
		PbxUserManager um = um(tenant);
		String[] users = um.getAllUsers(type, true);
		ArrayList names = new ArrayList();
		// The names arrive sorted, so count keeps the first matches in name order; String.matches
		// needs regexp to match the whole name.
		for (int i = 0; i < users.length && (count < 0 || names.size() < count); i++) {
			if (users[i].matches(regexp)) {
				names.add(users[i]);
			}
		}
		return um.toRows((String[]) names.toArray(new String[names.size()]));
	}

	public boolean createTenant_mt(String tenant) throws Exception {
		check();
		if (!UserManager.validName(tenant)) {
			throw new UserImplException("Invalid Tenant Name: " + tenant);
		}
		// storeProps creates this folder, after which getUserManager can resolve the tenant.
		File f = new File(new UserManager(tenant).getDir(), "tenant.properties");
		// An existing tenant.properties means the tenant already exists, so nothing is written.
		if (f.exists()) {
			return false;
		}
		set(f, new String[] { "active" }, new String[] { "true" });
		return true;
	}

	public String[] listTenants() throws Exception {
		check();
		String[] names = new File(Setting.DATA_DIR, "tenants").list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	public String[] getTenantProperties_mt(String tenant, String[] keys) throws Exception {
		return get(um(tenant).props, keys);
	}

	public void setTenantProperties_mt(String tenant, String[] keys, String[] vals) throws Exception {
		PbxUserManager um = um(tenant);
		set(new File(um.getDir(), "tenant.properties"), keys, vals);
		// Reloading the cached manager makes props and tnt_CHAT show the new values.
		um.load();
	}

	public String[] getSystemProperties(String[] keys) throws Exception {
		check();
		return get(Setting.props, keys);
	}

	//
	// route variables: a row as in PbxRoute, the password [3] in clear
	//

	private String[] toRow(String[] rvals) throws Exception {
		check();
		// With the single value char 'v' this gives 6 + 9 = 15 fields.
		String[] row = new String[6 + PbxRoute.VAL_CHAR.length * 9];
		// Fields that rvals lacks stay null, and mergeAndSaveOneVal fills them from the stored
		// row; any extra fields are dropped.
		System.arraycopy(rvals, 0, row, 0, Math.min(rvals.length, row.length));
		// An empty password is stored as it is, not encrypted.
		if (row[3] != null && row[3].length() > 0) {
			row[3] = EasyCryptoUtil.enc(row[3]);
		}
		return row;
	}

	/**
	 * The PBX is told to reload "u-a,TEMPLATE,.txt" only when res is true.
	 */
	private static boolean saved(String tmpname, boolean res) {
		if (res) {
			UserManager.updatedNotify("u-a," + tmpname + ",.txt");
		}
		return res;
	}

	public boolean insertRouteVariables(String tmpname, String[] rvals) throws Exception {
		// This is insert mode: it returns false when a row of that name already exists, and the
		// password is taken as given.
		return saved(tmpname, PbxRoute.mergeAndSaveOneVal(tmpname, toRow(rvals), false, true, true, false));
	}

	public boolean updateRouteVariables(String tmpname, boolean update_password, String[] rvals, boolean force) throws Exception {
		// This is update mode: unless force, it returns false when no row has that name or the
		// row's tenant differs from rvals[1].
		return saved(tmpname, PbxRoute.mergeAndSaveOneVal(tmpname, toRow(rvals), force, update_password, false, true));
	}

	/**
	 * Sets each non-empty variable of rvals (fields 6 on) in every row of the template; returns
	 * the number of rows.
	 */
	public int updateRouteCommonVariables(String tmpname, String[] rvals) throws Exception {
		String[] common = toRow(rvals);
		ArrayList rows = PbxRoute.readRows(tmpname);
		for (int n = 0; n < rows.size(); n++) {
			String[] row = (String[]) rows.get(n);
			// For example, common[7] = "x" with the others empty sets field 7 of every row to "x"
			// and leaves the other fields unchanged.
			for (int i = 6; i < row.length; i++) {
				if (common[i] != null && common[i].length() > 0) {
					row[i] = common[i];
				}
			}
		}
		PbxRoute.writeRows(tmpname, rows);
		saved(tmpname, true);
		return rows.size();
	}

	public boolean deleteRouteVariables(String tmpname, String name) throws Exception {
		check();
		ArrayList rows = PbxRoute.readRows(tmpname);
		boolean found = false;
		// The loop runs backwards so removals don't shift rows still to be checked; every row of
		// that name goes, whatever its tenant.
		for (int n = rows.size() - 1; n >= 0; n--) {
			if (((String[]) rows.get(n))[2].equals(name)) {
				rows.remove(n);
				found = true;
			}
		}
		// The template is rewritten even when nothing matched, but the PBX is told only when a row
		// was removed.
		PbxRoute.writeRows(tmpname, rows);
		return saved(tmpname, found);
	}

	public String[][] getRouteVariables(String tmpname) throws Exception {
		return getRouteVariablesOfTenant(tmpname, null);
	}

	/**
	 * The template's rows of that tenant (all for null), the password in clear unless
	 * HIDE_ROUTE_PW.
	 */
	public String[][] getRouteVariablesOfTenant(String tmpname, String tenant) throws Exception {
		check();
		ArrayList rows = PbxRoute.readRows(tmpname);
		for (int n = rows.size() - 1; n >= 0; n--) {
			String[] row = (String[]) rows.get(n);
			if (tenant != null && !tenant.equals(row[1])) {
				rows.remove(n);
			} else {
				// Only the returned rows are decrypted.
				row[3] = HIDE_ROUTE_PW ? "" : EasyCryptoUtil.dec(row[3]);
			}
		}
		return (String[][]) rows.toArray(new String[rows.size()][]);
	}

	/**
	 * The templates that hold routes of that tenant; all templates for null.
	 */
	public String[] getRouteTemplateNamesOfTenant(String tenant) throws Exception {
		check();
		if (tenant == null) {
			return PbxRoute.getTemplateNames();
		}
		// Because sa is true, templates with acc 0 are included as well.
		PbxRoute.TenantRouteVals[] trv = PbxRoute.getTenantRouteVals(tenant, true);
		ArrayList names = new ArrayList();
		for (int i = 0; i < trv.length; i++) {
			if (trv[i].data.length > 0) {
				names.add(trv[i].routename);
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}
}
