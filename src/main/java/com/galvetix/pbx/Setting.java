/*
 * Loads the settings once, on first use of the class, from pbx.properties on the class path, and
 * exposes some of them as typed static fields.
 */
package com.galvetix.pbx;

import com.galvetix.util.Dump;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;

/**
 * The PBX admin's settings: pbx.properties on the class path, where a Java system property of the
 * same key overrides a value.
 */
public class Setting {
	/**
	 * This field must stay above the others, because static initializers run in order and the
	 * fields below read props after load() fills it.
	 */
	public static final Properties props = load();

	public static String PWS_CLIENT_IP_REGEX = props.getProperty("pws.client.ip.regex", "");
	public static int PWS_AUTH_TYPE = StringUtil.toInt(props.getProperty("pws.auth.type"), 1);
	public static int MWI_FLAG_TYPE = StringUtil.toInt(props.getProperty("mwi.flag.type"), 1);
	public static File DATA_DIR = new File(props.getProperty("data.dir", "data"));

	private static Properties load() {
		Properties p = new Properties();
		try {
			InputStream in = Setting.class.getResourceAsStream("/pbx.properties");
			try {
				p.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing or unreadable file is only logged, and p keeps whatever was read.
			Dump.getLogger().error("pbx.properties", e);
		}
		// Only keys that the file holds can be overridden; a system property with any other key is
		// ignored.
		for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String val = System.getProperty(key);
			if (val != null) {
				p.setProperty(key, val);
			}
		}
		return p;
	}
}
