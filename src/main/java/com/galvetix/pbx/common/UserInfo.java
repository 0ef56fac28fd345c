package com.galvetix.pbx.common;

import com.galvetix.util.NetUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * One user (extension): its properties file user.properties in its folder, its app data and its
 * voicemail box (the folders voicemail/unread, voicemail/read and voicemail/saved).
 */
public class UserInfo {
	public final UserManager um;
	private final String name;
	private final Properties props;

	public UserInfo(UserManager um, String name, Properties props) {
		this.um = um;
		this.name = name;
		this.props = props;
	}

	public String getUserName() {
		return name;
	}

	public boolean getAdmin() {
		return "true".equals(props.getProperty("admin"));
	}

	public String getLoginPassword() {
		return props.getProperty("login_password", "");
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String def) {
		return props.getProperty(key, def);
	}

	public File getDir() {
		return um.getUserDir(name);
	}

	public String getAppDataFileName(String data_id) throws UnsupportedEncodingException {
		return new File(new File(getDir(), "appdata"), NetUtil.encodeURLParam(data_id, "UTF8") + ".json").getPath();
	}

	/**
	 * The voicemail box's counts packed in one long (see VoiceInfoManager), 0 when it is empty.
	 */
	public long getMessageCountsOfTwoStatus() {
		// For example, 3 unread, 2 read and 1 saved give 3 | 2<<16 | 1<<32 = 0x100020003.
		File vm = new File(getDir(), "voicemail");
		return count(new File(vm, "unread")) | (count(new File(vm, "read")) << 16)
				| (count(new File(vm, "saved")) << 32);
	}

	private static long count(File dir) {
		String[] files = dir.list();
		// The cap keeps a count from spilling into the next 16-bit field. A missing folder counts
		// as 0.
		return files == null ? 0 : Math.min(files.length, 0xffff);
	}
}
