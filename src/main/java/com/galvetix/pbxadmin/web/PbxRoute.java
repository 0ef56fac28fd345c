package com.galvetix.pbxadmin.web;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Route (DID) tables, one a template: routes/TEMPLATE.txt in the data folder, a row a line of
 * tab-separated fields: [0] enabled "1"/"0", [1] tenant, [2] name, [3] password (EasyCryptoUtil),
 * [4], [5], then 9 variables for each value char (v1 to v9). A template's custom fields, if any,
 * are defined in routes/TEMPLATE.CHAR.fields: a line "acc=N", or a line
 * "vname,initval,show_list,show_tenant_list,editable_by_tenant" with 1 or 0 for the flags.
 */
public class PbxRoute {
	/**
	 * Each value char adds 9 fields, so a row has 6 + 9 * 1 = 15 fields.
	 */
	public static final char[] VAL_CHAR = { 'v' };

	public static class CustomField {
		public String vname;
		public String initval = "";
		public boolean show_list = true;
		public boolean show_tenant_list = true;
		public boolean editable_by_tenant = true;
	}

	/**
	 * acc 0: a tenant's admin may not change the template's routes.
	 */
	public static class CustomFieldSet {
		public ArrayList cf = new ArrayList();
		public int acc = 1;
	}

	public static class TenantRouteVals {
		public String routename;
		public String[][] data;
		public CustomFieldSet cfs;
	}

	static File file(String routename, String ext) throws IOException {
		if (!UserManager.validName(routename)) {
			throw new IOException("Invalid template name: " + routename);
		}
		return new File(new File(Setting.DATA_DIR, "routes"), routename + ext);
	}

	/**
	 * A new row's header: enabled, the rest empty; [4] and [5] stay null, so that a merge keeps
	 * their stored values.
	 */
	public static void initValHeader(String[] vals) {
		vals[0] = "1";
		vals[1] = "";
		vals[2] = "";
		vals[3] = "";
	}

	/**
	 * The value of a variable such as "v3", or null when vname names none.
	 */
	public static String getOneData(String[] vals, String vname, char[] chars) {
		if (vname == null || vname.length() != 2) {
			return null;
		}
		int vi = new String(chars).indexOf(vname.charAt(0));
		// The second char must be a digit from 1 to 9; "v0" gives null.
		int dn = vname.charAt(1) - '0';
		if (vi < 0 || dn < 1 || dn > 9) {
			return null;
		}
		// For example, "v3" with chars {'v'} reads vals[6 + 3 - 1 + 0 * 9] = vals[8].
		return vals[6 + dn - 1 + vi * 9];
	}

	public static ArrayList getDefaultCustomFields(char[] chars) {
		ArrayList list = new ArrayList();
		// "v_password" comes first, then v1 to v9 for each value char.
		list.add(newField("v_password"));
		for (int vi = 0; vi < chars.length; vi++) {
			for (int dn = 1; dn <= 9; dn++) {
				list.add(newField(chars[vi] + String.valueOf(dn)));
			}
		}
		return list;
	}

	private static CustomField newField(String vname) {
		CustomField cf = new CustomField();
		cf.vname = vname;
		return cf;
	}

	/**
	 * The template's custom fields for that value char, or null when none are defined.
	 */
	public static CustomFieldSet getCustomFieldInfo(String routename, char c) throws IOException {
		File f = file(routename, "." + c + ".fields");
		if (!f.isFile()) {
			return null;
		}
		CustomFieldSet cfs = new CustomFieldSet();
		String[] lines = StringUtil.separateToArrayWithTrim(UserManager.faccess.read(f.getPath(), "UTF8"), '\n');
		for (int i = 0; i < lines.length; i++) {
			// An "acc=" line may appear anywhere and the last one wins; a value that is not a
			// number gives 1.
			if (lines[i].startsWith("acc=")) {
				cfs.acc = StringUtil.toInt(lines[i].substring(4), 1);
			} else if (lines[i].length() > 0) {
				// The four extra commas pad a short line such as "v1", so its missing fields read
				// as empty, and an empty flag counts as on.
				String[] d = StringUtil.separateToArrayWithTrim(lines[i] + ",,,,", ',');
				CustomField cf = newField(d[0]);
				cf.initval = d[1];
				cf.show_list = !"0".equals(d[2]);
				cf.show_tenant_list = !"0".equals(d[3]);
				cf.editable_by_tenant = !"0".equals(d[4]);
				cfs.cf.add(cf);
			}
		}
		return cfs;
	}

	public static String[] getTemplateNames() {
		ArrayList names = new ArrayList();
		String[] files = new File(Setting.DATA_DIR, "routes").list();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].endsWith(".txt")) {
				names.add(files[i].substring(0, files[i].length() - 4));
			}
		}
		String[] res = (String[]) names.toArray(new String[names.size()]);
		Arrays.sort(res);
		return res;
	}

	/**
	 * Reads, writes and merges all lock the class, so a merge's read and write form one step
	 * against the others.
	 */
	public static synchronized ArrayList readRows(String routename) throws IOException {
		ArrayList rows = new ArrayList();
		File f = file(routename, ".txt");
		if (f.isFile()) {
			String[] lines = StringUtil.separateToArray(UserManager.faccess.read(f.getPath(), "UTF8"), '\n');
			for (int i = 0; i < lines.length; i++) {
				// Blank lines are skipped, including the one after the last newline.
				if (lines[i].length() > 0) {
					// Every row is padded with "" to the full length, and longer lines are cut to
					// it.
					String[] row = new String[6 + VAL_CHAR.length * 9];
					String[] d = StringUtil.separateToArray(lines[i], '\t');
					for (int n = 0; n < row.length; n++) {
						row[n] = n < d.length ? d[n] : "";
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	public static synchronized void writeRows(String routename, ArrayList rows) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			// One row per line, each ending in a newline, as readRows expects.
			sb.append(StringUtil.join((String[]) rows.get(i), "\t")).append('\n');
		}
		File f = file(routename, ".txt");
		f.getParentFile().mkdirs();
		UserManager.faccess.write(f.getPath(), sb.toString(), "UTF8");
	}

	/**
	 * Each template's rows of the tenant. Unless for the SA, a multi-tenant template with acc 0
	 * is left out.
	 */
	public static TenantRouteVals[] getTenantRouteVals(String tenant, boolean sa) throws IOException {
		ArrayList res = new ArrayList();
		String[] names = getTemplateNames();
		for (int i = 0; i < names.length; i++) {
			TenantRouteVals trv = new TenantRouteVals();
			trv.routename = names[i];
			trv.cfs = getCustomFieldInfo(names[i], VAL_CHAR[0]);
			if (trv.cfs == null) {
				trv.cfs = new CustomFieldSet();
				trv.cfs.cf = getDefaultCustomFields(VAL_CHAR);
			}
			// acc 0 hides the template only in multi-tenant mode, and never from the SA.
			if (!sa && UserManager.TNT && trv.cfs.acc == 0) {
				continue;
			}
			ArrayList rows = readRows(names[i]);
			// Removes from the back so the remaining indexes stay valid.
			for (int n = rows.size() - 1; n >= 0; n--) {
				if (!tenant.equals(((String[]) rows.get(n))[1])) {
					rows.remove(n);
				}
			}
			trv.data = (String[][]) rows.toArray(new String[rows.size()][]);
			res.add(trv);
		}
		return (TenantRouteVals[]) res.toArray(new TenantRouteVals[res.size()]);
	}

	/**
	 * Adds or updates the row named vals[2]; a null field, and the password unless pw_given, keeps
	 * the stored value. Without force, false when adding a row that exists or updating one that
	 * does not exist for that tenant.
	 */
	public static synchronized boolean mergeAndSaveOneVal(String routename, String[] vals, boolean force,
			boolean pw_given, boolean addNew, boolean update) throws IOException {
		ArrayList rows = readRows(routename);
		int found = -1;
		for (int i = 0; i < rows.size(); i++) {
			// Names are compared across all tenants; with duplicates, the last one wins.
			if (((String[]) rows.get(i))[2].equals(vals[2])) {
				found = i;
			}
		}
		String[] old = found >= 0 ? (String[]) rows.get(found) : null;
		// addNew fails if the name exists. update fails if it is missing or belongs to another
		// tenant. With neither flag, the row is always added or merged.
		if (!force && (addNew ? old != null : update && (old == null || !old[1].equals(vals[1])))) {
			return false;
		}
		for (int i = 0; i < vals.length; i++) {
			// A new row gets "" where no value was given.
			if (vals[i] == null || (i == 3 && !pw_given)) {
				vals[i] = old != null ? old[i] : "";
			}
		}
		if (old != null) {
			// The caller's vals array itself becomes the stored row.
			rows.set(found, vals);
		} else {
			rows.add(vals);
		}
		writeRows(routename, rows);
		return true;
	}
}
