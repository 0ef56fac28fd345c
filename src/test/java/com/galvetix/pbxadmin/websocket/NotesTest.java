/*
 * Exercises the note methods over the socket as the t1 admin adm and as plain user 100. Notes are
 * addressed and listed by their short name, while getNote returns the tenant-prefixed name
 * (t1.nt_a) and useraccess as a string. The useraccess the admin sets decides what the user may
 * do: 0 hides the note, 1 allows reading but not writing or deleting, and 2 allows writing. A
 * user's write keeps the stored access and does not take the value it sends.
 */
package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class NotesTest extends PalTestBase {

	/**
	 * Builds setNote params with description d. access goes in unquoted, as a JSON number.
	 */
	static JSONObject set(Client c, String name, int access, String note) throws Exception {
		return c.call("setNote", "{\"name\":\"" + name + "\",\"description\":\"d\",\"useraccess\":" + access
				+ ",\"note\":\"" + note + "\"}");
	}

	/**
	 * Returns the error message, so the test fails if the delete succeeds.
	 */
	static String del(Client c, String name) throws Exception {
		return error(c.call("deleteNote", "{\"name\":\"" + name + "\"}"));
	}

	@Test
	public void setGetListDeleteNote() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		assertEquals("OK", ok(adm.call("setNote", "{\"name\":\"nt_a\",\"description\":\"desc\",\"useraccess\":1,\"note\":\"hi\"}")));
		assertEquals(JSONValue.parse("{\"name\":\"t1.nt_a\",\"description\":\"desc\",\"useraccess\":\"1\",\"note\":\"hi\"}"),
				ok(adm.call("getNote", "{\"name\":\"nt_a\"}")));
		assertTrue(((JSONArray) ok(adm.call("getNoteNames", "{}"))).contains("nt_a"));
		assertEquals("OK", ok(adm.call("deleteNote", "{\"name\":\"nt_a\"}")));
		assertTrue(error(adm.call("getNote", "{\"name\":\"nt_a\"}")).startsWith("Note not found."));
		assertFalse(((JSONArray) ok(adm.call("getNoteNames", "{}"))).contains("nt_a"));
		adm.close();
	}

	@Test
	public void plainUserAccess() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		Client u = login("t1", "100", "pw100", "");
		try {
			// Creates nt_u0 to nt_u2, each with a useraccess equal to its index and the note text
			// "n" + index.
			for (int i = 0; i < 3; i++) {
				ok(set(adm, "nt_u" + i, i, "n" + i));
			}
			assertTrue(error(u.call("getNote", "{\"name\":\"nt_u0\"}")).startsWith("Access not allowed."));
			assertEquals("n1", ((JSONObject) ok(u.call("getNote", "{\"name\":\"nt_u1\"}"))).get("note"));
			assertTrue(error(set(u, "nt_u1", 1, "x")).startsWith("Access not allowed."));
			assertTrue(del(u, "nt_u1").startsWith("Access not allowed."));
			assertTrue(del(u, "nt_u0").startsWith("Access not allowed."));
			// The user writes nt_u2 with access 0, but the admin then reads useraccess 2 and note
			// x.
			ok(set(u, "nt_u2", 0, "x"));
			assertEquals(JSONValue.parse("{\"name\":\"t1.nt_u2\",\"description\":\"d\",\"useraccess\":\"2\",\"note\":\"x\"}"),
					ok(adm.call("getNote", "{\"name\":\"nt_u2\"}")));
			JSONArray names = (JSONArray) ok(u.call("getNoteNames", "{}"));
			assertTrue(names.contains("nt_u1") && names.contains("nt_u2"));
			assertFalse(names.contains("nt_u0"));
			// The admin's list still holds nt_u0, which the user's list leaves out.
			assertTrue(((JSONArray) ok(adm.call("getNoteNames", "{}"))).contains("nt_u0"));
		} finally {
			// Deletes the three notes as adm even if an assertion failed, so that a rerun does not
			// find them.
			for (int i = 0; i < 3; i++) {
				ok(adm.call("deleteNote", "{\"name\":\"nt_u" + i + "\"}"));
			}
			u.close();
			adm.close();
		}
	}
}
