/*
 * Drives the socket login against the shared server that PalTestBase starts once. The tests cover
 * digest answers to the server's nonce, a plain password in the query, the init method, admin
 * window sessions kept in the HTTP session, tenant checks, single-tenant mode and read
 * permissions. The static helpers each wrap one round trip and return either an error code or a
 * connected Client, so most tests read as a list of expected codes. Tests that change a static
 * setting such as Setting.PWS_AUTH_TYPE or UserManager.TNT put the old value back in finally,
 * because every test in the JVM shares the server and those statics.
 */
package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.str.MsgDigest;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.json.simple.JSONObject;
import org.junit.Test;

public class LoginTest extends PalTestBase {
	/**
	 * Login params with the password x. In adminWindowSession the same value succeeds twice and
	 * fails once, so there the result depends on the window map and not on this password.
	 */
	static final String X = "{\"login_password\":\"x\"}";
	/**
	 * Tail of the getExtensionProperties params that asks only for the type property. Callers put
	 * '{' before it, alone or followed by an extension field.
	 */
	static final String TYPE = "\"property_names\":[\"type\"]}";

	/**
	 * Through error(), fails the test if the response has no error. Otherwise returns the numeric
	 * code, so a success can never come back as a code.
	 */
	static long failed(JSONObject response) {
		error(response);
		return code(response);
	}

	/**
	 * Waits for login_password_required on c, takes its nonce and answers it with the digest of
	 * that user and password.
	 */
	static JSONObject answer(Client c, String user, String password) throws Exception {
		return digest(c, (String) c.notification("login_password_required").get("nonce"), user, password);
	}

	/**
	 * Sends MD5(user + ":" + nonce + ":" + MD5(password)), the same form PalTestBase.login uses.
	 * For example, user 100 with password pw100 first hashes pw100, then hashes "100:" + nonce +
	 * ":" + that hash.
	 */
	static JSONObject digest(Client c, String nonce, String user, String password) throws Exception {
		return c.call("login", "{\"login_password\":\"" + MsgDigest.calcDigest("MD5",
				user + ":" + nonce + ":" + MsgDigest.calcDigest("MD5", password)) + "\"}");
	}

	/**
	 * Connects, answers the nonce and returns the error code, closing the client itself. A
	 * non-empty query must begin with '&', since it is appended straight after the user.
	 */
	static long refused(String tenant, String user, String password, String query) throws Exception {
		Client c = new Client("tenant=" + tenant + "&login_user=" + user + query);
		long code = failed(answer(c, user, password));
		c.close();
		return code;
	}

	/**
	 * Creates a session in the /pbx context's manager and stores values under window.1. It
	 * connects with _wn=1 and that session's JSESSIONID cookie, then consumes the nonce
	 * notification so the caller can send login at once.
	 */
	static Client window(Map<String, Object> values) throws Exception {
		Session s = ((Context) tomcat.getHost().findChild("/pbx")).getManager().createSession(null);
		s.getSession().setAttribute("window.1", values);
		Client c = new Client("_wn=1", HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", "JSESSIONID=" + s.getId()));
		c.notification("login_password_required");
		return c;
	}

	/**
	 * Through sa, creates the extension with SIP password s and login password "pw" + user, and
	 * asserts that the result is the string true.
	 */
	static void create(Client sa, String tenant, String user) throws Exception {
		assertEquals("true", ok(sa.call("createExtension", "{\"tenant\":\"" + tenant + "\",\"extension\":\"" + user
				+ "\",\"password\":\"s\",\"login_password\":\"pw" + user + "\"}")));
	}

	/** Wrong passwords stay refused on the same nonce; a socket that does not log in is closed. */
	@Test
	public void digestLoginErrors() throws Exception {
		Client c = new Client("tenant=t1&login_user=100");
		String nonce = (String) c.notification("login_password_required").get("nonce");
		JSONObject r = digest(c, nonce, "100", "bad");
		// Message "Login failed." goes with code -2022, as the next line checks.
		assertEquals(-2022, failed(r));
		assertEquals("Login failed.", error(r));
		// A second wrong answer on the same nonce still gets -2022. After these two failures the
		// server is expected to close the socket within 5 s.
		assertEquals(-2022, failed(digest(c, nonce, "100", "bad2")));
		assertTrue(c.waitClosed(5));
		c = new Client("tenant=t1&login_user=100");
		c.notification("login_password_required");
		// A login with no login_password gets -2012, and the socket is then closed within 1 s.
		assertEquals(-2012, failed(c.call("login", "{}")));
		assertTrue(c.waitClosed(1));
		c = new Client("tenant=t1&login_user=100");
		// No login is sent on this socket. The base class shortened PALSession.DISCONNECT_NO_LOGIN
		// so the close arrives within 5 s.
		assertTrue(c.waitClosed(5));
	}

	@Test
	public void passwordInUrl() throws Exception {
		int old = Setting.PWS_AUTH_TYPE;
		// With PWS_AUTH_TYPE 0, login_password in the query logs the socket in at connect.
		Setting.PWS_AUTH_TYPE = 0;
		try {
			Client c = new Client("tenant=t1&login_user=100&login_password=pw100");
			assertEquals("PBX Admin", ((JSONObject) ok(c.call("getProductInfo", "{}"))).get("name"));
			// The notes kept while waiting for the response hold no nonce notification.
			assertFalse(c.notes.toString().contains("login_password_required"));
			c.close();
			c = new Client("tenant=t1&login_user=100&login_password=bad");
			// With a wrong password, the first message is an error with code -2022. json-simple
			// parses it as a Long, hence -2022L. Later requests on that socket get -2024.
			assertEquals(-2022L, ((JSONObject) ((JSONObject) c.next(5)).get("error")).get("code"));
			assertEquals(-2024, failed(c.call("getProductInfo", "{}")));
			c.close();
		} finally {
			Setting.PWS_AUTH_TYPE = old;
		}
	}

	/** A wrong password does not log in on a retry; a socket logged in by init outlives the login timeout. */
	@Test
	public void initMethod() throws Exception {
		// The empty query carries no tenant or user; init brings them in its params instead.
		Client c = new Client("");
		String p = "{\"tenant\":\"t1\",\"login_user\":\"101\",\"login_password\":\"";
		assertEquals(-2022, failed(c.call("init", p + "bad\"}")));
		assertEquals(-2022, failed(c.call("init", p + "bad2\"}")));
		assertEquals("OK", ok(c.call("init", p + "pw101\"}")));
		// A second init after a successful one gets -2001.
		assertEquals(-2001, failed(c.call("init", p + "pw101\"}")));
		// Sleeps 3 s, longer than the 2000 that the base class gives DISCONNECT_NO_LOGIN, then
		// checks that the socket still answers.
		Thread.sleep(3000);
		ok(c.call("getProductInfo", "{}"));
		c.close();
	}

	@Test
	public void adminWindowSession() throws Exception {
		Map<String, Object> w = new HashMap<>();
		// The key ^^^^SA set to true gives a login that can list tenants, t1 among them.
		w.put("^^^^SA", Boolean.TRUE);
		Client c = window(w);
		assertEquals("OK", ok(c.call("login", X)));
		assertTrue(((List) ok(c.call("listTenants", "{}"))).contains("t1"));
		c.close();
		w = new HashMap<>();
		// The keys ^^^TENANT and ^^^USERNAME log in as 100 of t1. Its own type reads as user, and
		// asking for extension 300 is only asserted to be an error.
		w.put("^^^TENANT", "t1");
		w.put("^^^USERNAME", "100");
		c = window(w);
		assertEquals("OK", ok(c.call("login", X)));
		assertEquals("user", ((List) ok(c.call("getExtensionProperties", "{" + TYPE))).get(0));
		error(c.call("getExtensionProperties", "{\"extension\":\"300\"," + TYPE));
		c.close();
		c = window(new HashMap<>());
		// An empty window map gets -2011 on login.
		assertEquals(-2011, failed(c.call("login", X)));
		c.close();
	}

	@Test
	public void tenants() throws Exception {
		// An empty tenant gets -2010 and an unknown tenant gets -2023.
		assertEquals(-2010, refused("", "100", "pw100", ""));
		assertEquals(-2023, refused("tlnone", "100", "pw100", ""));
		Client sa = login("", "sa", "sa", "");
		ok(sa.call("createTenant", "{\"tenant\":\"tlt\"}"));
		create(sa, "tlt", "tl1");
		login("tlt", "tl1", "pwtl1", "").close();
		ok(sa.call("setTenantProperties", "{\"tenant\":\"tlt\",\"properties\":{\"active\":\"false\"}}"));
		// Once the tenant's active property is false, a user who logged in just before also gets
		// -2023.
		assertEquals(-2023, refused("tlt", "tl1", "pwtl1", ""));
		sa.close();
	}

	@Test
	public void singleTenant() throws Exception {
		boolean old = UserManager.TNT;
		// With UserManager.TNT false, a user created in t1 logs in with the tenant name whatever.
		UserManager.TNT = false;
		try {
			Client sa = login("", "sa", "sa", "");
			create(sa, "t1", "tls");
			sa.close();
			login("whatever", "tls", "pwtls", "").close();
		} finally {
			UserManager.TNT = old;
		}
		// After TNT is restored, the same user with tenant t1 gets -2022.
		assertEquals(-2022, refused("t1", "tls", "pwtls", ""));
	}

	@Test
	public void readPermissions() throws Exception {
		// Plain user 100 asking for user 300 with status gets -2030.
		assertEquals(-2030, refused("t1", "100", "pw100", "&user=300&status=true"));
		Client sa = login("", "sa", "sa", "");
		create(sa, "t1", "tlp");
		// The pal.read.extension value "100, 2*" lets tlp watch 100 and 201 but not 300. adm, made
		// admin in the base class, may watch 300.
		ok(sa.call("setExtensionProperties", "{\"tenant\":\"t1\",\"extension\":\"tlp\",\"properties\":{\"pal.read.extension\":\"100, 2*\"}}"));
		sa.close();
		login("t1", "tlp", "pwtlp", "&user=100&user=201").close();
		assertEquals(-2030, refused("t1", "tlp", "pwtlp", "&user=300"));
		login("t1", "adm", "pwadm", "&user=300").close();
		// A method called before login gets -2024 with the message Not Logged In.
		Client c = new Client("tenant=t1&login_user=100");
		JSONObject r = c.call("getProductInfo", "{}");
		assertEquals(-2024, failed(r));
		assertEquals("Not Logged In", error(r));
		c.close();
	}

	@Test
	public void info() throws Exception {
		Client c = login("", "sa", "sa", "");
		assertTrue(((String) ok(c.call("info", "{}"))).contains("session count"));
		c.close();
		c = login("t1", "100", "pw100", "");
		// For a non-admin, info still returns a result, the text Method not allowed., rather than
		// an error.
		assertEquals("Method not allowed.", ok(c.call("info", "{}")));
		c.close();
	}
}
