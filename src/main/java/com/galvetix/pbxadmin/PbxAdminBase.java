package com.galvetix.pbxadmin;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbxadmin.management.plugin.PALInfoListener;
import com.galvetix.pbxadmin.numberingmanager.NumberingManager;
import com.galvetix.pbxadmin.websocket.WsPALInfoListener;
import com.galvetix.util.Dump;
import com.galvetix.util.NetUtil;
import com.galvetix.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import javax.servlet.ServletContextListener;
import javax.servlet.ServletContextEvent;

import org.json.simple.JSONObject;

/**
 * The admin's shared parts: the tenants' user managers, the registrations, and the link to the
 * PBX. Named as a listener in web.xml, it starts with the web app: it opens the data folder,
 * registers the PAL info listener and keeps the link to the PBX up.
 */
public class PbxAdminBase implements ServletContextListener {
	/**
	 * A daemon thread, so the timer never keeps the JVM alive.
	 */
	public static final Timer timer = new Timer("PbxAdminTimer", true);
	public static PbxUserManager umDefault = new PbxUserManager(UserManager.SINGLE_TENANT);
	public static final RegisteredUsers rbm = new RegisteredUsers();
	public static final NumberingManager nm = new NumberingManager();

	public static int COMMAND_TIMEOUT = 10000;
	public static int RECONNECT_INTERVAL = 1000;

	private static final HashMap userManagers = new HashMap();
	private static PALInfoListener listener;
	/**
	 * Volatile because runLink checks it outside the lock. A link thread exits once this no longer
	 * refers to it.
	 */
	private static volatile Thread link;
	private static Socket pbx;
	private static Writer pbxOut;
	/**
	 * Guarded by the class lock; ids start at 1 and only grow.
	 */
	private static long commandId = 0;
	/**
	 * Command id to decoded reply, guarded by the class lock; sendCommand waits on that lock.
	 */
	private static final HashMap replies = new HashMap();

	public void contextInitialized(ServletContextEvent sce) {
		start();
	}

	public void contextDestroyed(ServletContextEvent sce) {
		stop();
	}

	public static synchronized void start() {
		Setting.DATA_DIR.mkdirs();
		listener = new WsPALInfoListener();
		listener.initStatic();
		// Each start() makes a new link thread; the previous one stops once link is replaced.
		link = new Thread("PbxLink") {
			public void run() {
				runLink(this);
			}
		};
		link.setDaemon(true);
		link.start();
	}

	public static void stop() {
		Thread t;
		// Clearing link and closing the socket make the link thread's read fail and its loop end.
		// The interrupt wakes it if it is in the reconnect sleep.
		synchronized (PbxAdminBase.class) {
			t = link;
			link = null;
			closeLink();
		}
		if (t != null) {
			t.interrupt();
		}
	}

	/**
	 * null for an unknown tenant; in single-tenant mode every tenant name gives umDefault.
	 */
	public static PbxUserManager getUserManager(String tenant) {
		if (!UserManager.TNT) {
			return umDefault;
		}
		// Creates one PbxUserManager per tenant, on first use, and only for a valid name with an
		// existing folder. Unknown names are not cached, so a tenant created later is still found.
		synchronized (userManagers) {
			PbxUserManager um = (PbxUserManager) userManagers.get(tenant);
			if (um == null && UserManager.validName(tenant) && new UserManager(tenant).getDir().isDirectory()) {
				um = new PbxUserManager(tenant);
				userManagers.put(tenant, um);
			}
			return um;
		}
	}

	public static JSONObject getProductInfo() {
		JSONObject info = new JSONObject();
		info.put("name", Setting.props.getProperty("product.name"));
		info.put("version", Setting.props.getProperty("product.version"));
		return info;
	}

	public static java.util.Properties getPbxProperties() {
		return Setting.props;
	}

	public static synchronized boolean isServiceActive() {
		return pbx != null;
	}

	public static String sendCommandToPbxAsync(String cmd, String subhead, String addinfo) throws IOException {
		return sendCommand("pbx", cmd, subhead, addinfo);
	}

	public static String sendCommandToMediaServerAsync(String cmd, String subhead, String addinfo) throws IOException {
		return sendCommand("ms", cmd, subhead, addinfo);
	}

	public static String sendCommandAsync(String cmd, String subhead, String addinfo, int serverId) throws IOException {
		return sendCommand(String.valueOf(serverId), cmd, subhead, addinfo);
	}

	/**
	 * Sends one command line "id target cmd subhead addinfo" (the last three URL-encoded) and
	 * waits for its reply line "res id reply".
	 */
	public static synchronized String sendCommand(String target, String cmd, String subhead, String addinfo) throws IOException {
		// The socket is remembered so that a reconnect during the wait counts as failure: the new
		// link will never answer this id.
		Socket sent = pbx;
		if (sent == null) {
			throw new IOException("The PBX is not connected.");
		}
		// For example, the first command is sent as "1 pbx updated ..." and answered by "res 1
		// ...".
		Long id = Long.valueOf(++commandId);
		pbxOut.write(id + " " + target + " " + NetUtil.encodeURLParam(cmd, "UTF8") + " "
				+ NetUtil.encodeURLParam(subhead, "UTF8") + " " + NetUtil.encodeURLParam(addinfo, "UTF8") + "\n");
		pbxOut.flush();
		long end = System.currentTimeMillis() + COMMAND_TIMEOUT;
		while (!replies.containsKey(id)) {
			long rest = end - System.currentTimeMillis();
			if (pbx != sent || rest <= 0) {
				throw new IOException("No reply from the PBX. command=" + cmd);
			}
			try {
				// wait releases the class lock, so recv can store the reply and closeLink can
				// notify while this call waits.
				PbxAdminBase.class.wait(rest);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		// Removed once taken, so answered replies do not pile up in the map.
		return (String) replies.remove(id);
	}

	/**
	 * Connects to the PBX from the settings' address, hands what it sends on, and connects again
	 * when the link drops; the server status is published each time the link comes up or drops.
	 */
	static void runLink(Thread self) {
		while (link == self) {
			try {
				// A missing pbx.port gives port 0.
				Socket s = new Socket(Setting.props.getProperty("pbx.host"), StringUtil.toInt(Setting.props.getProperty("pbx.port"), 0));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// The socket and its writer are set together under the lock, so sendCommand never
				// sees one without the other.
				synchronized (PbxAdminBase.class) {
					pbx = s;
					pbxOut = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				}
				Dump.getLogger().info("Connected to the PBX.");
				listener.publishServerStatusEvent("active");
				// A line that fails is logged and skipped; the link stays up.
				for (String line; (line = in.readLine()) != null;) {
					try {
						recv(line);
					} catch (Exception e) {
						Dump.getLogger().error(line, e);
					}
				}
			} catch (IOException e) {
				Dump.getLogger().debug("PBX link", e);
			}
			boolean wasActive;
			synchronized (PbxAdminBase.class) {
				// "inactive" is published only if the link had come up, so repeated failed connect
				// attempts stay quiet.
				wasActive = pbx != null;
				closeLink();
			}
			if (wasActive) {
				Dump.getLogger().info("Disconnected from the PBX.");
				listener.publishServerStatusEvent("inactive");
			}
			try {
				// Pauses between attempts. An interrupt from stop() ends the thread here.
				Thread.sleep(RECONNECT_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void closeLink() {
		if (pbx != null) {
			try {
				pbx.close();
			} catch (IOException e) {
				Dump.getLogger().debug("", e);
			}
			pbx = null;
			// Wakes waiting sendCommand calls, which see pbx changed and fail at once instead of
			// waiting out the timeout.
			PbxAdminBase.class.notifyAll();
		}
	}

	/**
	 * A reply to a command, "reg TENANT USER true|false", "vm TENANT USER", or a PBX event line.
	 */
	static void recv(String line) throws IOException {
		String[] p = StringUtil.separateToArray(line, ' ');
		if (p.length == 3 && "res".equals(p[0])) {
			synchronized (PbxAdminBase.class) {
				// Decoded the same way the command fields were encoded.
				replies.put(Long.valueOf(p[1]), URLDecoder.decode(p[2], "UTF-8"));
				PbxAdminBase.class.notifyAll();
			}
			return;
		}
		// "reg" takes exactly 4 fields and "vm" exactly 3; any other line, including one with a
		// wrong field count, goes to the listener.
		if ((p.length == 4 && "reg".equals(p[0])) || (p.length == 3 && "vm".equals(p[0]))) {
			// In single-tenant mode the tenant field is ignored.
			String tenant = UserManager.TNT ? p[1] : UserManager.SINGLE_TENANT;
			if (p.length == 3) {
				listener.publishVm(tenant, p[2]);
			} else {
				boolean registered = "true".equals(p[3]);
				rbm.set(tenant, p[2], registered);
				listener.publishReg(tenant, p[2], registered);
			}
		} else {
			listener.recvInfoFromPBX(line);
		}
	}

	/**
	 * Who is registered, per tenant, as the PBX's registration events tell.
	 */
	public static class RegisteredUsers {
		private final HashMap tenants = new HashMap();

		public synchronized void set(String tenant, String user, boolean registered) {
			HashSet users = (HashSet) tenants.get(tenant);
			if (users == null) {
				users = new HashSet();
				tenants.put(tenant, users);
			}
			if (registered) {
				users.add(user);
			} else {
				users.remove(user);
			}
		}

		public synchronized boolean isRegistered(String tenant, String user) {
			HashSet users = (HashSet) tenants.get(tenant);
			return users != null && users.contains(user);
		}

		/**
		 * The registered users among those given, or all registered users of the tenant for null.
		 */
		public synchronized ArrayList getRegisteredUsers(String tenant, String[] users) {
			ArrayList list = new ArrayList();
			HashSet registered = (HashSet) tenants.get(tenant);
			if (registered != null) {
				if (users == null) {
					list.addAll(registered);
				} else {
					for (int i = 0; i < users.length; i++) {
						if (registered.contains(users[i])) {
							list.add(users[i]);
						}
					}
				}
			}
			return list;
		}
	}
}
