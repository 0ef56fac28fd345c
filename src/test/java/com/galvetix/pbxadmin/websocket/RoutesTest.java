/*
 * Tests route DIDs and route template variables over the socket as sa (empty tenant), as t1 admin
 * adm and as plain user 100. Only sa creates a DID with mode new. Later setDid calls merge the
 * given fields into the stored route and leave the others as they were. Field files written under
 * data.dir/routes limit what adm may change. Route variables are rows of 15 strings sent as
 * values; sa inserts, updates and deletes them, and adm's insert is refused.
 */
package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetix.pbxadmin.webservice.UserImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class RoutesTest extends PalTestBase {
	/**
	 * Refusal message that several assertions expect, alone or with a suffix.
	 */
	static final String NO = "You are not authorized to perform this operation.";

	/**
	 * Returns the DID of that name from getAllDids, or null. ok() makes the test fail if c may not
	 * list DIDs.
	 */
	static JSONObject did(Client c, String name) throws Exception {
		for (Object o : (JSONArray) ok(c.call("getAllDids", "{}"))) {
			if (name.equals(((JSONObject) o).get("name"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/**
	 * Pads the given fields with empty strings to the 15 columns of a row and renders them as a
	 * JSON array. For example, row("1", "t1") gives "1", "t1" and thirteen empty strings. More
	 * than 15 fields would make Arrays.fill throw.
	 */
	static String row(String... f) {
		String[] r = Arrays.copyOf(f, 15);
		Arrays.fill(r, f.length, 15, "");
		return JSONArray.toJSONString(Arrays.asList(r));
	}

	@Test
	public void didsOfTenant() throws Exception {
		Client sa = login("", "sa", "sa", "");
		Client adm = login("t1", "adm", "pwadm", "");
		Client u = login("t1", "100", "pw100", "");
		String d1 = "\"template\":\"trtDid\",\"name\":\"trd1\"";
		assertEquals("OK", ok(sa.call("setDid", "{\"tenant\":\"t1\",\"mode\":\"new\"," + d1
				+ ",\"enabled\":\"false\",\"password\":\"pwd1\",\"v1\":\"a\",\"v2\":\"b\"}")));
		// A second mode new for the same name is refused with Route already exists.
		assertEquals("Route already exists.", error(sa.call("setDid", "{\"tenant\":\"t1\",\"mode\":\"new\"," + d1 + "}")));
		assertEquals("false", did(adm, "trd1").get("enabled"));
		printed();
		assertEquals("OK", ok(adm.call("setDid", "{" + d1 + ",\"v2\":\"c\"}")));
		assertTrue(printed().contains("command=updated subhead=u-a,trtDid,.txt"));
		JSONObject d = did(adm, "trd1");
		assertEquals("trtDid", d.get("template"));
		assertEquals("pwd1", d.get("password"));
		assertEquals("a", d.get("v1"));
		assertEquals("c", d.get("v2"));
		// The update merged its fields: v2 changed, while template, password and v1 kept the
		// values sa set, and the unset v3 reads as empty.
		assertEquals("", d.get("v3"));
		// HIDE_ROUTE_PW is static, so it is reset in finally. While it is true, getAllDids leaves
		// out the password key.
		UserImpl.HIDE_ROUTE_PW = true;
		try {
			assertFalse(did(adm, "trd1").containsKey("password"));
		} finally {
			UserImpl.HIDE_ROUTE_PW = false;
		}
		assertEquals("Route does not exists.", error(adm.call("setDid", "{\"template\":\"trtDid\",\"name\":\"trdX\"}")));
		assertEquals(NO, error(u.call("getAllDids", "{}")));
		// For adm, mode new is refused with the refusal message plus mode=new.
		assertEquals("Invalid parameters: " + NO + " mode=new", error(adm.call("setDid", "{\"mode\":\"new\","
				+ "\"template\":\"trtDid\",\"name\":\"trd2\"}")));
		File f = new File(System.getProperty("data.dir"), "routes/trtLocked.v.fields");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "acc=0\n".getBytes());
		// With acc=0 in trtLocked.v.fields, adm's setDid on that template fails with the refusal
		// message plus acc=0.
		assertEquals(NO + " acc=0", error(adm.call("setDid", "{\"template\":\"trtLocked\",\"name\":\"trd1\"}")));
		File fields = new File(f.getParentFile(), "trtDid.v.fields");
		// A ",,1,1,0" suffix after a field name keeps adm from changing that field. First the
		// password stays pwd1. Once the suffix moves to v1, v1 stays a while v2 becomes y.
		Files.write(fields.toPath(), "v_password,,1,1,0\nv1\nv2\n".getBytes());
		assertEquals("OK", ok(adm.call("setDid", "{" + d1 + ",\"password\":\"pwX\"}")));
		assertEquals("pwd1", did(adm, "trd1").get("password"));
		Files.write(fields.toPath(), "v_password\nv1,,1,1,0\nv2\n".getBytes());
		assertEquals("OK", ok(adm.call("setDid", "{" + d1 + ",\"v1\":\"z\",\"v2\":\"y\"}")));
		d = did(adm, "trd1");
		assertEquals("a", d.get("v1"));
		assertEquals("y", d.get("v2"));
		sa.close();
		adm.close();
		u.close();
	}

	@Test
	public void routeVariables() throws Exception {
		Client sa = login("", "sa", "sa", "");
		String t = "{\"template\":\"trtVars\",";
		// Inserts trv1 for t1 with password rpw, and a second row trv2 whose tenant column holds
		// trtT.
		assertEquals("true", ok(sa.call("insertRouteVariables", t + "\"values\":" + row("1", "t1", "trv1", "rpw", "", "", "a", "b") + "}")));
		assertEquals("true", ok(sa.call("insertRouteVariables", t + "\"values\":" + row("1", "trtT", "trv2", "", "", "", "x") + "}")));
		// With update_password false, the row read back has rpw as its password while the other
		// columns take the new values: 0, a, c.
		assertEquals("true", ok(sa.call("updateRouteVariables", t + "\"update_password\":\"false\",\"values\":"
				+ row("0", "t1", "trv1", "new", "", "", "a", "c") + "}")));
		assertEquals(Arrays.asList("0", "t1", "trv1", "rpw", "", "", "a", "c", "", "", "", "", "", "", ""),
				((JSONArray) ok(sa.call("getRouteVariables", t + "\"tenant\":\"t1\"}"))).get(0));
		// Without update_password, the password becomes rpw2, and columns 6 and 7, left empty in
		// the row, read back empty.
		assertEquals("true", ok(sa.call("updateRouteVariables", t + "\"values\":" + row("1", "t1", "trv1", "rpw2") + "}")));
		// Returns "2" for this two-row template and puts cv in column 8 of both rows, as the full
		// listing below shows.
		assertEquals("2", ok(sa.call("updateRouteCommonVariables", t + "\"values\":" + row("", "", "", "", "", "", "", "", "cv") + "}")));
		JSONArray all = (JSONArray) ok(sa.call("getRouteVariables", t + "\"tenant\":\"t1\"}"));
		assertEquals(Arrays.asList("1", "t1", "trv1", "rpw2", "", "", "", "", "cv", "", "", "", "", "", ""), all.get(0));
		// The replace turns the prefix into a complete object with only the template, so every row
		// of it is listed.
		all = (JSONArray) ok(sa.call("getRouteVariables", t.replace(",", "}")));
		assertEquals(2, all.size());
		assertEquals("cv", ((JSONArray) all.get(1)).get(8));
		assertEquals("true", ok(sa.call("deleteRouteVariables", t + "\"name\":\"trv2\"}")));
		assertEquals(1, ((JSONArray) ok(sa.call("getRouteVariables", t.replace(",", "}")))).size());
		assertTrue(((JSONArray) ok(sa.call("getRouteTemplateNames", "{}"))).contains("trtVars"));
		Client adm = login("t1", "adm", "pwadm", "");
		// adm may not insert route variables.
		assertEquals(NO, error(adm.call("insertRouteVariables", t + "\"values\":" + row("1", "t1", "trv3") + "}")));
		sa.close();
		adm.close();
	}
}
