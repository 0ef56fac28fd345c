/*
 * Checks how connections start. A connect gets a nonce, and the WebSocket upgrade is refused when
 * pal.enabled is false or the client address does not match PWS_CLIENT_IP_REGEX. Product info is
 * read from PbxAdminBase, from the main methods of PALMethods and PALSession run in child JVMs,
 * and over the socket.
 */
package com.galvetix.pbxadmin.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvetix.pbx.Setting;
import com.galvetix.pbxadmin.PbxAdminBase;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class StartTest extends PalTestBase {

	@Test
	public void connectGetsNonce() throws Exception {
		Client c = new Client("tenant=t1&login_user=100");
		assertTrue(c.notification("login_password_required").get("nonce") instanceof String);
		c.close();
	}

	@Test
	public void upgradeRefusedWhenPalDisabledOrAddressNotLetIn() throws Exception {
		String regex = Setting.PWS_CLIENT_IP_REGEX;
		try {
			Setting.props.setProperty("pal.enabled", "false");
			assertRefused();
			Setting.props.setProperty("pal.enabled", "true");
			Setting.PWS_CLIENT_IP_REGEX = "10\\..*";
			assertRefused();
		} finally {
			// Setting.props and PWS_CLIENT_IP_REGEX are shared, so both are restored for later
			// tests.
			Setting.props.setProperty("pal.enabled", "true");
			Setting.PWS_CLIENT_IP_REGEX = regex;
		}
	}

	/**
	 * A refused upgrade makes the future of buildAsync fail, and its get throws
	 * ExecutionException.
	 */
	static void assertRefused() throws Exception {
		try {
			new Client("tenant=t1&login_user=100").close();
			fail("upgrade not refused");
		} catch (ExecutionException e) {
		}
	}

	@Test
	public void productInfoFromMainsAndSocket() throws Exception {
		String info = PbxAdminBase.getProductInfo().toJSONString();
		assertEquals("{\"name\":\"PBX Admin\",\"version\":\"1.0\"}", info);
		assertEquals(info + "\n", run(PALMethods.class));
		// PALSession's main prints a registered line for user daad, then fin.
		assertEquals("{\"registered\":\"true\",\"user\":\"daad\"}\nfin.\n", run(PALSession.class));
		Client c = login("t1", "100", "pw100", "");
		assertEquals(info, ok(c.call("getProductInfo", "{}")).toString());
		c.close();
	}

	/**
	 * Starts a new JVM with this JVM's java binary and classpath, reads its standard output to the
	 * end as UTF-8, then waits for it to exit.
	 */
	static String run(Class main) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName()).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}
}
