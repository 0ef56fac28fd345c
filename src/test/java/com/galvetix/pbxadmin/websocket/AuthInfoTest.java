package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * Tests the getAuthInfo and createAuthHeader websocket calls for a plain user, an admin of tenant
 * t1 and the sa login. Each test checks both the returned credentials and the exact refusal and
 * error texts.
 */
public class AuthInfoTest extends PalTestBase {
	static final String NO = "You are not authorized to perform this operation.";

	static void assertAuth(Client c, String name, String pw) throws Exception {
		JSONObject r = (JSONObject) ok(c.call("getAuthInfo", "{\"username\":\"" + name + "\"}"));
		assertEquals(name, r.get("username"));
		assertEquals(pw, r.get("password"));
		// Size 3 limits the reply to username, password and one more key, so any extra field fails
		// the test.
		assertEquals(3, r.size());
	}

	@Test
	public void getAuthInfo() throws Exception {
		Client u = login("t1", "100", "pw100", "");
		Client adm = login("t1", "adm", "pwadm", "");
		Client sa = login("", "sa", "sa", "");
		assertAuth(u, "100@t1", "sip100");
		assertAuth(adm, "101@t1", "sip101");
		assertAuth(sa, "201@t1", "sip201");
		// A plain user may read only its own entry. A blank name gets the required-field error
		// rather than the refusal.
		assertEquals(NO, error(u.call("getAuthInfo", "{\"username\":\"101@t1\"}")));
		assertEquals("username is required.", error(u.call("getAuthInfo", "{\"username\":\" \"}")));
		// For the unknown name 999@t1 the admin gets the refusal, while sa gets the unknown-name
		// error with the name appended.
		assertEquals(NO, error(adm.call("getAuthInfo", "{\"username\":\"999@t1\"}")));
		assertEquals("Unknown user name. username=999@t1", error(sa.call("getAuthInfo", "{\"username\":\"999@t1\"}")));
		u.close();
		adm.close();
		sa.close();
	}

	@Test
	public void createAuthHeader() throws Exception {
		Client u = login("t1", "100", "pw100", "");
		Client sa = login("", "sa", "sa", "");
		Base64.Encoder b = Base64.getEncoder();
		// The expected value is an "Authorization: Basic" line carrying user:password in UTF-8
		// Base64, the form SipAdminBase.createAuthHeader gives when the header name is requested.
		assertEquals("Authorization: Basic " + b.encodeToString("100@t1:sip100".getBytes("UTF-8")),
				ok(u.call("createAuthHeader", "{\"username\":\"100@t1\"}")));
		assertEquals("Authorization: Basic " + b.encodeToString("101@t1:sip101".getBytes("UTF-8")),
				ok(sa.call("createAuthHeader", "{\"username\":\"101@t1\"}")));
		assertEquals(NO, error(u.call("createAuthHeader", "{\"username\":\"101@t1\"}")));
		// For an unknown user this call returns a generic failure text, not the unknown-name error
		// of getAuthInfo.
		assertEquals("failed to create an auth header.", error(sa.call("createAuthHeader", "{\"username\":\"999@t1\"}")));
		u.close();
		sa.close();
	}
}
