package com.galvetix.pbx.common;

import com.galvetix.pbx.Setting;
import com.galvetix.util.Dump;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Notes: notes/NOTEID.note in the data folder, each a properties file holding description,
 * useraccess (0: users may not read it, 1: read, 2: read and write) and note. A tenant's notes
 * have the ids "TENANT.NAME"; the single tenant's notes have their bare names.
 */
public class NoteUtils {

	/**
	 * Every note path goes through validName, so a note id names a file directly inside the notes
	 * folder.
	 */
	static File file(String noteid) throws IOException {
		if (!UserManager.validName(noteid)) {
			throw new IOException("Invalid note name: " + noteid);
		}
		return new File(new File(Setting.DATA_DIR, "notes"), noteid + ".note");
	}

	/**
	 * {description, useraccess, note}, or null when there is no such note.
	 */
	public static String[] readFromFile(String noteid) throws IOException {
		File f = file(noteid);
		if (!f.isFile()) {
			return null;
		}
		Properties p = UserManager.loadProps(f);
		return new String[] { p.getProperty("description"), p.getProperty("useraccess"), p.getProperty("note") };
	}

	public static boolean save(String noteid, String description, short useraccess, String note) {
		Properties p = new Properties();
		p.setProperty("description", description);
		p.setProperty("useraccess", String.valueOf(useraccess));
		// A null note is stored as an empty string.
		p.setProperty("note", note == null ? "" : note);
		try {
			UserManager.storeProps(file(noteid), p);
			return true;
		} catch (IOException e) {
			Dump.getLogger().error(noteid, e);
			return false;
		}
	}

	public static void delete(String noteid) throws IOException {
		file(noteid).delete();
	}

	/**
	 * The names of the tenant's notes, without the tenant; unless privileged, only those users
	 * may read. limit -1: all.
	 */
	public static String[] getNameList(String tenant, boolean privileged, int limit, boolean sort) throws IOException {
		String prefix = UserManager.SINGLE_TENANT.equals(tenant) ? "" : tenant + ".";
		String[] files = new File(Setting.DATA_DIR, "notes").list();
		if (files == null) {
			files = new String[0];
		}
		if (sort) {
			Arrays.sort(files);
		}
		ArrayList names = new ArrayList();
		// limit counts the names kept, not the files scanned.
		for (int i = 0; i < files.length && (limit < 0 || names.size() < limit); i++) {
			// Drops the five-character ".note" suffix, so "t1.memo.note" gives "t1.memo". Math.max
			// stops names shorter than five characters from giving a negative index; those names
			// fail the endsWith test below.
			String noteid = files[i].substring(0, Math.max(0, files[i].length() - 5));
			// Math.min handles ids shorter than the prefix; those ids fail the startsWith test
			// below.
			String name = noteid.substring(Math.min(prefix.length(), noteid.length()));
			// In multi-tenant mode the single tenant lists only undotted names, because a dotted
			// name belongs to another tenant.
			if (!files[i].endsWith(".note") || !noteid.startsWith(prefix)
					|| (prefix.length() == 0 && UserManager.TNT && name.indexOf('.') >= 0)) {
				continue;
			}
			if (privileged || !"0".equals(readFromFile(noteid)[1])) {
				names.add(name);
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}
}
