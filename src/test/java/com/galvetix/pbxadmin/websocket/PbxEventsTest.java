package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import stubs.PbxStandIn;

public class PbxEventsTest extends PalTestBase {

	/** The next notification of that method whose key has that value. */
	static JSONObject note(Client c, String method, String key, Object value) throws Exception {
		// Skips notifications of that method whose key holds another value, such as ones left over
		// from earlier events. The loop has no limit of its own and ends only through the timeout
		// in Client.notification.
		for (;;) {
			JSONObject p = c.notification(method);
			if (value.equals(p.get(key))) {
				return p;
			}
		}
	}

	/**
	 * Lets expected JSON be written with single quotes by turning each one into a double quote
	 * before parsing, so no value can contain a quote of its own.
	 */
	static void is(String json, JSONObject p) {
		assertEquals(JSONValue.parse(json.replace('\'', '"')), p);
	}

	@Test
	public void notifyStatus() throws Exception {
		Client one = login("t1", "100", "pw100", "&user=100&status=true");
		Client all = login("t1", "adm", "pwadm", "&user=*&status=true");
		// The U fields map to user 100, other_number 200, status 35, room_id evr1, talker_id evt1,
		// then user and other display names, time and logid. The x field does not show up, and
		// Alice%20A arrives URL-decoded as Alice A.
		pbx.send("t1 U 100 200 35 evr1 evt1 x Alice%20A Bob 1700000000 evlog1");
		is("{'user':'100','status':'35','other_number':'200','room_id':'evr1','talker_id':'evt1','user_display_name':'Alice A',"
				+ "'other_display_name':'Bob','time':1700000000,'logid':'evlog1'}", note(one, "notify_status", "talker_id", "evt1"));
		assertEquals("35", note(all, "notify_status", "talker_id", "evt1").get("status"));
		// Logged in after the event with user=100, this socket still gets evt1's status.
		Client later = login("t1", "adm", "pwadm", "&user=100&status=true");
		assertEquals("evr1", note(later, "notify_status", "talker_id", "evt1").get("room_id"));
		// The R line carries user, talker, time and room, and gives status -1 with rescode 0,
		// disconnected_by '0' and q850code 0.
		pbx.send("t1 R 100 evt1 1700000001 evr1");
		is("{'user':'100','status':'-1','room_id':'evr1','talker_id':'evt1','time':1700000001,'rescode':0,'disconnected_by':'0',"
				+ "'q850code':0}", note(one, "notify_status", "status", "-1"));
		one.close();
		all.close();
		later.close();
	}

	@Test
	public void notifyParkLineQueueCallrecording() throws Exception {
		String q = "&park=evpark&line=evline&queue=evq&user=100&callrecording=true";
		Client c = login("t1", "adm", "pwadm", q);
		// P, L, Q and C turn the park, line, queue and recording on. Z, J, D and B further down
		// turn them off.
		pbx.send("t1 P evpark evr2 evt2");
		pbx.send("t1 L evline/1 evr2 evt2 Alice%20A evt3");
		pbx.send("t1 Q evq 0 0 evr2");
		pbx.send("t1 C 100 evt2");
		String park = "{'park':'evpark','status':'on','room_id':'evr2','talker_id':'evt2'}";
		String line = "{'line':'evline/1','status':'on','room_id':'evr2','line_talker_id':'evt2','line_talker':'Alice A',"
				+ "'assigned_talker_id':'evt3'}";
		String queue = "{'extension':'evq','status':'on','room_id':'evr2'}";
		String rec = "{'user':'100','talker_id':'evt2','status':'on'}";
		// The second client logs in after the events and must see the same on states. It is closed
		// inside the loop, while c stays open for the off events.
		for (Client x : new Client[] { c, login("t1", "adm", "pwadm", q) }) {
			is(park, note(x, "notify_park", "park", "evpark"));
			is(line, note(x, "notify_line", "line", "evline/1"));
			is(queue, note(x, "notify_queue", "extension", "evq"));
			is(rec, note(x, "notify_callrecording", "talker_id", "evt2"));
			if (x != c) {
				x.close();
			}
		}
		pbx.send("t1 Z evpark");
		pbx.send("t1 J evline/1");
		pbx.send("t1 D evq 0 0 evr2");
		pbx.send("t1 B 100 evt2");
		// Off notifications for park and line carry only the name and status. Those for queue and
		// recording keep all their fields with status off.
		is("{'park':'evpark','status':'off'}", note(c, "notify_park", "status", "off"));
		is("{'line':'evline/1','status':'off'}", note(c, "notify_line", "status", "off"));
		is(queue.replace("'on'", "'off'"), note(c, "notify_queue", "status", "off"));
		is(rec.replace("'on'", "'off'"), note(c, "notify_callrecording", "status", "off"));
		c.close();
	}

	@Test
	public void notifyRegistered() throws Exception {
		Client c = login("t1", "adm", "pwadm", "&user=*&registered=true");
		// The reg line gives tenant, user and registration state.
		pbx.send("reg t1 101 true");
		is("{'user':'101','registered':'true'}", note(c, "notify_registered", "user", "101"));
		// A socket logged in later with user=101 receives the registered true state.
		Client other = login("t1", "adm", "pwadm", "&user=101&registered=true");
		assertEquals("true", note(other, "notify_registered", "user", "101").get("registered"));
		pbx.send("reg t1 101 false");
		assertEquals("101", note(c, "notify_registered", "registered", "false").get("user"));
		c.close();
		other.close();
	}

	@Test
	public void notifyVoicemail() throws Exception {
		Client adm = login("t1", "adm", "pwadm", "");
		assertEquals("true", ok(adm.call("createExtension", "{\"extension\":\"evvm\",\"password\":\"x\"}")));
		try {
			File box = new File(System.getProperty("data.dir"), "tenants/t1/users/evvm/voicemail");
			// Creates empty files in evvm's voicemail folder under data.dir: two unread, one read
			// and three saved, which gives the counts 2, 1 and 3.
			for (String f : new String[] { "unread/a", "unread/b", "read/c", "saved/d", "saved/e", "saved/f" }) {
				new File(box, f).getParentFile().mkdirs();
				new File(box, f).createNewFile();
			}
			String counts = "{'user':'evvm','unread':2,'read':1,'saved':3}";
			Client c = login("t1", "adm", "pwadm", "&user=evvm&voicemail=true");
			// The counts arrive once at login, then again with the same values after the vm event.
			is(counts, c.notification("notify_voicemail"));
			pbx.send("vm t1 evvm");
			is(counts, c.notification("notify_voicemail"));
			c.close();
		} finally {
			// Deleting evvm in finally keeps the extension out of later tests.
			ok(adm.call("deleteExtension", "{\"extension\":\"evvm\"}"));
			adm.close();
		}
	}

	@Test
	public void notifyServerstatus() throws Exception {
		Client a = login("t1", "adm", "pwadm", "");
		Client b = login("t1", "100", "pw100", "");
		for (Client c : new Client[] { a, b }) {
			assertEquals("active", c.notification("notify_serverstatus").get("status"));
		}
		try {
			pbx.close();
			for (Client c : new Client[] { a, b }) {
				assertEquals("inactive", c.notification("notify_serverstatus").get("status"));
			}
		} finally {
			pbx = new PbxStandIn(pbxPort, new PrintStream(printed, true, "UTF-8"));
		}
		// After the restart, both sockets report active again.
		for (Client c : new Client[] { a, b }) {
			assertEquals("active", c.notification("notify_serverstatus").get("status"));
			c.close();
		}
	}
}
