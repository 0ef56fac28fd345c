package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvetix.str.MsgDigest;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Drives extension, tenant and system-property calls as the t1 admin, plain users and the sa
 * login. Names made by the tests start with ext_, unlike seeded users such as 100 and adm. Most
 * tests that create an extension in t1 delete it again in a finally block. Every test checks the
 * results of allowed calls and the exact refusal text for callers without permission.
 */
public class ExtensionsTest extends PalTestBase {
	static final String DENIED = "You are not authorized to perform this operation.";

	/**
	 * Creates an extension with SIP password "sip" and login password "pw" plus its name, which
	 * the tests then log in with; an empty tenant lands in the caller's tenant, as the later t1
	 * logins show.
	 */
	static String create(Client c, String tenant, String ext) throws Exception {
		return (String) ok(c.call("createExtension", "{\"tenant\":\"" + tenant + "\",\"extension\":\"" + ext
				+ "\",\"password\":\"sip\",\"login_password\":\"pw" + ext + "\",\"type\":\"user\"}"));
	}

	static String str(Client c, String method, String params) throws Exception {
		// Converts the result to text so JSON arrays and booleans can be compared as literal
		// strings.
		return ok(c.call(method, params)).toString();
	}

	@Test
	public void createListDeleteExtension() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		assertEquals("true", create(adm, "", "ext_e1"));
		// Creating an existing extension returns "false" rather than an error.
		assertEquals("false", create(adm, "", "ext_e1"));
		login("t1", "ext_e1", "pwext_e1", "").close();
		// The pattern "adm|ext_e1" selects both names as [name, ""] rows; limit 1 keeps only the
		// first row.
		assertEquals("[[\"adm\",\"\"],[\"ext_e1\",\"\"]]", str(adm, "getExtensions", "{\"pattern\":\"adm|ext_e1\",\"limit\":5}"));
		assertEquals("[[\"adm\",\"\"]]", str(adm, "getExtensions", "{\"pattern\":\"adm|ext_e1\",\"limit\":1}"));
		Client u = login("t1", "100", "pw100", "");
		assertEquals(DENIED, error(u.call("createExtension", "{\"extension\":\"ext_e2\",\"password\":\"x\"}")));
		assertEquals(DENIED, error(u.call("deleteExtension", "{\"extension\":\"ext_e1\"}")));
		u.close();
		assertEquals("true", str(adm, "deleteExtension", "{\"extension\":\"ext_e1\"}"));
		assertEquals("[]", str(adm, "getExtensions", "{\"pattern\":\"ext_e1\",\"limit\":5}"));
		adm.close();
		// After deletion the login is done by hand: the server first sends a nonce in a
		// login_password_required notification, and the answer MD5(user:nonce:MD5(password)) now
		// fails with LOGIN_FAILED.
		Client c = new Client("tenant=t1&login_user=ext_e1");
		String nonce = (String) c.notification("login_password_required").get("nonce");
		assertEquals(PALSession.LOGIN_FAILED, code(c.call("login", "{\"login_password\":\"" + MsgDigest.calcDigest("MD5",
				"ext_e1:" + nonce + ":" + MsgDigest.calcDigest("MD5", "pwext_e1")) + "\"}")));
		c.close();
	}

	@Test
	public void extensionPropertiesOfPlainUser() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		create(adm, "", "ext_p1");
		try {
			Client u = login("t1", "ext_p1", "pwext_p1", "");
			// A plain user may set its own properties, but the read-back shows only name stored:
			// admin and pal.read.extension come back null.
			assertEquals("OK", ok(u.call("setExtensionProperties", "{\"extension\":\"ext_p1\",\"properties\":"
					+ "{\"name\":\"Pat\",\"admin\":\"true\",\"pal.read.extension\":\"*\"}}")));
			assertEquals("[\"Pat\",null,null]", str(adm, "getExtensionProperties",
					"{\"extension\":\"ext_p1\",\"property_names\":[\"name\",\"admin\",\"pal.read.extension\"]}"));
			// With an array of extensions the reply has one row per extension, each in
			// property_names order.
			assertEquals("[[\"Pat\",\"user\"],[null,\"user\"]]", str(adm, "getExtensionProperties",
					"{\"extension\":[\"ext_p1\",\"100\"],\"property_names\":[\"name\",\"type\"]}"));
			assertEquals(DENIED, error(u.call("setExtensionProperties", "{\"extension\":\"100\",\"properties\":{\"name\":\"X\"}}")));
			assertEquals(DENIED, error(u.call("getExtensionProperties", "{\"extension\":\"100\",\"property_names\":[\"name\"]}")));
			u.close();
			// Seeded user 100 has no name, which reads as null.
			assertEquals("[null]", str(adm, "getExtensionProperties", "{\"extension\":\"100\",\"property_names\":[\"name\"]}"));
		} finally {
			ok(adm.call("deleteExtension", "{\"extension\":\"ext_p1\"}"));
			adm.close();
		}
	}

	@Test
	public void allUsersUCNeedsChat() throws Exception {
		Client sa = login("", "sa", "sa", "");
		ok(sa.call("createTenant", "{\"tenant\":\"ext_chat\"}"));
		create(sa, "ext_chat", "ext_c1");
		ok(sa.call("setExtensionProperties", "{\"tenant\":\"ext_chat\",\"extension\":\"ext_c1\",\"properties\":{\"name\":\"Cee\"}}"));
		// With chat off for the tenant, getAllUsersUC is refused with the tenant name appended;
		// with chat on it lists [extension, name] pairs.
		ok(sa.call("setTenantProperties", "{\"tenant\":\"ext_chat\",\"properties\":{\"chat\":\"false\"}}"));
		assertEquals("Access not allowed.:ext_chat", error(sa.call("getAllUsersUC", "{\"tenant\":\"ext_chat\"}")));
		ok(sa.call("setTenantProperties", "{\"tenant\":\"ext_chat\",\"properties\":{\"chat\":\"true\"}}"));
		assertEquals("[[\"ext_c1\",\"Cee\"]]", str(sa, "getAllUsersUC", "{\"tenant\":\"ext_chat\"}"));
		sa.close();
		Client u = login("t1", "100", "pw100", "");
		// A plain user is refused even without naming a tenant.
		assertEquals(DENIED, error(u.call("getAllUsersUC", "{}")));
		u.close();
	}

	@Test
	public void planSwitchTimerRoundTrip() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		create(adm, "", "ext_s1");
		try {
			Client u = login("t1", "ext_s1", "pwext_s1", "");
			// Timers are kept per extension and number: number 2 reads back for the admin, while
			// the unset number 1 gives an empty string.
			assertEquals("OK", ok(u.call("setPlanSwitchTimer", "{\"extension\":\"ext_s1\",\"number\":2,\"schedule\":\"mon 9-17\"}")));
			assertEquals("mon 9-17", ok(adm.call("getPlanSwitchTimer", "{\"extension\":\"ext_s1\",\"number\":2}")));
			assertEquals("", ok(u.call("getPlanSwitchTimer", "{\"extension\":\"ext_s1\",\"number\":1}")));
			assertEquals(DENIED, error(u.call("setPlanSwitchTimer", "{\"extension\":\"100\",\"number\":1,\"schedule\":\"x\"}")));
			assertEquals(DENIED, error(u.call("getPlanSwitchTimer", "{\"extension\":\"100\",\"number\":1}")));
			u.close();
		} finally {
			ok(adm.call("deleteExtension", "{\"extension\":\"ext_s1\"}"));
			adm.close();
		}
	}

	@Test
	public void appDataRoundTrip() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		create(adm, "", "ext_a1");
		try {
			Client u = login("t1", "ext_a1", "pwext_a1", "");
			String data = "{\"k\":\"v\",\"n\":[1,2]}";
			assertEquals("OK", ok(u.call("setAppData", "{\"extension\":\"ext_a1\",\"data_id\":\"d1\",\"data\":" + data + "}")));
			// Data is returned as parsed JSON; without an extension the user reads its own data,
			// and an unknown data_id gives a Data Not Found. error.
			assertEquals(JSONValue.parse(data), ok(adm.call("getAppData", "{\"extension\":\"ext_a1\",\"data_id\":\"d1\"}")));
			assertEquals(JSONValue.parse(data), ok(u.call("getAppData", "{\"data_id\":\"d1\"}")));
			assertTrue(error(u.call("getAppData", "{\"data_id\":\"ext_none\"}")).startsWith("Data Not Found."));
			assertEquals(DENIED, error(u.call("setAppData", "{\"extension\":\"100\",\"data_id\":\"d1\",\"data\":{}}")));
			u.close();
		} finally {
			ok(adm.call("deleteExtension", "{\"extension\":\"ext_a1\"}"));
			adm.close();
		}
	}

	@Test
	public void tenants() throws Exception {
		Client sa = login("", "sa", "sa", "");
		assertEquals("true", ok(sa.call("createTenant", "{\"tenant\":\"ext_t6\"}")));
		assertEquals("false", ok(sa.call("createTenant", "{\"tenant\":\"ext_t6\"}")));
		// listTenants returns a JSON array of tenant names.
		assertTrue(((JSONArray) ok(sa.call("listTenants", "{}"))).contains("ext_t6"));
		assertEquals("OK", ok(sa.call("setTenantProperties", "{\"tenant\":\"ext_t6\",\"properties\":{\"a\":\"1\",\"b\":\"2\"}}")));
		// Values come back in request order, with null for an unset name.
		assertEquals("[\"2\",\"1\",null]", str(sa, "getTenantProperties", "{\"tenant\":\"ext_t6\",\"property_names\":[\"b\",\"a\",\"c\"]}"));
		assertEquals("Invalid Tenant Name: ext_none", error(sa.call("getTenantProperties", "{\"tenant\":\"ext_none\",\"property_names\":[\"a\"]}")));
		sa.close();
		Client adm = login("t1", "adm", "pwadm", "");
		// Tenant calls are refused to the t1 admin, even for its own tenant.
		assertEquals(DENIED, error(adm.call("createTenant", "{\"tenant\":\"ext_t7\"}")));
		assertEquals(DENIED, error(adm.call("listTenants", "{}")));
		assertEquals(DENIED, error(adm.call("setTenantProperties", "{\"tenant\":\"t1\",\"properties\":{\"a\":\"1\"}}")));
		adm.close();
	}

	@Test
	public void systemProperties() throws Exception {
		Client sa = login("", "sa", "sa", "");
		// sa reads system properties by name; the expected values come from the test setup.
		assertEquals("[\"PBX Admin\",\"true\"]", str(sa, "getSystemProperties", "{\"property_names\":[\"product.name\",\"multitenant\"]}"));
		sa.close();
		Client adm = login("t1", "adm", "pwadm", "");
		assertEquals(DENIED, error(adm.call("getSystemProperties", "{\"property_names\":[\"product.name\"]}")));
		adm.close();
	}
}
