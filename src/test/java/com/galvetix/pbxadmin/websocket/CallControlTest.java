package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Checks that call-control methods become PBX commands. For each call the test checks the reply
 * and compares the command line the harness prints for the outgoing command with the expected
 * text. It also checks refusals for a plain user, the talker data getTalkerInfo builds from events
 * sent by the test PBX, and the routing of the raw command method to each target.
 */
public class CallControlTest extends PalTestBase {

	@Test
	public void callControlSendsCommands() throws Exception {
		// Each row holds the method, a JSON body written with single quotes, the expected text
		// after "target=pbx command=", and the expected reply prefix. disconnect maps to callend
		// for a talker and to closeroom for a room. unhold with properties becomes talkerprop, and
		// without them "hold ... u".
		String[][] calls = {
				{ "makeCall", "'user':'100','from':'100','to':'101'", "makecall subhead=t1 100 100 101 2", "room" },
				{ "callforward", "'room_id':'ccr1','user':['101','300']", "callforwarding subhead=t1 ccr1 101 300", "succeeded" },
				{ "barge", "'user':'101','talker_id':'cct1'", "supervise subhead=t1 cct1 101 true true", "succeeded" },
				{ "transfer", "'talker_id':'cct1','to':'101'", "transfer subhead=t1 cct1 101 attended", "succeeded" },
				{ "conference", "'talker_id':'cct1'", "conference subhead=t1 cct1", "succeeded" },
				{ "cancelTransfer", "'talker_id':'cct1'", "park_cancel subhead=t1 cct1", "succeeded" },
				{ "park", "'talker_id':'cct1','number':'7'", "callpark subhead=t1 cct1 7", "succeeded" },
				{ "unpark", "'user':'101','number':'7'", "pickup_callpark subhead=t1 7 101", "succeeded" },
				{ "startRecording", "'talker_id':'cct1'", "recording subhead=t1 cct1 on", "OK" },
				{ "stopRecording", "'talker_id':'cct1'", "recording subhead=t1 cct1 off", "OK" },
				{ "disconnect", "'talker_id':'cct1'", "callend subhead=t1 cct1", "succeeded" },
				{ "disconnect", "'room_id':'ccr1'", "closeroom subhead=t1 ccr1", "succeeded" },
				{ "hold", "'talker_id':'cct1'", "hold subhead=t1 cct1 h", "succeeded" },
				{ "unhold", "'talker_id':'cct1','properties':{'k':'v'}", "talkerprop subhead=t1 cct1 k=v;", "succeeded" },
				{ "unhold", "'talker_id':'cct1'", "hold subhead=t1 cct1 u", "succeeded" },
				{ "remoteControl", "'talker_id':'cct1','action':'ev'", "remotecontroll.eventnotify subhead=ev t1 cct1", "succeeded" },
				{ "setTalkerProperties", "'talker_id':'cct1','properties':{'k':'v'}", "talkerprop subhead=t1 cct1 k=v;", "succeeded" } };
		Client c = login("t1", "adm", "pwadm", "");
		// Drains what the login printed, so the first row's check sees only its own command.
		printed();
		for (String[] m : calls) {
			String res = (String) ok(c.call(m[0], "{" + m[1].replace('\'', '"') + "}"));
			assertTrue(m[0] + " gave " + res, res.startsWith(m[3]));
			String out = printed();
			// contains rather than equals, so the addinfo value and any other printed text are not
			// compared.
			assertTrue(m[0] + " printed " + out, out.contains("target=pbx command=" + m[2] + " addinfo="));
		}
		c.close();
	}

	@Test
	public void callControlRefusals() throws Exception {
		Client c = login("t1", "100", "pw100", "");
		String no = "You are not authorized to perform this operation.";
		assertEquals(no, error(c.call("callforward", "{\"room_id\":\"ccr1\"}")));
		assertEquals(no, error(c.call("disconnect", "{\"room_id\":\"ccr1\"}")));
		assertEquals(no, error(c.call("makeCall", "{\"user\":\"101\",\"to\":\"300\"}")));
		assertEquals("talker_id is required.", error(c.call("transfer", "{\"to\":\"101\"}")));
		// The same missing-field failure carries the PALSession.UNKNOWN_ERROR code, checked apart
		// from its message.
		assertEquals(PALSession.UNKNOWN_ERROR, code(c.call("transfer", "{\"to\":\"101\"}")));
		c.close();
	}

	@Test
	public void getTalkerInfo() throws Exception {
		Client c = login("t1", "adm", "pwadm", "");
		// Two talker-up lines for room ccr9, one per side of the call. The expected objects below
		// take user, other_number, phone_id, type and tag from these lines.
		pbx.send("t1 U 100 101 35 ccr9 cct9 x A B 1700000000 cclog9");
		pbx.send("t1 U 101 100 35 ccr9 cct8 x B A 1700000000 cclog8");
		try {
			String t9 = "{'type':'x','user':'100','uri_user':'100','phone_id':'cct9','other_number':'101','tag':'cclog9'}";
			String t8 = "{'type':'x','user':'101','uri_user':'101','phone_id':'cct8','other_number':'100','tag':'cclog8'}";
			assertEquals(JSONValue.parse(t9.replace('\'', '"')), ok(c.call("getTalkerInfo", "{\"room_id\":\"ccr9\",\"talker_id\":\"cct9\"}")));
			// Without talker_id the reply is an array of the room's talkers, here cct9 before
			// cct8.
			assertEquals(JSONValue.parse(("[" + t9 + "," + t8 + "]").replace('\'', '"')), ok(c.call("getTalkerInfo", "{\"room_id\":\"ccr9\"}")));
			assertTrue(error(c.call("getTalkerInfo", "{\"room_id\":\"ccnone\"}")).startsWith("failed:"));
		} finally {
			// The release lines in finally remove both talkers, so room ccr9 does not carry into
			// later tests even when an assertion fails.
			pbx.send("t1 R 100 cct9 1700000001 ccr9");
			pbx.send("t1 R 101 cct8 1700000001 ccr9");
			c.close();
		}
	}

	@Test
	public void commandReachesTargets() throws Exception {
		Client sa = login("", "sa", "sa", "");
		printed();
		// An empty target is printed as pbx, and the other targets, including "2", are printed as
		// given.
		for (String t : new String[] { "pbx", "", "ms", "proxy", "2" }) {
			assertEquals("succeeded", ok(sa.call("command", "{\"command\":\"ping\",\"param\":\"a b\",\"text\":\"z\",\"target\":\"" + t + "\"}")));
			assertEquals("target=" + (t.isEmpty() ? "pbx" : t) + " command=ping subhead=a b addinfo=z\n", printed());
		}
		// An unknown target is refused with its name, and the t1 admin below may not use the raw
		// command at all.
		assertEquals("target is invalid. target=x", error(sa.call("command", "{\"command\":\"ping\",\"target\":\"x\"}")));
		sa.close();
		Client adm = login("t1", "adm", "pwadm", "");
		assertEquals("You are not authorized to perform this operation.", error(adm.call("command", "{\"command\":\"ping\"}")));
		adm.close();
	}
}
