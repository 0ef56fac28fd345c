package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvetix.pbx.Setting;

import java.util.concurrent.ExecutionException;

import org.json.simple.JSONObject;
import org.junit.Test;

public class StartTest extends PalTestBase {

	@Test
	public void connectGetsNonce() throws Exception {
		Client c = new Client("tenant=t1&login_user=100");
		assertTrue(c.notification("login_password_required").get("nonce") instanceof String);
		c.close();
	}

	@Test
	public void productInfoOverSocket() throws Exception {
		Client c = login("t1", "100", "pw100", "");
		JSONObject info = (JSONObject) ok(c.call("getProductInfo", "{}"));
		assertEquals("PBX Admin", info.get("name"));
		assertEquals("1.0", info.get("version"));
		c.close();
	}
}
