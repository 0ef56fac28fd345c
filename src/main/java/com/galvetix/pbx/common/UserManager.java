package com.galvetix.pbx.common;

import com.galvetix.pbx.Setting;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.util.Dump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Users of one tenant, kept as plain files in the data folder, and the settings that concern all
 * tenants: multi-tenant mode, the single tenant's name and the SA account.
 */
public class UserManager {
	/**
	 * Read once, when the class loads, from the merged settings.
	 */
	public static boolean TNT = "true".equals(Setting.props.getProperty("multitenant"));
	public static String SINGLE_TENANT = Setting.props.getProperty("single.tenant", "default");
	public static String SA = Setting.props.getProperty("sa.name", "sa");
	public static final FileAccess faccess = new FileAccess();

	public final String tenant;

	public UserManager(String tenant) {
		this.tenant = tenant;
	}

	public File getDir() {
		return new File(new File(Setting.DATA_DIR, "tenants"), tenant);
	}

	public File getUserDir(String user) {
		return new File(new File(getDir(), "users"), user);
	}

	public static boolean isPALEnabled() {
		return "true".equals(Setting.props.getProperty("pal.enabled"));
	}

	public static UserInfo getSAInfo() throws IOException {
		Properties p = new Properties();
		// The SA's password comes from the settings, not a file. The SA has no UserManager, so its
		// getDir() cannot be used.
		p.setProperty("login_password", Setting.props.getProperty("sa.password", ""));
		return new UserInfo(null, SA, p);
	}

	/**
	 * Tells the PBX that a data file changed, so that it reloads it.
	 */
	public static void updatedNotify(String file) {
		try {
			// A failed notification is only logged; the caller's save still counts as done.
			PbxAdminBase.sendCommandToPbxAsync("updated", file, null);
		} catch (Exception e) {
			Dump.getLogger().error("updatedNotify " + file, e);
		}
	}

	/**
	 * A tenant, user, template or note name may name a file: no separators, no leading dot.
	 */
	public static boolean validName(String name) {
		return name != null && name.length() > 0 && !name.startsWith(".")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	public static Properties loadProps(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			// A missing file gives empty Properties rather than an error.
			p.load(new StringReader(faccess.read(f.getPath(), "UTF8")));
		}
		return p;
	}

	public static void storeProps(File f, Properties p) throws IOException {
		StringWriter w = new StringWriter();
		p.store(w, null);
		// Creates the user, tenant or note folder on its first write.
		f.getParentFile().mkdirs();
		faccess.write(f.getPath(), w.toString(), "UTF8");
	}

	/** Reads and writes whole text files. */
	public static class FileAccess {
		public String read(String file, String enc) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
				return buf.toString(enc);
			} finally {
				in.close();
			}
		}

		/**
		 * Synchronized, so writes through the shared faccess never interleave; reads are not
		 * locked. An existing file is truncated and rewritten whole.
		 */
		public synchronized void write(String file, String text, String enc) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes(enc));
			} finally {
				out.close();
			}
		}
	}
}
