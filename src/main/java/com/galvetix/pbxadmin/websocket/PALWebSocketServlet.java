/*
 * Accepts WebSocket connections and creates one PALSession for each accepted socket. A connection
 * is refused when PAL is disabled, when the client address fails the configured IP pattern, or
 * when setup throws. Query-string parameters and, if a window name is given, the logged-in user
 * found through the window's session go to the session. The inner inbound class then relays open,
 * close and text events to that session.
 */
package com.galvetix.pbxadmin.websocket;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.PbxUserManager;
import com.galvetix.web.Bean;
import com.galvetix.web.ParamUtil;
import com.galvetix.web.WindowScopeBean;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.apache.catalina.websocket.WsOutbound;

public class PALWebSocketServlet  extends WebSocketServlet {
	private static final long serialVersionUID = 1L;
	
	private static Pattern pClientIP = null;
	private static String strClientIP = "";

	public static String ENCODE_PARAM = "UTF8";

	/**
	 * Compiles the client-IP regex from the setting. It is synchronized because the pattern and
	 * its source string are static and shared by all requests. A compile failure is logged and
	 * clears the pattern, so only loopback clients with an empty regex can still connect.
	 */
	private static synchronized void initClientIP() {
		try {
			if (Setting.PWS_CLIENT_IP_REGEX == strClientIP) {	return;}
			strClientIP = Setting.PWS_CLIENT_IP_REGEX;
			pClientIP = Pattern.compile(strClientIP);
		} catch (Exception e) {
			Dump.out.error(e);
			pClientIP = null;
		}
	}
	
	@Override
	protected StreamInbound createWebSocketInbound(String protocol, HttpServletRequest request) {
		if (!UserManager.isPALEnabled()) { return null;}
		initClientIP();
		String remoteip = request.getRemoteAddr();
		if (strClientIP.length() != 0 ||  !"127.0.0.1".equals(remoteip)) {
			if (pClientIP == null) {
				return null;
			}
			if (false == pClientIP.matcher(remoteip).matches()) {
				return null;
			}
		}

		String qs = request.getQueryString();
		HashMap<String, Object> hash = new HashMap<String, Object>();
		if (qs != null && qs.length() > 0) {
			// Query parameters are decoded as UTF-8 into the same map the session receives.
			ParamUtil.stringToHashParam(qs, hash, ENCODE_PARAM);
		}
		try {			
			UserInfo settingUser = null;
			boolean forSA = false;
			// Without "_wn" there is no window scope to read, so settingUser stays null and forSA
			// stays false.
			if (null != hash.get("_wn")) {
				// check login or not
				WindowScopeBean scopeBean = (WindowScopeBean) Bean.createBean("web.WindowScopeBean", this, request, null);
				scopeBean.setParams(hash);
				// The SA flag wins over tenant lookups. Otherwise the user comes from the tenant's
				// user manager in multi-tenant mode, or from the default one. Any missing piece
				// leaves settingUser null, and the connection still opens.
				forSA = Boolean.TRUE.equals(scopeBean.getSessionValue("^^^^SA"));
				if (forSA) {
					settingUser = PbxUserManager.getSAInfo();
				} else if (UserManager.TNT) {
					String tid = (String) scopeBean.getSessionValue("^^^TENANT");
					if (tid != null && tid.length() > 0) {
						PbxUserManager um =	PbxAdminBase.getUserManager(tid);
						if (um != null) {
							String user = (String) scopeBean.getSessionValue("^^^USERNAME");
							if (user != null) {
								settingUser = um.getUserInfo(user);
							}
						}
					}
				} else {
					PbxUserManager um = PbxAdminBase.umDefault;
					if (um != null) {
						String user = (String) scopeBean.getSessionValue("^^^USERNAME");
						if (user != null) {
							settingUser = um.getUserInfo(user);
						}
					}
				}
			}
			return new PALMessageInbound(remoteip, hash, forSA, settingUser);
		} catch (Exception e) {
			Dump.out.error("", e);
		}
		return null;
	}

	/**
	 * Binds one socket to one PALSession for its whole lifetime. start is given this inbound so
	 * the session can write back through it.
	 */
	private final class PALMessageInbound extends MessageInbound {
		private final PALSession session;
		public PALMessageInbound(String remoteip, Map hash, boolean forSA, UserInfo settingUser) {
			this.session = new PALSession(remoteip, hash, forSA, settingUser);
		}
		
		@Override
		protected void onOpen(WsOutbound outbound) {
			session.start(this);
		}

		@Override
		protected void onClose(int status) {
			session.end();
		}

		@Override
		protected void onBinaryMessage(ByteBuffer arg0) throws IOException {
			// Only text frames are part of the protocol, so a binary frame raises an exception.
			throw new UnsupportedOperationException("Binary message not supported.");
		}

		@Override
		protected void onTextMessage(CharBuffer charBuffer) throws IOException {
			session.incoming(charBuffer.toString());
		}
	}
}
