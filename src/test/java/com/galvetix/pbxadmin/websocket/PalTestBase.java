package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.str.MsgDigest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;

import stubs.PbxStandIn;

/**
 * Starts once: the PBX stand-in, and the web app in embedded Tomcat on a data folder of its own,
 * in multi-tenant mode, with tenant t1 holding the admin "adm" and the users 100, 101, 201 and 300
 * (login password "pw" + name, SIP password "sip" + name).
 */
public abstract class PalTestBase {
	static Tomcat tomcat;
	static int port;
	static int pbxPort;
	static PbxStandIn pbx;
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void startAll() throws Exception {
		// JUnit runs this once per test class; the static tomcat keeps later classes in the same
		// JVM from starting a second server.
		if (tomcat != null) {
			return;
		}
		File data = Files.createTempDirectory("pbxdata").toFile();
		System.setProperty("data.dir", data.getPath());
		System.setProperty("multitenant", "true");
		// Port 0 makes the OS pick a free port; the socket is closed so the port can be bound
		// again.
		port = freePort();
		pbxPort = freePort();
		System.setProperty("pbx.port", String.valueOf(pbxPort));
		// After 2000 ms without a login the socket is closed. The waitClosed times and the 3 s
		// sleep in LoginTest depend on this value.
		PALSession.DISCONNECT_NO_LOGIN = 2000;
		// Autoflush lets printed() see each line as soon as it is printed.
		pbx = new PbxStandIn(pbxPort, new PrintStream(printed, true, "UTF-8"));
		tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.setBaseDir(data.getPath());
		tomcat.addWebapp("/pbx", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		// Waits at most 100 × 100 ms = 10 s. It goes on even if the service is still inactive, and
		// the login below then fails.
		for (int i = 0; i < 100 && !PbxAdminBase.isServiceActive(); i++) {
			Thread.sleep(100);
		}
		// sa logs in with an empty tenant.
		Client sa = login("", "sa", "sa", "");
		ok(sa.call("createTenant", "{\"tenant\":\"t1\"}"));
		String[] users = { "adm", "100", "101", "201", "300" };
		for (int i = 0; i < users.length; i++) {
			assertEquals("true", ok(sa.call("createExtension", "{\"tenant\":\"t1\",\"extension\":\"" + users[i]
					+ "\",\"password\":\"sip" + users[i] + "\",\"login_password\":\"pw" + users[i] + "\"}")));
		}
		// Only adm is made an admin.
		ok(sa.call("setExtensionProperties", "{\"tenant\":\"t1\",\"extension\":\"adm\",\"properties\":{\"admin\":\"true\"}}"));
		sa.close();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** What the stand-in printed since the last call. */
	static String printed() throws Exception {
		// reset makes each call return only the output printed since the last one.
		String s = printed.toString("UTF-8");
		printed.reset();
		return s;
	}

	static Object ok(JSONObject response) {
		assertNotNull("error: " + response, response.get("result"));
		return response.get("result");
	}

	/** The error message of a response. */
	static String error(JSONObject response) {
		assertNotNull("no error: " + response, response.get("error"));
		return (String) ((JSONObject) response.get("error")).get("message");
	}

	/**
	 * Assumes an error is present; call error() first, as failed() does.
	 */
	static long code(JSONObject response) {
		return (Long) ((JSONObject) response.get("error")).get("code");
	}

	/** Connects, answers the nonce with the digest of the password, and checks the login went through. */
	static Client login(String tenant, String user, String password, String query) throws Exception {
		Client c = new Client("tenant=" + tenant + "&login_user=" + user + query);
		String nonce = (String) c.notification("login_password_required").get("nonce");
		assertEquals("OK", ok(c.call("login", "{\"login_password\":\"" + MsgDigest.calcDigest("MD5",
				user + ":" + nonce + ":" + MsgDigest.calcDigest("MD5", password)) + "\"}")));
		return c;
	}

	/** A WebSocket client of /pbx/ws. */
	static class Client implements WebSocket.Listener {
		/**
		 * Holds each parsed message, or the string "closed". A JSON array is split into its
		 * elements.
		 */
		final BlockingQueue<Object> in = new LinkedBlockingQueue<>();
		final List<JSONObject> notes = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		final WebSocket ws;
		int id = 100;
		volatile boolean closed;

		Client(String query) throws Exception {
			this(query, HttpClient.newHttpClient().newWebSocketBuilder());
		}

		Client(String query, WebSocket.Builder builder) throws Exception {
			ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/pbx/ws?" + query), this).get(10, TimeUnit.SECONDS);
		}

		/**
		 * Text can come in parts, which are joined until last is true. request(1) asks for the
		 * next message; without it no more arrive.
		 */
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				Object o = JSONValue.parse(text.toString());
				text.setLength(0);
				if (o instanceof JSONArray) {
					in.addAll((JSONArray) o);
				} else {
					in.add(o);
				}
			}
			w.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket w, int status, String reason) {
			closed = true;
			in.add("closed");
			return null;
		}

		/** A close code under 1000, such as the server's 403, reaches the client as an error. */
		public void onError(WebSocket w, Throwable error) {
			onClose(w, 1002, "");
		}

		Object next(long seconds) throws Exception {
			return in.poll(seconds, TimeUnit.SECONDS);
		}

		/** Sends a request and returns its response; notifications that come first are kept. */
		JSONObject call(String method, String params) throws Exception {
			String rid = String.valueOf(++id);
			ws.sendText("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":" + rid + "}", true);
			// Messages that are not the response are kept in notes for notification(). A timeout
			// (null) or "closed" ends the loop with an AssertionError.
			for (Object o; (o = next(10)) instanceof JSONObject;) {
				JSONObject m = (JSONObject) o;
				if (rid.equals(m.get("id"))) {
					return m;
				}
				notes.add(m);
			}
			throw new AssertionError("no response to " + method);
		}

		/** The params of the next notification of that method, kept or coming within 5 s. */
		JSONObject notification(String method) throws Exception {
			// Each poll waits the time left, in whole seconds plus 1; for example, 2500 ms left
			// gives a 3 s poll. A message that arrives after end + 1000 ms fails the wait.
			long end = System.currentTimeMillis() + 5000;
			for (;;) {
				for (int i = 0; i < notes.size(); i++) {
					if (method.equals(notes.get(i).get("method"))) {
						return (JSONObject) notes.remove(i).get("params");
					}
				}
				Object o = next(Math.max(0, end - System.currentTimeMillis()) / 1000 + 1);
				if (!(o instanceof JSONObject) || System.currentTimeMillis() > end + 1000) {
					throw new AssertionError("no " + method + " in " + notes);
				}
				notes.add((JSONObject) o);
			}
		}

		/** Waits for the server to close the socket. */
		boolean waitClosed(long seconds) throws Exception {
			// Every message restarts the wait, so the total can exceed seconds. Notifications seen
			// while waiting are kept.
			for (Object o; !closed && (o = next(seconds)) != null;) {
				if (o instanceof JSONObject) {
					notes.add((JSONObject) o);
				}
			}
			return closed;
		}

		void close() {
			// abort drops the connection without a close handshake.
			ws.abort();
		}
	}
}
