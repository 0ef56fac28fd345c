/*
 * Handles one WebSocket client of a JSON-RPC 2.0 PBX notification protocol, and keeps class-wide
 * registries that route PBX events to the connections subscribed to them. start() either logs in
 * from the connection parameters or sends a nonce and schedules a disconnect if no login follows;
 * incoming() then dispatches init, login, info and other methods. A successful init authenticates
 * the client, works out which extensions it may read, adds the session to per-tenant subscriber
 * maps for users, parks, queues and lines, and replays the last cached events. PBX text arrives
 * through processOneLineFromPBX, which updates per-tenant last-event caches and queues an event
 * that a background thread fans out to matching sessions. The PALSession class lock guards the
 * registries and caches.
 */
package com.galvetix.pbxadmin.websocket;

import com.galvetix.pbx.Setting;
import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbx.common.VoiceInfoManager;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.PbxUserManager;
import com.galvetix.str.MsgDigest;
import com.galvetix.util.StringUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.util.Util;
import com.galvetix.util.event.EventObj;
import com.galvetix.util.event.SimpleEventThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.catalina.websocket.MessageInbound;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PALSession {

	//error code is from -2000 to -2999
	public static boolean DEBUG = false;
	/**
	 * When true, disconnect() logs any exception raised while closing the socket; otherwise such
	 * exceptions are swallowed silently.
	 */
	public static boolean DEBUG_DISCONNECT = true;

	/**
	 * Delay in milliseconds before DisconnectTimerTask closes a connection that has not set bAuth;
	 * it is scheduled from init() when a nonce is sent.
	 */
	public static int	  DISCONNECT_NO_LOGIN = 10000;	//millisecond

	/**
	 * When true, incoming() accepts the "init" method, and a failed parameter-based login in
	 * login(String,String,String) still returns true, so the socket stays open for a later init or
	 * login attempt.
	 */
	public static boolean INIT_METHOD = true;

	/**
	 * When true, a plain user who names specific users gets extensionRead of ALL, the same as
	 * admins, so no per-user read check is made.
	 */
	public static boolean ALLOW_USER_ACCESS_OTHER_USER = false;
	/**
	 * Checked in init only for USERTYPE_USER sessions that ask for lines; when false the request
	 * fails with CANNOT_ACCESS_LINE.
	 */
	public static boolean ALLOW_USER_ACCESS_LINE = true;
	/**
	 * Checked in init only for USERTYPE_USER sessions that ask for parks; when false the request
	 * fails with CANNOT_ACCESS_PARK.
	 */
	public static boolean ALLOW_USER_ACCESS_PARK = true;
	/**
	 * Checked in init only for USERTYPE_USER sessions that ask for queues; when false the request
	 * fails with CANNOT_ACCESS_QUEUE.
	 */
	public static boolean ALLOW_USER_ACCESS_QUEUE = true;

	private static final long serialVersionUID = 6546546546546541L;
	/**
	 * Incremented under the class lock in the constructor, so each session gets a distinct
	 * connectionId, which hashCode() returns and send() logs.
	 */
	private static long connectionCounter = 0;

	//message inbound object
	private MessageInbound messageInbound;

	/**
	 * Sessions whose start() succeeded; end() removes them, and sendStatusEvent(null) snapshots
	 * this set to broadcast server status to the active ones.
	 */
	private static final HashSet<PALSession> palSessions = new HashSet<PALSession>();

	/**
	 * Subscriber registries come in pairs per kind: the plain map is tenant -> List of sessions
	 * that asked for all ("*"), and the Hm map is tenant -> (name -> List of sessions) for
	 * sessions that named specific entries. init adds to one of the pair and end() removes from
	 * the same one, chosen by whether the field is the ALL sentinel.
	 */
	private static final HashMap hmTenantUserSession = new HashMap();
	private static final HashMap hmTenantHmUserSession = new HashMap();
	private static final HashMap hmTenantParkSession = new HashMap();
	private static final HashMap hmTenantQueueSession = new HashMap();
	private static final HashMap hmTenantHmParkSession = new HashMap();
	private static final HashMap hmTenantHmQueueSession = new HashMap();
	private static final HashMap hmTenantLineSession = new HashMap();
	private static final HashMap hmTenantHmLineSession = new HashMap();

	/**
	 * Last-event caches fed by processOneLineFromPBX and read by the refresh methods to replay
	 * current state to a new subscriber. The user cache is tenant -> user -> List of talker
	 * events, one per talker id; the park, queue and line caches are tenant -> key -> the single
	 * latest event for that key.
	 */
	private static final HashMap hmTenantHmUserLastEvent = new HashMap();
	private static final HashMap hmTenantHmParkLastEvent = new HashMap();
	private static final HashMap hmTenantHmQueueLastEvent = new HashMap();
	private static final HashMap hmTenantHmLineLastEvent = new HashMap();

	/**
	 * Call-recording cache: tenant -> user -> either one PbxEventInfo or a PbxEventInfo[] whose
	 * null slots are free for reuse; the REC_ON and REC_OFF branches of processOneLineFromPBX keep
	 * these two shapes.
	 */
	private static final HashMap hmTenantHmRecLastEvent = new HashMap();

	/**
	 * Created together, once, by initStatic. net carries PBX, stored-status, registration and
	 * server-status events; vnet carries only voicemail events, so voicemail lookups are kept
	 * apart from status traffic.
	 */
	private static NotifyEventThread net = null;
	private static VmNotifyEventThread vnet = null;

	/**
	 * ALL and EMPTY are sentinels compared by reference (==), not by content: init assigns them to
	 * the subscription fields, and end(), the refresh methods and canReadExtension test identity
	 * against them.
	 */
	public static final String[] ALL = new String[] { "*" };
	public static final String[] EMPTY = new String[0];

	/**
	 * Codes sent in the "code" field of JSON-RPC error replies through resError, kept within the
	 * -2000 to -2999 range.
	 */
	public static final short UNKNOWN_ERROR = -2000;
	public static final short ALREADY_INITIALIZED = -2001;
	public static final short TENANT_REQUIRED = -2010;
	public static final short LOGIN_USER_REQUIRED = -2011;
	public static final short LOGIN_PASSWORD_REQUIRED = -2012;
	public static final short TENANT_NOT_FOUND = -2021;
	public static final short LOGIN_FAILED = -2022;
	public static final short TENANT_NOT_PERMITTED = -2023;
	public static final short NOT_PERMITTED = -2024;

	/**
	 * Thrown from init when a requested subscription is refused; these four are not final, unlike
	 * the codes above.
	 */
	public static short CANNOT_ACCESS_USER = -2030;
	public static short CANNOT_ACCESS_PARK = -2040;
	public static short CANNOT_ACCESS_LINE = -2050;
	public static short CANNOT_ACCESS_QUEUE = -2060;

	/**
	 * Client address used only in debug output.
	 */
	private final String remoteIP;
	private final long connectionId;
	/**
	 * closed is set once by end(); send() drops messages once it is true. bAuth becomes true only
	 * after an init call returns normally, and DisconnectTimerTask reads it.
	 */
	public boolean closed = false;
	public boolean bAuth = false;
	/**
	 * Set by init() and sent to the client in login_password_required; init later mixes it into
	 * the digest that a hashed login password must match.
	 */
	public String nonce = null;
	public String tenant = null;
	public String login_user = null;
	public UserInfo userInfo = null;
	/**
	 * True when the constructor received a UserInfo; init then skips every credential and tenant
	 * check and takes login_user from that UserInfo.
	 */
	private final boolean presetUser;

	/**
	 * Starts as USERTYPE_USER; the constructor or init may raise it to ADMIN or SA, and reinit()
	 * resets it.
	 */
	public short usertype = USERTYPE_USER;
	public static final short USERTYPE_USER = 0;
	public static final short USERTYPE_ADMIN = 1;
	public static final short USERTYPE_SA = 2;

	/**
	 * user holds the subscribed users: null before init, EMPTY if none were asked for, ALL for a
	 * lone "*", otherwise the names given. extensionRead holds the patterns a plain user may read
	 * and is consulted by canReadExtension and canWriteExtension.
	 */
	public String[] user = null;
	public String[] extensionRead = null;
	/**
	 * Set from init arguments with "true".equalsIgnoreCase, so anything other than a
	 * case-insensitive "true" (including null) gives false. They decide which event kinds reach
	 * this session.
	 */
	public boolean status;
	public boolean voicemail;
	public boolean registered;
	public boolean callrecording;
	public boolean hasCallControl = false;
	public String[] line;
	public String[] park;
	public String[] queue;

	/**
	 * Private copy of the connection parameters; values may be a String or a String[], which
	 * toStringParam and toStringArrayParam both accept.
	 */
	protected final Map mapParams;

	//From PBX
	public static final int EVENT_FROM_PBX = 10;
	/**
	 * Event type codes carried by EventObj and dispatched by processEvent.
	 */
	public static final int EVENT_FROM_STORED = 11;
	public static final int EVENT_REG = 12;
	public static final int EVENT_UNREG = 13;
	public static final int EVENT_REG_STORED = 14;
	public static final int EVENT_VM = 15;
	public static final int EVENT_VM_STORED = 16;
	public static final int EVENT_SERVERSTATUS = 17;

	/**
	 * notify_serverstatus messages built once under the class lock by getPbxActiveEvent and
	 * getPbxInactiveEvent, then reused.
	 */
	private static String jsonPbxActive = null;
	private static String jsonPbxInactive = null;

	/**
	 * With a UserInfo the session starts pre-authenticated: sa makes it a system admin with call
	 * control and an empty tenant; otherwise the admin flag picks ADMIN or USER and the tenant
	 * comes from the user's manager. Without one, every field stays at its default until init.
	 */
	public PALSession(String remoteIP, Map mapParams, boolean sa,
			UserInfo userInfo) {
		// initStatic runs under the same lock as the counter, so both event threads exist before
		// this session can post anything.
		synchronized (PALSession.class) {
			initStatic();
			connectionId = ++connectionCounter;
		}
		this.remoteIP = remoteIP;

		// userInfo is assigned only here for the pre-authenticated case; in the password case init
		// assigns it after the user lookup.
		if (userInfo != null) {
			if (sa) {
				usertype = PALSession.USERTYPE_SA;
				hasCallControl = true;
				tenant = "";
			} else {
				usertype = (userInfo.getAdmin() ? PALSession.USERTYPE_ADMIN
						: PALSession.USERTYPE_USER);
				tenant = userInfo.um.tenant;
			}
			this.userInfo = userInfo;
		}
		// putAll copies the caller's entries into a new HashMap, so later changes to the caller's
		// map do not reach this session.
		this.presetUser = (userInfo != null);
		this.mapParams = new HashMap();
		this.mapParams.putAll(mapParams);
	}

	/**
	 * Closes the socket with WebSocket status 403 and an empty payload. It needs start() to have
	 * set messageInbound, and it does not mark the session closed itself.
	 */
	public void disconnect() {
		try {
			messageInbound.getWsOutbound().close(403,
					ByteBuffer.wrap(new byte[0]));

		} catch (Exception e) {
			if (PALSession.DEBUG_DISCONNECT) {
				Dump.out.debug("", e);
			}
		}
	}

	/**
	 * Starts both event threads the first time it runs; net is checked inside the lock, so
	 * concurrent constructors start them just once.
	 */
	public static void initStatic() {
		synchronized (PALSession.class) {
			if (net == null) {
				net = new NotifyEventThread();
				net.start();
				vnet = new VmNotifyEventThread();
				vnet.start();
			}
		}
	}

	/**
	 * Clears only the talker-status cache; the park, queue, line and recording caches and all
	 * subscriber registries are left as they are.
	 */
	public static void releaseStatic() {
		synchronized (PALSession.class) {
			hmTenantHmUserLastEvent.clear();
		}
	}

	/**
	 * Called by init just before it throws an access error. Clearing login_user lets a later init
	 * pass the ALREADY_INITIALIZED check; extensionRead, userInfo and hasCallControl are left
	 * unchanged.
	 */
	protected void reinit() {
		tenant = null;
		login_user = null;
		usertype = USERTYPE_USER;
		user = null;
		status = false;
		voicemail = false;
		registered = false;
		callrecording = false;
		line = null;
		park = null;
		queue = null;
	}

	/**
	 * Reports tenant, login user and subscribed users; StringUtil.join receives user as is, so it
	 * may be null before init.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append("[PALSession{");
		buf.append("tenant=");
		buf.append(tenant);
		buf.append(";login_user=");
		buf.append(login_user);
		buf.append(";user=[");
		buf.append(StringUtil.join(user, ","));
		buf.append("];");
		return buf.toString();
	}

	/**
	 * Narrows connectionId to int; equals is inherited, so membership in palSessions and in the
	 * registry lists is still by identity.
	 */
	@Override
	public int hashCode() {
		return (int) connectionId;
	}

	/**
	 * messageInbound must be stored before init() runs, because init() sends the nonce
	 * notification or a login reply through it. When init() returns false the socket is closed
	 * with 403 and the session never joins palSessions.
	 */
	public void start(MessageInbound messageInbound) {
		this.messageInbound = messageInbound;
		if (false == init()) {
			try {
				messageInbound.getWsOutbound().close(403, null);
			} catch (Exception e) {
				Dump.out.error("PALSession.start()", e);
			}
			return;
		}
		synchronized (PALSession.class) {
			// Added only after init() succeeds; a direct parameter login inside init() may already
			// have put the session into subscriber registries before this point.
			palSessions.add(this);
		}
	}

	/**
	 * Runs at most once per session because of the closed flag, and takes the class lock because
	 * the registries are shared with the event threads. Each subscription kind is removed from the
	 * registry chosen by its mode: the tenant-wide list for ALL, per-name lists otherwise, and
	 * nothing for null or EMPTY.
	 */
	public void end() {
		synchronized (PALSession.class) {
			if (closed) {
				return;
			}
			closed = true;
			palSessions.remove(this);
			if (DEBUG) {
				Dump.out.debug("PALSession end. remoteIP=" + remoteIP);
			}
			// Name lists emptied by the removal are dropped from their maps, but the per-tenant
			// inner map stays even when it becomes empty.
			if (user != null) {
				if (user == ALL) {
					List list = (List) hmTenantUserSession.get(tenant);
					if (list != null) {
						list.remove(this);
						if (list.size() == 0) {
							hmTenantUserSession.remove(tenant);
						}
					}
				} else if (user != EMPTY) {
					HashMap hmUserSessions = (HashMap) hmTenantHmUserSession.get(tenant);
					if (hmUserSessions != null) {
						for (int i = 0; i < user.length; i++) {
							List list = (List) hmUserSessions.get(user[i]);
							if (list != null) {
								list.remove(this);
								if (list.size() == 0) {
									hmUserSessions.remove(user[i]);
								}
							}
						}
					}
				}
			}
			if (park != null) {
				if (park == ALL) {
					List list = (List) hmTenantParkSession.get(tenant);
					if (list != null) {
						list.remove(this);
						if (list.size() == 0) {
							hmTenantParkSession.remove(tenant);
						}
					}
				} else if (park != EMPTY) {
					HashMap hmParkSessions = (HashMap) hmTenantHmParkSession.get(tenant);
					if (hmParkSessions != null) {
						for (int i = 0; i < park.length; i++) {
							List list = (List) hmParkSessions.get(park[i]);
							if (list != null) {
								list.remove(this);
								if (list.size() == 0) {
									hmParkSessions.remove(park[i]);
								}
							}
						}
					}
				}
			}
			if (queue != null) {
				if (queue == ALL) {
					List list = (List) hmTenantQueueSession.get(tenant);
					if (list != null) {
						list.remove(this);
						if (list.size() == 0) {
							hmTenantQueueSession.remove(tenant);
						}
					}
				} else if (queue != EMPTY) {
					HashMap hmQueueSessions = (HashMap) hmTenantHmQueueSession.get(tenant);
					if (hmQueueSessions != null) {
						for (int i = 0; i < queue.length; i++) {
							List list = (List) hmQueueSessions.get(queue[i]);
							if (list != null) {
								list.remove(this);
								if (list.size() == 0) {
									hmQueueSessions.remove(queue[i]);
								}
							}
						}
					}
				}
			}
			if (line != null) {
				if (line == ALL) {
					List list = (List) hmTenantLineSession.get(tenant);
					if (list != null) {
						list.remove(this);
						if (list.size() == 0) {
							hmTenantLineSession.remove(tenant);
						}
					}
				} else if (line != EMPTY) {
					HashMap hmLineSessions = (HashMap) hmTenantHmLineSession.get(tenant);
					if (hmLineSessions != null) {
						for (int i = 0; i < line.length; i++) {
							List list = (List) hmLineSessions.get(line[i]);
							if (list != null) {
								list.remove(this);
								if (list.size() == 0) {
									hmLineSessions.remove(line[i]);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses one JSON-RPC request: {"id":5,"method":"login","params":{...}} gives id "5". The id
	 * goes through String.valueOf, so a missing id becomes the text "null"; if parsing fails or
	 * the text is not an object, an exception is raised before id is set, and the reply is sent
	 * with id null.
	 */
	protected void incoming(String message) throws IOException {
		if (DEBUG) {
			Dump.out.debug("PAL WebSocket incoming");
			Dump.out.debug(message);
		}
		String id = null;
		try {
			JSONObject jsonData = (JSONObject) JSONValue.parse(message);
			id = String.valueOf(jsonData.get("id"));
			String method = (String) jsonData.get("method");
			JSONObject params = (JSONObject) jsonData.get("params");
			// "init" is honoured only when INIT_METHOD is true; otherwise it falls through to the
			// logged-in check and PALMethods like any other method name.
			if (PALSession.INIT_METHOD) {
				if ("init".equals(method)) {
					init(params, id);
					return;
				}
			}
			// login and info are handled here; every other method needs a completed login and is
			// passed to PALMethods.method with this session.
			if ("login".equals(method)) {
				login(params, id);
				return;
			} else if ("info".equals(method)) {
				if (login_user == null) {
					resError(NOT_PERMITTED, "Not Logged In", id);
					return;
				}
				info(params, id);
			} else {
				if (login_user == null) {
					resError(NOT_PERMITTED, "Not Logged In", id);
					return;
				}
				PALMethods.method(this, method, params, id);
			}
		} catch (Exception e) {
			// getMessage() may be null, in which case resError sends "Unknown Error."; the raw
			// message is logged only when id was never set.
			resError(UNKNOWN_ERROR, e.getMessage(), id);
			if (null == id) {
				Dump.out.error("JSON Parse Error:" + message, e);
			} else {
				Dump.out.error("", e);
			}
		}
	}

	/**
	 * Turns a JSON value into a trimmed String array: ["101", 102] gives {"101","102"}, " 200 "
	 * gives {"200"}, null gives null. A JSON null inside an array becomes the text "null".
	 */
	public static String[] toStringArray(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof JSONArray) {
			JSONArray values = (JSONArray) obj;
			String[] newvalues = new String[values.size()];
			for (int i = 0; i < values.size(); i++) {
				newvalues[i] = String.valueOf(values.get(i)).trim();
			}
			return newvalues;
		} else {
			return new String[] { String.valueOf(obj).trim() };
		}
	}

	/**
	 * Nested Object[] elements become nested JSONArrays by recursion; every other element is added
	 * unchanged.
	 */
	public static JSONArray toJSONArray(Object[] args) {
		JSONArray jarr = new JSONArray();
		for (int i = 0; i < args.length; i++) {
			jarr.add(args[i] instanceof Object[] ? toJSONArray((Object[]) args[i]) : args[i]);
		}
		return jarr;
	}

	/**
	 * True once login_user is set and end() has not run; sendStatusEvent broadcasts only to such
	 * sessions.
	 */
	public boolean isActive() {
		return ((login_user != null) && (!closed));
	}

	/**
	 * Handles the "init" method: every credential and subscription comes from the request params,
	 * not from the connection parameters. The flags go through String.valueOf, so an absent flag
	 * becomes "null" and later counts as false. bAuth is set only when init returns without
	 * throwing.
	 */
	protected void init(JSONObject jsonData, String id) {
		String tenant = (String) jsonData.get("tenant");
		String login_user = (String) jsonData.get("login_user");
		String login_password = (String) jsonData.get("login_password");
		String[] user = toStringArray(jsonData.get("user"));
		String[] park = toStringArray(jsonData.get("park"));
		String[] queue = toStringArray(jsonData.get("queue"));
		String[] line = toStringArray(jsonData.get("line"));
		String status = String.valueOf(jsonData.get("status"));
		String registered = String.valueOf(jsonData.get("registered"));
		String voicemail = String.valueOf(jsonData.get("voicemail"));
		String callrecording = String.valueOf(jsonData.get("callrecording"));
		try {
			init(id, tenant, login_user, login_password, null, user, park,
					queue, line, status, registered, voicemail, callrecording);
			bAuth = true;
		} catch (PALWebSocketException e) {
			resError(e.code, e.getMessage(), id);
		}
	}

	/**
	 * Reads one connection parameter: an empty String or empty String[] gives null, a String[]
	 * gives its first element. Any other value type fails the cast with ClassCastException.
	 */
	public static String toStringParam(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			if (((String) obj).length() == 0) {
				return null;
			}
			return (String) obj;
		} else {
			String[] strs = (String[]) obj;
			if (strs.length == 0) {
				return null;
			}
			return strs[0];
		}
	}

	/**
	 * Same as toStringParam but keeps every array element; a non-empty String becomes a
	 * one-element array.
	 */
	public static String[] toStringArrayParam(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			if (((String) obj).length() == 0) {
				return null;
			}
			return new String[] { (String) obj };
		} else {
			String[] strs = (String[]) obj;
			if (strs.length == 0) {
				return null;
			}
			return strs;
		}
	}

	/**
	 * Runs once from start(). With PWS_AUTH_TYPE 0 and a login_password parameter, it logs in at
	 * once with a plain comparison (algorithm null). Otherwise it sends a nonce and arms the
	 * disconnect timer, always returning true; false comes only from the direct login path when
	 * INIT_METHOD is false.
	 */
	protected boolean init() {
		if (Setting.PWS_AUTH_TYPE == 0) {
			String login_password = toStringParam(mapParams.get("login_password"));
			if (login_password != null) {
				return login(null, login_password, null);
			}
		}
		// A fresh nonce from Util.getId is made for every connection and is what a digest login
		// must include.
		nonce = String.valueOf(Util.getId());
		JSONObject param = new JSONObject();
		param.put("nonce", nonce);
		send(getNotifySB("login_password_required", param).toString());

		// The timer task checks bAuth when it fires, so a session that completed init by then
		// keeps its connection.
		PbxAdminBase.timer.schedule(new DisconnectTimerTask(),
									  DISCONNECT_NO_LOGIN);
		return true;
	}

	/**
	 * Handles the "login" method: a missing login_password sends an error and closes the socket at
	 * once. algorithm defaults to "MD5", so this path always compares digests, never plain
	 * passwords.
	 */
	protected void login(JSONObject jsonData, String id) {
		String login_password = (String) jsonData.get("login_password");
		if (login_password == null) {
			resError(LOGIN_PASSWORD_REQUIRED, "login_password is required.", id);
			disconnect();
			return;
		}
		String algorithm = (String) jsonData.get("algorithm");
		if ((algorithm == null) || (algorithm.length() == 0)) {
			algorithm = "MD5";
		}

		// The socket is closed only when login returns false, which happens only when INIT_METHOD
		// is false; with INIT_METHOD true the client keeps the connection after a failure.
		if (false == login(id, login_password, algorithm)) {
			disconnect();
		}
	}
	/**
	 * Takes tenant, user and subscription fields from the connection parameters and only the
	 * password and algorithm from the caller. On failure it sends the error reply and returns
	 * false only when INIT_METHOD is false.
	 */
	protected boolean login(String id, String login_password, String algorithm) {
		String tenant = toStringParam(mapParams.get("tenant"));
		String login_user = toStringParam(mapParams.get("login_user"));
		String[] user = toStringArrayParam(mapParams.get("user"));
		String[] park = toStringArrayParam(mapParams.get("park"));
		String[] queue = toStringArrayParam(mapParams.get("queue"));
		String[] line = toStringArrayParam(mapParams.get("line"));
		String status = toStringParam(mapParams.get("status"));
		String registered = toStringParam(mapParams.get("registered"));
		String voicemail = toStringParam(mapParams.get("voicemail"));
		String callrecording = toStringParam(mapParams.get("callrecording"));

		try {
			init(id, tenant, login_user, login_password, algorithm, user, park,
					queue, line, status, registered, voicemail, callrecording);
			bAuth = true;
			return true;
		} catch (PALWebSocketException e) {
			resError(e.code, e.getMessage(), id);
			if (!INIT_METHOD) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Core authentication and subscription step. login_user may be set only once. When userInfo
	 * was supplied by the constructor, password checks are skipped. Otherwise login_user is
	 * required, and the tenant must exist and be active in multi-tenant mode. Permission
	 * failures call reinit() and then throw.
	 */
	protected void init(String id, String tenant, String login_user,
			String loginPassword, String algorithm, String[] user,
			String[] park, String[] queue, String[] line, String status,
			String registered, String voicemail, String callrecording)
			throws PALWebSocketException {
		// Logs the arguments as received, before trimming or tenant defaults are applied.
		if (DEBUG) {
			Dump.out.debug("PALSession initialized 1. remoteIP=" + remoteIP
					+ ";tenant=" + tenant + ";login_user=" + login_user
					+ ";status=" + status + ";registered=" + registered
					+ ";voicemail=" + voicemail + ";callrecording="
					+ callrecording);
		}

		// A session can log in only once; this check runs before the preset-user branch, so it
		// applies to pre-authenticated sessions too.
		if (this.login_user != null) {
			throw new PALWebSocketException(ALREADY_INITIALIZED,
					"This connection has been already initialized.");
		}
		// userInfo is set in calling constructor if login via tenant login
		if (!this.presetUser) {
			// A null or all-blank login_user is refused with the same code; the name is trimmed
			// before any lookup.
			if (login_user == null) {
				throw new PALWebSocketException(LOGIN_USER_REQUIRED,
						"login_user is required.");
			}
			login_user = login_user.trim();
			if (login_user.length() == 0) {
				throw new PALWebSocketException(LOGIN_USER_REQUIRED,
						"login_user is required.");
			}
			// A missing tenant becomes the empty string, which together with the SA name selects
			// the system-admin path.
			if (tenant == null) {
				tenant = "";
			}
			tenant = tenant.trim();
			// System admin is recognised only by an empty tenant and a login_user equal to
			// UserManager.SA.
			if ((tenant.length() == 0) && UserManager.SA.equals(login_user)) {
				this.usertype = USERTYPE_SA;
			}
			// um is null for an unknown tenant; the multi-tenant check below or the
			// TENANT_NOT_FOUND check handles that case.
			PbxUserManager um = PbxAdminBase.getUserManager(tenant);
			// In multi-tenant mode only SA may omit the tenant, and a named tenant must exist and
			// report isCoActive. In single-tenant mode any supplied tenant is replaced by
			// SINGLE_TENANT, but um was already looked up with the supplied name.
			if (UserManager.TNT) {
				if (tenant.length() == 0) {
					if (this.usertype != USERTYPE_SA) {
						throw new PALWebSocketException(TENANT_REQUIRED,
								"tenant is required.");
					}
				} else {
					if ((um == null) || (!um.isCoActive())) {
						throw new PALWebSocketException(TENANT_NOT_PERMITTED,
								"tenant is not permitted.");
					}
				}
			} else {
				tenant = UserManager.SINGLE_TENANT;
			}
			// The password is checked for null only after the tenant checks, so a request missing
			// both gets the tenant error first.
			if (loginPassword == null) {
				throw new PALWebSocketException(LOGIN_PASSWORD_REQUIRED,
						"login_password is required.");
			}
			loginPassword = loginPassword.trim();
			// SA logins skip this check because their user record comes from
			// UserManager.getSAInfo, not from a tenant manager.
			if ((um == null) && (this.usertype != USERTYPE_SA)) {
				throw new PALWebSocketException(TENANT_NOT_FOUND,
						"Tenant not found.");
			}

			UserInfo userInfo = null;
			// A missing user gives the same LOGIN_FAILED as a wrong password.
			if (this.usertype == USERTYPE_SA) {
				try {
					userInfo = UserManager.getSAInfo();
				} catch (IOException e) {
					throw new PALWebSocketException(UNKNOWN_ERROR,
							"Could not read SA info.");
				}
			} else {
				userInfo = um.getUserInfo(login_user);
				if (userInfo == null) {
					throw new PALWebSocketException(LOGIN_FAILED,
							"Login failed.");
				}
			}
			this.userInfo = userInfo;

			// With an algorithm H, the client must send H(login_user + ":" + nonce + ":" +
			// H(stored password)); for user "101" that is H("101:" + nonce + ":" + H(password)).
			// The mismatch throw is caught by the catch below and rethrown with the same code, as
			// is any failure inside calcDigest.
			if (algorithm != null) {
				// digest of "user:nonce:digest(password)"
				try {
					String correctPassword = userInfo.getLoginPassword();
					String correctdigest_login_password = MsgDigest.calcDigest(
							algorithm, login_user + ":" + nonce + ":"
									+ MsgDigest.calcDigest(algorithm, correctPassword));
					if (!loginPassword.equals(correctdigest_login_password)) {
						throw new PALWebSocketException(LOGIN_FAILED,
								"Login failed.");
					}
				} catch (Exception e) {
					throw new PALWebSocketException(LOGIN_FAILED,
							"Login failed.");
				}
			} else {
				// Without an algorithm the trimmed password is compared to the stored one as plain
				// text; only the direct parameter login in init() takes this path.
				String correctPassword = userInfo.getLoginPassword();
				if (!loginPassword.equals(correctPassword)) {
					throw new PALWebSocketException(LOGIN_FAILED,
							"Login failed.");
				}
			}

			// tenant and login_user are stored only after every check passes, so a failed attempt
			// leaves login_user null and allows a retry.
			this.tenant = tenant;
			this.login_user = login_user;
		} else {
			// Pre-authenticated sessions take their name from the UserInfo; tenant was already set
			// by the constructor.
			this.login_user = userInfo.getUserName();
		}
		// Call control is granted to SA and admins without condition; a plain user gets it only if
		// the property pal.control.call parses as true, defaulting to false.
		if (this.usertype == USERTYPE_SA) {
			this.hasCallControl = true;
		} else if (this.userInfo.getAdmin()) {
			this.usertype = USERTYPE_ADMIN;
			this.hasCallControl = true;
		} else {
			this.usertype = USERTYPE_USER;
			String value = userInfo.getProperty("pal.control.call");
			this.hasCallControl = StringUtil.toBoolean(value, false);
		}

		// A multi-tenant SA session only receives the OK reply: it registers no subscriptions,
		// keeps every flag false, and gets no replay or server-status event.
		if (this.usertype == USERTYPE_SA && UserManager.TNT) {

			if (id != null) {
				response("OK", id);
			}
			return;
		}
		// The class lock is needed because the event threads read these registries. The closed
		// check stops a session that end() has already handled from being added back to them.
		synchronized (PALSession.class) {
			if (closed) {
				return;
			}
			// No users requested: the session subscribes to no users, but extensionRead is still
			// built from pal.read.extension. Empty gives just login_user; "*" alone or as any item
			// gives ALL; "200, 2*" gives ["200","2*",login_user], with login_user added only if
			// missing.
			if ((user == null) || (user.length == 0)) {
				this.user = EMPTY;
				this.extensionRead = EMPTY;

				String value = userInfo.getProperty("pal.read.extension", "").trim();
				if (value.length() == 0) {
					this.extensionRead = new String[] {this.login_user};
				} else if ((value.length() == 1) && (value.charAt(0) == '*')) {
					this.extensionRead = PALSession.ALL;
				} else {
					ArrayList alist;
					this.extensionRead = null;
					alist = new ArrayList();
					StringUtil.separate(alist, value, ',');
					for (int i = 0; i < alist.size(); i++) {
						value = ((String) alist.get(i)).trim();
						if ((value.length() == 1) && (value.charAt(0) == '*')) {
							this.extensionRead = PALSession.ALL;
							break;
						}
						alist.set(i, value);
					}
					if (extensionRead == null) {
						if (!alist.contains(this.login_user)) {
							alist.add(this.login_user);
						}
						this.extensionRead = new String[alist.size()];
						alist.toArray(extensionRead);
					}
				}
			} else {
				// Admins, SA and, if ALLOW_USER_ACCESS_OTHER_USER is set, plain users may read
				// everything; otherwise pal.read.extension limits which users may be named.
				if (ALLOW_USER_ACCESS_OTHER_USER || (this.usertype != USERTYPE_USER)) {
					this.extensionRead = PALSession.ALL;
				} else {
					String value = userInfo.getProperty("pal.read.extension", "").trim();
					if (value.length() == 0) {
						// && binds tighter than ||, so this refuses more than one user, or one
						// non-empty user other than login_user. For login "101": ["101"] and [""]
						// pass, ["102"] and ["101","102"] fail.
						if ((user.length > 1)
								|| (user[0].length() > 0)
								&& (!user[0].equals(this.login_user))) {
							reinit();
							throw new PALWebSocketException(
									CANNOT_ACCESS_USER, "Cannot access other users.");
						}
						this.extensionRead = new String[] { this.login_user };
					} else if ((value.length() == 1) && (value.charAt(0) == '*')) {
						this.extensionRead = PALSession.ALL;
					} else {
						ArrayList alist;
						this.extensionRead = null;
						alist = new ArrayList();
						StringUtil.separate(alist, value, ',');
						for (int i = 0; i < alist.size(); i++) {
							value = ((String) alist.get(i)).trim();
							if ((value.length() == 1) && (value.charAt(0) == '*')) {
								this.extensionRead = PALSession.ALL;
								break;
							}
							alist.set(i, value);
						}
						if (extensionRead == null) {
							if (!alist.contains(this.login_user)) {
								alist.add(this.login_user);
							}
							this.extensionRead = new String[alist.size()];
							alist.toArray(extensionRead);
						}
						// Every requested name must pass canReadExtension against the list just
						// built; a literal "*" fails it unless extensionRead is ALL.
						for (int i = 0; i < user.length; i++) {
							if (!canReadExtension(user[i])) {
								reinit();
								throw new PALWebSocketException(
										CANNOT_ACCESS_USER, "Cannot access the user '"
												+ user[i] + "'.");
							}
						}
					}
				}
				// Only a single "*" becomes the ALL subscription in the tenant-wide list; "*"
				// mixed with other names is stored as a literal key in the per-user map.
				if ((user.length == 1) && (user[0].equals("*"))) {
					this.user = PALSession.ALL;
					List list = (List) hmTenantUserSession.get(this.tenant);
					if (list == null) {
						list = new ArrayList();
						hmTenantUserSession.put(this.tenant, list);
					}
					list.add(this);
				} else {
					this.user = user;
					HashMap hmUserSessions = (HashMap) hmTenantHmUserSession
							.get(this.tenant);
					if (hmUserSessions == null) {
						hmUserSessions = new HashMap();
						hmTenantHmUserSession.put(this.tenant, hmUserSessions);
					}
					for (int i = 0; i < this.user.length; i++) {
						String strUser = this.user[i];
						List sessions = (List) hmUserSessions.get(strUser);
						if (sessions == null) {
							sessions = new ArrayList();
							hmUserSessions.put(strUser, sessions);
						}
						sessions.add(this);
					}
				}
			}
			// Parks follow the same pattern as users, but with no per-name read check, only the
			// ALLOW_USER_ACCESS_PARK gate for plain users.
			if ((park == null) || (park.length == 0)) {
				this.park = EMPTY;
			} else {
				// reinit runs before the throw, yet sessions already added to the user registry
				// above stay there.
				if (!ALLOW_USER_ACCESS_PARK && (this.usertype == USERTYPE_USER)) {
					reinit();
					throw new PALWebSocketException(
							CANNOT_ACCESS_PARK, "Non admin user cannot access park.");
				}
				if ((park.length == 1) && (park[0].equals("*"))) {
					this.park = PALSession.ALL;
					List list = (List) hmTenantParkSession.get(this.tenant);
					if (list == null) {
						list = new ArrayList();
						hmTenantParkSession.put(this.tenant, list);
					}
					list.add(this);
				} else {
					this.park = park;
					HashMap hmParkSessions = (HashMap) hmTenantHmParkSession
							.get(this.tenant);
					if (hmParkSessions == null) {
						hmParkSessions = new HashMap();
						hmTenantHmParkSession.put(this.tenant, hmParkSessions);
					}
					for (int i = 0; i < this.park.length; i++) {
						String strPark = this.park[i];
						List sessions = (List) hmParkSessions.get(strPark);
						if (sessions == null) {
							sessions = new ArrayList();
							hmParkSessions.put(strPark, sessions);
						}
						sessions.add(this);
					}
				}
			}

			// Queues follow the park pattern, gated for plain users by ALLOW_USER_ACCESS_QUEUE.
			if ((queue == null) || (queue.length == 0)) {
				this.queue = EMPTY;
			} else {
				if (!ALLOW_USER_ACCESS_QUEUE && (this.usertype == USERTYPE_USER)) {
					reinit();
					throw new PALWebSocketException(
							CANNOT_ACCESS_QUEUE, "Non admin user cannot access queue.");
				}
				if ((queue.length == 1) && (queue[0].equals("*"))) {
					this.queue = PALSession.ALL;
					List list = (List) hmTenantQueueSession.get(this.tenant);
					if (list == null) {
						list = new ArrayList();
						hmTenantQueueSession.put(this.tenant, list);
					}
					list.add(this);
				} else {
					this.queue = queue;
					HashMap hmQueueSessions = (HashMap) hmTenantHmQueueSession
							.get(this.tenant);
					if (hmQueueSessions == null) {
						hmQueueSessions = new HashMap();
						hmTenantHmQueueSession.put(this.tenant, hmQueueSessions);
					}
					for (int i = 0; i < this.queue.length; i++) {
						String strQueue = this.queue[i];
						List sessions = (List) hmQueueSessions.get(strQueue);
						if (sessions == null) {
							sessions = new ArrayList();
							hmQueueSessions.put(strQueue, sessions);
						}
						sessions.add(this);
					}
				}
			}
			// Lines follow the park pattern, gated for plain users by ALLOW_USER_ACCESS_LINE.
			if ((line == null) || (line.length == 0)) {
				this.line = EMPTY;
			} else {
				if (!ALLOW_USER_ACCESS_LINE && (this.usertype == USERTYPE_USER)) {
					reinit();
					throw new PALWebSocketException(
							CANNOT_ACCESS_LINE, "Non admin user cannot access line.");
				}
				if ((line.length == 1) && (line[0].equals("*"))) {
					this.line = PALSession.ALL;
					List list = (List) hmTenantLineSession.get(this.tenant);
					if (list == null) {
						list = new ArrayList();
						hmTenantLineSession.put(this.tenant, list);
					}
					list.add(this);
				} else {
					this.line = line;
					HashMap hmLineSessions = (HashMap) hmTenantHmLineSession
							.get(this.tenant);
					if (hmLineSessions == null) {
						hmLineSessions = new HashMap();
						hmTenantHmLineSession.put(this.tenant, hmLineSessions);
					}
					for (int i = 0; i < this.line.length; i++) {
						String strLine = this.line[i];
						List sessions = (List) hmLineSessions.get(strLine);
						if (sessions == null) {
							sessions = new ArrayList();
							hmLineSessions.put(strLine, sessions);
						}
						sessions.add(this);
					}
				}
			}
		}


		// The OK reply goes out before the flags below are set; init() calls this with id null, so
		// the direct parameter login sends no reply.
		if (id != null) {
			response("OK", id);
		}
		// The flags are set after the session has entered the registries, so events fanned out in
		// between are filtered while the flags are still false.
		this.status = "true".equalsIgnoreCase(status);
		this.registered = "true".equalsIgnoreCase(registered);
		this.voicemail = "true".equalsIgnoreCase(voicemail);
		this.callrecording = "true".equalsIgnoreCase(callrecording);
		if (DEBUG) {
			Dump.out.debug("PALSession initialized 2. remoteIP=" + remoteIP
					+ ";tenant=" + this.tenant + ";login_user="
					+ this.user + ";status=" + this.status + ";registered="
					+ this.registered + ";voicemail=" + this.voicemail
					+ ";callrecording=" + this.callrecording);
		}

		// Queues a server-status event for this session alone; sendStatusEvent later sends active
		// or inactive depending on the service state.
		publishServerStatusEvent("serverstatus", this);
		// The snapshots are taken under the class lock, which guards the last-event maps.
		synchronized (PALSession.class) {
			// User-based replays need a user subscription, either ALL or named users; each is also
			// limited by its own flag. Park, line and queue replays depend only on the
			// subscription.
			if (this.user != EMPTY) {
				if (this.status) {
					refreshAllUserStatus();
				}
				if (this.registered) {
					refreshAllRegInfo();
				}
				if (this.voicemail) {
					refreshVmInfo();
				}
				if (this.callrecording) {
					refreshRecInfo();
				}
			}
			if (this.park != EMPTY) {
				refreshAllParkStatus();
			}
			if (this.line != EMPTY) {
				refreshAllLineStatus();
			}
			if (this.queue != EMPTY) {
				refreshAllQueueStatus();
			}
		}
	}

	/**
	 * Admins and SA may read any extension. For plain users, ALL allows everything, a literal "*"
	 * is refused, and any other name must match one entry of extensionRead through
	 * StringUtilEx.matchWildcardString. It returns false before init has built extensionRead.
	 */
	public boolean canReadExtension(String extension) {
		if (this.usertype != USERTYPE_USER) {
			return true;
		}
		if (this.extensionRead == null) {
			return false;
		}
		if (this.extensionRead == PALSession.ALL) {
			return true;
		}
		if (extension.length() == 1 && extension.charAt(0) == '*') {
			return false;
		}
		for (int i = 0; i < this.extensionRead.length; i++) {
			String o = this.extensionRead[i];
			if (StringUtilEx.matchWildcardString(extension, o)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain users may write only their own extension, and only after init has built extensionRead;
	 * admins and SA may write any.
	 */
	public boolean canWriteExtension(String extension) {
		if (this.usertype != USERTYPE_USER) {
			return true;
		}
		if (this.extensionRead == null) {
			return false;
		}
		return this.login_user.equals(extension);
	}

	/**
	 * For ALL, the user list comes from the tenant manager's getAllUsers; otherwise the subscribed
	 * names are used. The counts themselves are read later on the vnet thread by
	 * sendStoredVmEvent, which also skips users without messages.
	 */
	private void refreshVmInfo() {
		PbxUserManager um = PbxAdminBase.getUserManager(this.tenant);
		if (um == null) {
			Dump.out.error("PALSession.refreshVmInfo() Tenant not found ."
					+ this.tenant);
			return;
		}
		String[] users = null;
		// The second argument to getAllUsers is true in multi-tenant mode or for an SA session.
		if (this.user == PALSession.ALL) {
			users = um.getAllUsers("user", UserManager.TNT
					|| (this.usertype == PALSession.USERTYPE_SA));
		} else {
			users = this.user;
		}
		if (users.length > 0) {
			vnet.postEvent(new StoredVmInfoEvent(this, users));
		}
	}

	/**
	 * A null filter asks PbxAdminBase.rbm for every registered user of the tenant;
	 * sendStoredRegEvent re-checks each one before sending.
	 */
	private void refreshAllRegInfo() {
		ArrayList users = null;
		if (this.user == PALSession.ALL) {
			users = PbxAdminBase.rbm.getRegisteredUsers(this.tenant, null);
		} else {
			users = PbxAdminBase.rbm.getRegisteredUsers(this.tenant, this.user);
		}
		if (users.size() > 0) {
			net.postEvent(new StoredRegInfoEvent(this, users));
		}
	}

	/**
	 * Collects cached talker events into a new list: every user of the tenant for ALL, otherwise
	 * only the subscribed users. The list holds the same event objects the cache holds, and one
	 * StoredInfoEvent is posted only when it is non-empty.
	 */
	private void refreshAllUserStatus() {
		if (this.user == PALSession.ALL) {
			List list = new ArrayList();
			HashMap hmUserLastEvent = (HashMap) hmTenantHmUserLastEvent
					.get(this.tenant);
			if (hmUserLastEvent != null) {
				Iterator it = hmUserLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					List lst = (List) entry.getValue();
					for (int i = 0; i < lst.size(); i++) {
						list.add(lst.get(i));
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		} else {
			// Named users without a cache entry contribute nothing; a tenant with no cache at all
			// posts nothing.
			ArrayList list = new ArrayList();
			HashMap hmUserLastEvent = (HashMap) hmTenantHmUserLastEvent
					.get(this.tenant);
			if (hmUserLastEvent != null) {
				for (int n_user = 0; n_user < this.user.length; n_user++) {
					List lst = (List) hmUserLastEvent.get(this.user[n_user]);
					if (lst != null) {
						for (int i = 0; i < lst.size(); i++) {
							list.add(lst.get(i));
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		}
	}

	/**
	 * Reads the recording cache in both shapes, a single event or an array, skipping null slots
	 * left by earlier REC_OFF events.
	 */
	private void refreshRecInfo() {
		if (this.user == PALSession.ALL) {
			List list = new ArrayList();
			HashMap hmUserLastEvent = (HashMap) hmTenantHmRecLastEvent
					.get(this.tenant);
			if (hmUserLastEvent != null) {
				Iterator it = hmUserLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					// Each value is either one event or an array, as written by the REC_ON branch
					// of processOneLineFromPBX.
					Object obj = entry.getValue();
					if (obj instanceof PbxEventInfo) {
						list.add((PbxEventInfo) obj);
					} else {
						PbxEventInfo[] lst = (PbxEventInfo[]) obj;
						for (int i = 0; i < lst.length; i++) {
							if (lst[i] != null) {
								list.add(lst[i]);
							}
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		} else {
			ArrayList list = new ArrayList();
			HashMap hmUserLastEvent = (HashMap) hmTenantHmRecLastEvent
					.get(this.tenant);
			if (hmUserLastEvent != null) {
				for (int n_user = 0; n_user < this.user.length; n_user++) {
					Object obj = hmUserLastEvent.get(this.user[n_user]);
					if (obj instanceof PbxEventInfo) {
						list.add((PbxEventInfo) obj);
					} else {
						if (obj != null) {
							PbxEventInfo[] lst = (PbxEventInfo[]) obj;
							for (int i = 0; i < lst.length; i++) {
								if (lst[i] != null) {
									list.add(lst[i]);
								}
							}
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		}
	}

	/**
	 * ALL replays every cached park event of the tenant; otherwise an event is kept only if its
	 * park id is one of the subscribed names, found with Util.getArrayIndexOf.
	 */
	private void refreshAllParkStatus() {
		if (this.park == PALSession.ALL) {
			List list = new ArrayList();
			HashMap hmParkLastEvent = (HashMap) hmTenantHmParkLastEvent
					.get(this.tenant);
			if (hmParkLastEvent != null) {
				Iterator it = hmParkLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					list.add(info);
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		} else {
			List list = new ArrayList();
			HashMap hmParkLastEvent = (HashMap) hmTenantHmParkLastEvent
					.get(this.tenant);
			if (hmParkLastEvent != null) {
				Iterator it = hmParkLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					// The park cache is keyed by getParkId, so this filter compares the same value
					// as the cache key.
					String rname = info.getParkId();
					if (Util.getArrayIndexOf(this.park, rname) >= 0) {
						if (info != null) {
							list.add(info);
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		}
	}

	/**
	 * ALL replays every cached queue event; otherwise events are filtered by getQueueUser, while
	 * the cache itself is keyed by getQueueRid.
	 */
	private void refreshAllQueueStatus() {
		if (this.queue == PALSession.ALL) {
			List list = new ArrayList();
			HashMap hmQueueLastEvent = (HashMap) hmTenantHmQueueLastEvent
					.get(this.tenant);
			if (hmQueueLastEvent != null) {
				Iterator it = hmQueueLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					list.add(info);
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		} else {
			List list = new ArrayList();
			HashMap hmQueueLastEvent = (HashMap) hmTenantHmQueueLastEvent
					.get(this.tenant);
			if (hmQueueLastEvent != null) {
				Iterator it = hmQueueLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					// Queue subscriptions therefore name queue users, not room ids.
					String rname = info.getQueueUser();
					if (Util.getArrayIndexOf(this.queue, rname) >= 0) {
						if (info != null) {
							list.add(info);
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		}
	}

	/**
	 * ALL replays every cached line event; otherwise events are filtered by
	 * getLineResourceWithoutIndex, while the cache is keyed by the full getLineResource.
	 */
	private void refreshAllLineStatus() {
		if (this.line == PALSession.ALL) {
			List list = new ArrayList();
			HashMap hmLineLastEvent = (HashMap) hmTenantHmLineLastEvent
					.get(this.tenant);
			if (hmLineLastEvent != null) {
				Iterator it = hmLineLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					list.add(info);
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		} else {
			List list = new ArrayList();
			HashMap hmLineLastEvent = (HashMap) hmTenantHmLineLastEvent
					.get(this.tenant);
			if (hmLineLastEvent != null) {
				Iterator it = hmLineLastEvent.entrySet().iterator();
				for (; it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PbxEventInfo info = (PbxEventInfo) entry.getValue();
					// A subscribed line name is compared to the resource without its index, so one
					// name covers every indexed resource sharing that base.
					String rname = info.getLineResourceWithoutIndex();
					if (Util.getArrayIndexOf(this.line, rname) >= 0) {
						if (info != null) {
							list.add(info);
						}
					}
				}
				if (list.size() > 0) {
					net.postEvent(new StoredInfoEvent(EVENT_FROM_STORED, this,
							list));
				}
			}
		}
	}

	/**
	 * Event loop for the net queue: a null event or an interrupt ends it, and any other throwable
	 * is logged and followed by a 5-second pause before it carries on, so one failing event does
	 * not stop delivery.
	 */
	static class NotifyEventThread extends SimpleEventThread {
		public void run() {
			for (;;) {
				try {
					EventObj meo = waitEvent();
					if (Dump.out.isDebugEnabled()) {
						Dump.out.debug("PALWebSocketServlet.NotifyThread EVENT "
								+ meo);
					}
					// A null from waitEvent is the only normal way the loop ends.
					if (meo == null) {
						break;
					}
					processEvent(meo);
				} catch (InterruptedException e) {
					Dump.out.error("NotifyEventThread Interrupted!! ", e);
					break;
				} catch (Throwable t) {
					Dump.out.error("", t);
					try {
						Thread.sleep(5000);
					} catch (Throwable t2) {
					}
					continue;
				}
			}
		}
	}

	/**
	 * Same loop as NotifyEventThread, run on the separate voicemail queue.
	 */
	static class VmNotifyEventThread extends SimpleEventThread {
		public void run() {
			for (;;) {
				try {
					EventObj meo = waitEvent();
					if (Dump.out.isDebugEnabled()) {
						Dump.out
								.debug("PALWebSocketServlet.VmNotifyThread EVENT "
										+ meo);
					}
					if (meo == null) {
						break;
					}
					processEvent(meo);
				} catch (InterruptedException e) {
					Dump.out.error("VmNotifyThread Interrupted!! ", e);
					break;
				} catch (Throwable t) {
					Dump.out.error("", t);
					try {
						Thread.sleep(5000);
					} catch (Throwable t2) {
					}
					continue;
				}
			}
		}
	}

	/**
	 * Builds a diagnostic text with the session count and the toString of every registry and
	 * cache, separated by CRLF; the count line has no separator before the first map.
	 */
	public static String info() {
		int sessions = palSessions.size();
		StringBuilder sb = new StringBuilder(100);
		sb.append("session count (all):" + sessions);
		sb.append("hmTenantUserSession=").append(hmTenantUserSession).append(
				"\r\n");
		sb.append("hmTenantHmUserSession=").append(hmTenantHmUserSession)
				.append("\r\n");
		sb.append("hmTenantParkSession=").append(hmTenantParkSession).append(
				"\r\n");
		sb.append("hmTenantHmParkSession=").append(hmTenantHmParkSession)
				.append("\r\n");
		sb.append("hmTenantQueueSession=").append(hmTenantQueueSession).append(
				"\r\n");
		sb.append("hmTenantHmQueueSession=").append(hmTenantHmQueueSession)
				.append("\r\n");
		sb.append("hmTenantLineSession=").append(hmTenantLineSession).append(
				"\r\n");
		sb.append("hmTenantHmLineSession=").append(hmTenantHmLineSession)
				.append("\r\n");
		sb.append("hmTenantHmUserLastEvent=").append(hmTenantHmUserLastEvent)
				.append("\r\n");
		sb.append("hmTenantHmParkLastEvent=").append(hmTenantHmParkLastEvent)
				.append("\r\n");
		sb.append("hmTenantHmQueueLastEvent=").append(hmTenantHmQueueLastEvent)
				.append("\r\n");
		sb.append("hmTenantHmLineLastEvent=").append(hmTenantHmLineLastEvent)
				.append("\r\n");
		sb.append("hmTenantHmRecLastEvent=").append(hmTenantHmRecLastEvent)
				.append("\r\n");
		return sb.toString();
	}

	/**
	 * Only SA sessions get the dump; others receive the text "Method not allowed." as a normal
	 * result, not as an error.
	 */
	protected void info(JSONObject jsonData, String p_id) {
		if (this.usertype != PALSession.USERTYPE_SA) {
			response("Method not allowed.", p_id);
			return;
		}
		response(PALSession.info(), p_id);
	}

	//******************************
	//send to response
	//******************************
	public void send(String message) {
		// Messages for a closed session are dropped with a debug note. An IOException from the
		// socket ends the session, which also removes it from every registry.
		try {
			if (closed) {
				Dump.out.debug("The connection already closed. " + connectionId);
				return;
			}
			if (DEBUG) {
				Dump.out.debug("PAL WebSocket send");
				Dump.out.debug(message);
			}
			CharBuffer buf = CharBuffer.wrap(message);
			messageInbound.getWsOutbound().writeTextMessage(buf);
		} catch (IOException ex) {
			Dump.out.debug("", ex);
			end();
		}
	}

	/**
	 * Numbers go in as is, JSONAware values as their JSON text, anything else as an escaped
	 * string; the id is always quoted and not escaped. response("OK", "5") sends {"jsonrpc":
	 * "2.0", "result": "OK", "id": "5"}.
	 */
	public void response(Object result, String id) {
		StringBuffer message = new StringBuffer(120);
		if (result instanceof Number) {
			message.append("{\"jsonrpc\": \"2.0\", \"result\": ");
			message.append(result);
			message.append(", \"id\": \"");
			message.append(id);
			message.append("\"}");
		} else if (result instanceof JSONAware) {
			message.append("{\"jsonrpc\": \"2.0\", \"result\": ");
			message.append(((JSONAware) result).toJSONString());
			message.append(", \"id\": \"");
			message.append(id);
			message.append("\"}");
		} else {
			message.append("{\"jsonrpc\": \"2.0\", \"result\": \"");
			message.append(JSONObject.escape(String.valueOf(result)));
			message.append("\", \"id\": \"");
			message.append(id);
			message.append("\"}");
		}
		send(message.toString());
	}

	/**
	 * A null message becomes "Unknown Error." and a null id is written as JSON null.
	 * resError(-2022, "Login failed.", "7") sends {"jsonrpc": "2.0", "error": {"code": -2022,
	 * "message": "Login failed."}, "id": "7"}.
	 */
	public void resError(short code, String message, String id) {
		if (message == null) {
			message = "Unknown Error.";
		}
		StringBuffer sb = new StringBuffer(100 + message.length());
		sb.append("{\"jsonrpc\": \"2.0\", \"error\": {\"code\": ");
		sb.append(code);
		sb.append(", \"message\": \"");
		sb.append(JSONObject.escape(message));
		if (id == null) {
			sb.append("\"}, \"id\": null }");
		} else {
			sb.append("\"}, \"id\": \"");
			sb.append(id);
			sb.append("\"}");
		}
		send(sb.toString());
	}

	//---------------------------
	// Receiving from PBX
	//---------------------------
	public static void recvInfoFromPBX(String message) {
		// Splits PBX text into trimmed lines and handles each non-empty one separately, in order.
		String[] mes = StringUtil.separateToArrayWithTrim(message, "\n");
		for (int i = 0; i < mes.length; i++) {
			String message1 = mes[i];
			if (message1.length() == 0) {
				continue;
			}
			processOneLineFromPBX(message1);
		}
	}

	/**
	 * A line that does not parse into a PbxEventInfo is dropped. Otherwise the tenant's cache is
	 * updated according to the event type and the event is queued for fan-out to subscribers.
	 */
	public static void processOneLineFromPBX(String message) {
		PbxEventInfo info = PbxEventInfo.toPbxEventInfo(message);
		if (info == null) {
			return;
		}
		String tenant = info.getTenant();
		String user;
		// Cache updates and postEvent share one lock hold, so events are queued in the same order
		// as the cache changes they reflect.
		synchronized (PALSession.class) {
			List list;
			HashMap uMap;
			switch (info.type) {
			// One entry per talker id per user: an update with a known tid replaces that entry in
			// place, a new tid is appended.
			case PbxEventInfo.TYPE_UPDATE_TALKER:
				uMap = (HashMap) hmTenantHmUserLastEvent.get(tenant);
				if (uMap == null) {
					uMap = new HashMap();
					hmTenantHmUserLastEvent.put(tenant, uMap);
				}
				list = (List) uMap.get(info.getUser());
				if (list == null) {
					list = new ArrayList();
					uMap.put(info.getUser(), list);
					list.add(info);
				} else {
					// A linear scan by talker id; the list holds one entry per active talker of
					// this user.
					boolean settled = false;
					for (int i = 0; i < list.size(); i++) {
						PbxEventInfo lastInfo = (PbxEventInfo) list.get(i);
						if (lastInfo.getTid().equals(info.getTid())) {
							list.set(i, info);
							settled = true;
							break;
						}
					}
					if (!settled) {
						list.add(info);
					}
				}
				break;
			// Removes the entry with the matching talker id and drops the user key when its list
			// becomes empty; an unknown tid changes nothing.
			case PbxEventInfo.TYPE_REMOVE_TALKER:
				uMap = (HashMap) hmTenantHmUserLastEvent.get(tenant);
				if (uMap != null) {
					list = (List) uMap.get(info.getUser());
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							PbxEventInfo lastInfo = (PbxEventInfo) list.get(i);
							if (lastInfo.getTid().equals(info.getTid())) {
								list.remove(i);
								break;
							}
						}
						if (list.size() == 0) {
							uMap.remove(info.getUser());
						}
					}
				}
				break;
			// Parks keep only the latest event per park id, and REMOVE_PARK deletes that key.
			case PbxEventInfo.TYPE_PARK:
				uMap = (HashMap) hmTenantHmParkLastEvent.get(tenant);
				if (uMap == null) {
					uMap = new HashMap();
					hmTenantHmParkLastEvent.put(tenant, uMap);
				}
				uMap.put(info.getParkId(), info);
				break;
			// A removal for an unknown tenant or park is ignored.
			case PbxEventInfo.TYPE_REMOVE_PARK:
				uMap = (HashMap) hmTenantHmParkLastEvent.get(tenant);
				if (uMap != null) {
					uMap.remove(info.getParkId());
				}
				break;
			// Lines keep the latest event per full line resource, and LINE_RELEASED deletes that
			// key.
			case PbxEventInfo.TYPE_LINE:
				uMap = (HashMap) hmTenantHmLineLastEvent.get(tenant);
				if (uMap == null) {
					uMap = new HashMap();
					hmTenantHmLineLastEvent.put(tenant, uMap);
				}
				uMap.put(info.getLineResource(), info);
				break;
			// A release for an unknown tenant or line is ignored.
			case PbxEventInfo.TYPE_LINE_RELEASED:
				uMap = (HashMap) hmTenantHmLineLastEvent.get(tenant);
				if (uMap != null) {
					uMap.remove(info.getLineResource());
				}
				break;
			// A user's first recording is stored as one event; a second with a different tid turns
			// the value into a two-slot array. Later events replace the slot with the same tid,
			// else reuse the last null slot seen, else grow the array by one. Receiving tid D on
			// [A, null, C] gives [A, D, C].
			case PbxEventInfo.TYPE_REC_ON:
				uMap = (HashMap) hmTenantHmRecLastEvent.get(tenant);
				if (uMap == null) {
					uMap = new HashMap();
					hmTenantHmRecLastEvent.put(tenant, uMap);
				}
				user = info.getUser();
				Object obj = uMap.get(user);
				if (obj == null) {
					uMap.put(user, info);
				} else if (obj instanceof PbxEventInfo) {
					PbxEventInfo info2 = (PbxEventInfo) obj;
					if (info2.getTid().equals(info.getTid())) {
						uMap.put(user, info);
					} else {
						PbxEventInfo[] infos = new PbxEventInfo[2];
						infos[0] = info2;
						infos[1] = info;
						uMap.put(user, infos);
					}
				} else {
					// A new array is needed only when no slot matched and none was free; it is put
					// back into the map because the reference changes.
					PbxEventInfo[] infos = (PbxEventInfo[]) obj;
					boolean settled = false;
					int index = -1;
					String tid = info.getTid();
					for (int i = 0; i < infos.length; i++) {
						if (infos[i] == null) {
							index = i;
						} else if (infos[i].getTid().equals(tid)) {
							infos[i] = info;
							settled = true;
							break;
						}
					}
					if (!settled) {
						if (index >= 0) {
							infos[index] = info;
						} else {
							PbxEventInfo[] nInfos = new PbxEventInfo[infos.length + 1];
							System
									.arraycopy(infos, 0, nInfos, 0,
											infos.length);
							nInfos[infos.length] = info;
							uMap.put(user, nInfos);
						}
					}
				}
				break;
			// A single matching event removes the user key; in an array the matching slot is
			// nulled and the key is removed once no other slot is non-null. [A, B] losing A
			// becomes [null, B]; losing B then removes the key. An unmatched tid is logged and
			// changes nothing.
			case PbxEventInfo.TYPE_REC_OFF:
				uMap = (HashMap) hmTenantHmRecLastEvent.get(tenant);
				if (uMap != null) {
					user = info.getUser();
					obj = uMap.get(user);
					String tid = info.getTid();
					if (obj == null) {
						Dump.out
								.error("PALSession.processOneLineFromPBX()1 entry for call-recording not found user:"
										+ user + ",tid:" + tid);
					} else if (obj instanceof PbxEventInfo) {
						if (tid.equals(((PbxEventInfo) obj).getTid())) {
							uMap.remove(user);
						} else {
							Dump.out
									.error("PALSession.processOneLineFromPBX()2 entry for call-recording not found user:"
											+ user + ",tid:" + tid);
						}
					} else {
						// notempty records whether any other slot, before or after the match,
						// still holds an event.
						PbxEventInfo[] infos = (PbxEventInfo[]) obj;
						boolean notempty = false;
						boolean deleted = false;
						for (int i = 0; i < infos.length; i++) {
							if (infos[i] != null) {
								if (infos[i].getTid().equals(tid)) {
									infos[i] = null;
									if (!notempty) {
										for (int j = i + 1; j < infos.length; j++) {
											if (infos[j] != null) {
												notempty = true;
												break;
											}
										}
										if (!notempty) {
											uMap.remove(user);
										}
									}
									deleted = true;
									break;
								} else {
									notempty = true;
								}
							}
						}
						if (!deleted) {
							Dump.out
									.error("PALSession.processOneLineFromPBX()3 entry for call-recording not found user:"
											+ user + ",tid:" + tid);
						}
					}
				}
				break;
			// Queues keep the latest event per queue room id; QUEUE_EXIT deletes that key.
			case PbxEventInfo.TYPE_QUEUE_ENTER:
				uMap = (HashMap) hmTenantHmQueueLastEvent.get(tenant);
				if (uMap == null) {
					uMap = new HashMap();
					hmTenantHmQueueLastEvent.put(tenant, uMap);
				}
				uMap.put(info.getQueueRid(), info);
				break;
			case PbxEventInfo.TYPE_QUEUE_EXIT:
				uMap = (HashMap) hmTenantHmQueueLastEvent.get(tenant);
				if (uMap != null) {
					uMap.remove(info.getQueueRid());
				}
				break;
			// Unknown types are logged, yet the event is still queued below, where sendPbxEvent
			// routes it as a talker event.
			default:
				Dump.out.error("PALWebSocketServlet.processOneLineFromPBX() "
						+ "Unknown type=" + info.type);
			}
			// Every parsed line is queued, including removals, so subscribers also hear about
			// things ending.
			net.postEvent(new EventObj(EVENT_FROM_PBX, info));
		}
	}

	/**
	 * registered selects EVENT_REG or EVENT_UNREG; for EVENT_REG, sendRegEvent asks rbm again for
	 * the current state before sending.
	 */
	public static void publishReg(String tenant, String user, boolean registered) {
		net.postEvent(new RegInfoEvent(tenant, user, registered));
	}

	/**
	 * Goes to the voicemail thread; sendVmEvent reads the message counts when it handles the
	 * event.
	 */
	public static void publishVm(String tenant, String user) {
		vnet.postEvent(new VmInfoEvent(tenant, user));
	}

	/**
	 * Queues a server-status event aimed at one session; sendStatusEvent handles it on the net
	 * thread.
	 */
	public static void publishServerStatusEvent(String action, PALSession session) {
		net.postEvent(new EventObj(EVENT_SERVERSTATUS, session));
	}

	/**
	 * The buffer is sized from the method name plus a fixed allowance; StringBuffer grows if the
	 * params are larger.
	 */
	public static StringBuffer getNotifySB(String method, JSONObject jsonObj) {
		StringBuffer sb = new StringBuffer(70 + method.length() + 200 + 20);
		addNotifySB(sb, method, jsonObj);
		return sb;
	}

	/**
	 * Appends a JSON-RPC notification, which carries no id: method "notify_park" with
	 * {"park":"1","status":"off"} gives {"jsonrpc": "2.0", "method": "notify_park", "params":
	 * {...}}. The method name is not escaped, and key order inside params follows the JSONObject
	 * map.
	 */
	public static void addNotifySB(StringBuffer sb, String method,
			JSONObject jsonObj) {
		String jsonText = jsonObj.toJSONString();
		sb.append("{\"jsonrpc\": \"2.0\", \"method\": \"");
		sb.append(method);
		sb.append("\", \"params\": ");
		sb.append(jsonText);
		sb.append("}");
	}

	/**
	 * Maps event types to the same method names that sendPbxEvent uses; unknown types share the
	 * talker case and give notify_status.
	 */
	public static String getNotifyMethod(short type) {
		switch (type) {
		case PbxEventInfo.TYPE_UPDATE_TALKER:
		case PbxEventInfo.TYPE_REMOVE_TALKER:
		default:
			return "notify_status";
		case PbxEventInfo.TYPE_PARK:
		case PbxEventInfo.TYPE_REMOVE_PARK:
			return "notify_park";
		case PbxEventInfo.TYPE_LINE:
		case PbxEventInfo.TYPE_LINE_RELEASED:
			return "notify_line";
		case PbxEventInfo.TYPE_REC_ON:
		case PbxEventInfo.TYPE_REC_OFF:
			return "notify_callrecording";
		case PbxEventInfo.TYPE_QUEUE_ENTER:
		case PbxEventInfo.TYPE_QUEUE_EXIT:
			return "notify_queue";
		}
	}

	/**
	 * Builds notification params per event type; status values are strings ("on", "off", "-1" for
	 * a removed talker), and disconnected_by is "1" or "0". Unknown types are logged and give
	 * null.
	 */
	public static JSONObject toNotifyParams(PbxEventInfo info) {
		JSONObject jobj = new JSONObject();
		switch (info.type) {
		case PbxEventInfo.TYPE_UPDATE_TALKER:
			jobj.put("user", info.getUser());
			jobj.put("status", String.valueOf(info.getStatus()));
			jobj.put("other_number", info.getTheOtherNumber());
			jobj.put("room_id", info.getRid());
			jobj.put("talker_id", info.getTid());
			jobj.put("user_display_name", info.getDisplayName());
			jobj.put("other_display_name", info.getDisplayNameOfTheOther());
			jobj.put("time", info.getTimestamp());
			jobj.put("logid", info.getLogId());
			break;
		case PbxEventInfo.TYPE_REMOVE_TALKER:
			jobj.put("user", info.getUser());
			jobj.put("status", "-1");
			jobj.put("room_id", info.getRid());
			jobj.put("talker_id", info.getTid());
			jobj.put("time", info.getTimestamp());
			jobj.put("rescode", info.getResponseCode());
			jobj.put("disconnected_by", (info.disconnectedByTheOther()) ? "1"
					: "0");
			jobj.put("q850code", info.getQ850Code());
			break;
		case PbxEventInfo.TYPE_PARK:
			jobj.put("park", info.getParkId());
			jobj.put("status", "on");
			jobj.put("room_id", info.getParkRid());
			jobj.put("talker_id", info.getParkTid());
			break;
		case PbxEventInfo.TYPE_REMOVE_PARK:
			jobj.put("park", info.getParkId());
			jobj.put("status", "off");
			break;
		case PbxEventInfo.TYPE_LINE:
			jobj.put("line", info.getLineResource());
			jobj.put("status", "on");
			jobj.put("room_id", info.getLineRoomId());
			jobj.put("line_talker_id", info.getLineTalkerId());
			jobj.put("line_talker", info.getLineTalker());
			jobj.put("assigned_talker_id", info.getLineAssignedTalkerId());
			break;
		case PbxEventInfo.TYPE_LINE_RELEASED:
			jobj.put("line", info.getLineResource());
			jobj.put("status", "off");
			break;
		case PbxEventInfo.TYPE_REC_ON:
			jobj.put("user", info.getUser());
			jobj.put("talker_id", info.getTid());
			jobj.put("status", "on");
			break;
		case PbxEventInfo.TYPE_REC_OFF:
			jobj.put("user", info.getUser());
			jobj.put("talker_id", info.getTid());
			jobj.put("status", "off");
			break;
		case PbxEventInfo.TYPE_QUEUE_ENTER:
			jobj.put("extension", info.getQueueUser());
			jobj.put("status", "on");
			jobj.put("room_id", info.getQueueRid());
			break;
		case PbxEventInfo.TYPE_QUEUE_EXIT:
			jobj.put("extension", info.getQueueUser());
			jobj.put("status", "off");
			jobj.put("room_id", info.getQueueRid());
			break;
		default:
			Dump.out.error("toNotifyParams() Unknown type=" + info.type);
			return null;
		}

		return jobj;
	}

	/**
	 * registered is sent as the string "true" or "false", not as a JSON boolean.
	 */
	public static JSONObject toRegNotifyParams(String user, boolean registered) {
		JSONObject jobj = new JSONObject();
		jobj.put("user", user);
		jobj.put("registered", (registered) ? "true" : "false");
		return jobj;
	}

	/**
	 * Setting.MWI_FLAG_TYPE picks the field set: 1 sends unread, read and saved; any other value
	 * sends new and saved and leaves the read count out.
	 */
	public static JSONObject toVmNotifyParams(String user, int n_new, int n_read, int n_saved) {
		JSONObject jobj = new JSONObject();
		jobj.put("user", user);
		// The counts are passed as int and stored as numbers, unlike the string values used in the
		// status params.
		if (Setting.MWI_FLAG_TYPE == 1) {
			jobj.put("unread", n_new);
			jobj.put("read", n_read);
			jobj.put("saved", n_saved);
		} else {
			jobj.put("new", n_new);
			jobj.put("saved", n_saved);
		}
		return jobj;
	}

	/**
	 * Built on first use under the class lock and reused afterwards; getPbxInactiveEvent does the
	 * same for the inactive text.
	 */
	public static String getPbxActiveEvent() {
		synchronized (PALSession.class) {
			if (jsonPbxActive == null) {
				JSONObject jobj = new JSONObject();
				jobj.put("status", "active");
				jsonPbxActive = getNotifySB("notify_serverstatus", jobj)
						.toString();
			}
		}
		return jsonPbxActive;
	}

	public static String getPbxInactiveEvent() {
		synchronized (PALSession.class) {
			if (jsonPbxInactive == null) {
				JSONObject jobj = new JSONObject();
				jobj.put("status", "inactive");
				jsonPbxInactive = getNotifySB("notify_serverstatus", jobj)
						.toString();
			}
		}
		return jsonPbxInactive;
	}

	/**
	 * The service state is read on each call; with a target session it is sent to that one,
	 * otherwise to every active session in palSessions.
	 */
	protected static void sendStatusEvent(PALSession c) {
		String event;
		if (PbxAdminBase.isServiceActive()) {
			event = getPbxActiveEvent();
		} else {
			event = getPbxInactiveEvent();
		}

		if (c != null) {
			c.send(event);
		} else {
			Object[] objs;
			// Only the snapshot is taken under the lock; sending happens outside it, so a slow
			// socket does not block registry updates.
			synchronized (PALSession.class) {
				objs = palSessions.toArray();
			}
			for (int i = 0; i < objs.length; i++) {
				PALSession session = (PALSession) objs[i];
				if (session.isActive()) {
					session.send(event);
				}
			}
		}
	}

	/**
	 * Park, line and queue events need only the matching subscription; recording events also need
	 * the callrecording flag, and talker or unknown events need the status flag.
	 */
	public boolean isStatusAvailable(short type) {
		switch (type) {
		case PbxEventInfo.TYPE_PARK:
		case PbxEventInfo.TYPE_REMOVE_PARK:
			return true;
		case PbxEventInfo.TYPE_LINE:
		case PbxEventInfo.TYPE_LINE_RELEASED:
			return true;
		case PbxEventInfo.TYPE_REC_ON:
		case PbxEventInfo.TYPE_REC_OFF:
			return this.callrecording;
		case PbxEventInfo.TYPE_QUEUE_ENTER:
		case PbxEventInfo.TYPE_QUEUE_EXIT:
			return true;
		case PbxEventInfo.TYPE_UPDATE_TALKER:
		case PbxEventInfo.TYPE_REMOVE_TALKER:
		default:
			return this.status;
		}
	}

	/**
	 * The event type selects the method name and the registry pair; recording events use the user
	 * registries, so they follow user subscriptions. Matching sessions are collected under the
	 * lock from the per-key list (info.getKey()) and the tenant-wide list, then one message is
	 * built and sent outside the lock.
	 */
	public static void sendPbxEvent(PbxEventInfo info) {
		String tenant = info.getTenant();
		String method;
		HashMap hmTenantHmSession;
		HashMap hmTenantSession;
		List sessions = new ArrayList();
		switch (info.type) {
		case PbxEventInfo.TYPE_PARK:
		case PbxEventInfo.TYPE_REMOVE_PARK:
			method = "notify_park";
			hmTenantHmSession = hmTenantHmParkSession;
			hmTenantSession = hmTenantParkSession;
			break;
		case PbxEventInfo.TYPE_LINE:
		case PbxEventInfo.TYPE_LINE_RELEASED:
			method = "notify_line";
			hmTenantHmSession = hmTenantHmLineSession;
			hmTenantSession = hmTenantLineSession;
			break;
		case PbxEventInfo.TYPE_REC_ON:
		case PbxEventInfo.TYPE_REC_OFF:
			method = "notify_callrecording";
			hmTenantHmSession = hmTenantHmUserSession;
			hmTenantSession = hmTenantUserSession;
			break;
		case PbxEventInfo.TYPE_QUEUE_ENTER:
		case PbxEventInfo.TYPE_QUEUE_EXIT:
			method = "notify_queue";
			hmTenantHmSession = hmTenantHmQueueSession;
			hmTenantSession = hmTenantQueueSession;
			break;
		case PbxEventInfo.TYPE_UPDATE_TALKER:
		case PbxEventInfo.TYPE_REMOVE_TALKER:
		default:
			method = "notify_status";
			hmTenantHmSession = hmTenantHmUserSession;
			hmTenantSession = hmTenantUserSession;
			break;
		}
		// Only the session list is built under the lock; the JSON text is built once afterwards
		// and shared by every recipient.
		synchronized (PALSession.class) {
			List list;
			HashMap users = (HashMap) hmTenantHmSession.get(tenant);
			if (users != null) {
				list = (List) users.get(info.getKey());
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						PALSession session = (PALSession) list.get(i);
						if (session.isStatusAvailable(info.type)) {
							sessions.add(session);
						}
					}
				}
			}
			list = (List) hmTenantSession.get(tenant);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PALSession session = (PALSession) list.get(i);
					if (session.isStatusAvailable(info.type)) {
						sessions.add(session);
					}
				}
			}
		}
		// Nothing is built or sent when no session matched.
		if (sessions.size() > 0) {
			String message = getNotifySB(method, toNotifyParams(info))
					.toString();
			for (int i = 0; i < sessions.size(); i++) {
				PALSession client = (PALSession) sessions.get(i);
				client.send(message);
			}
		}
	}

	/**
	 * Routes a registration change to sessions that subscribed to this user, by name or through
	 * ALL, and set the registered flag.
	 */
	public static void sendRegEvent(RegInfoEvent event, boolean regEvent) {
		String tenant = event.tenant;
		String user = event.getUser();
		// A registration event is re-checked against rbm, so a queued event reports the state at
		// sending time; an unregistration always reports false.
		if (regEvent) {
			regEvent = PbxAdminBase.rbm.isRegistered(tenant, user);
		}
		List sessions = new ArrayList();
		synchronized (PALSession.class) {
			List list;
			HashMap hmUserSessions = (HashMap) hmTenantHmUserSession.get(tenant);
			if (hmUserSessions != null) {
				list = (List) hmUserSessions.get(user);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						PALSession session = (PALSession) list.get(i);
						if (session.registered) {
							sessions.add(session);
						}
					}
				}
			}
			list = (List) hmTenantUserSession.get(tenant);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PALSession session = (PALSession) list.get(i);
					if (session.registered) {
						sessions.add(session);
					}
				}
			}
		}
		if (sessions.size() > 0) {
			String message = getNotifySB("notify_registered",
					toRegNotifyParams(user, regEvent)).toString();
			for (int i = 0; i < sessions.size(); i++) {
				PALSession client = (PALSession) sessions.get(i);
				client.send(message);
			}
		}
	}

	/**
	 * Routes a voicemail change to sessions that subscribed to this user and set the voicemail
	 * flag; counts are looked up only if at least one session matches.
	 */
	public static void sendVmEvent(VmInfoEvent event) {
		String tenant = event.tenant;
		String user = event.getUser();
		List sessions = new ArrayList();
		synchronized (PALSession.class) {
			List list;
			HashMap hmUserSessions = (HashMap) hmTenantHmUserSession.get(tenant);
			if (hmUserSessions != null) {
				list = (List) hmUserSessions.get(user);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						PALSession session = (PALSession) list.get(i);
						if (session.voicemail) {
							sessions.add(session);
						}
					}
				}
			}
			list = (List) hmTenantUserSession.get(tenant);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PALSession session = (PALSession) list.get(i);
					if (session.voicemail) {
						sessions.add(session);
					}
				}
			}
		}
		// An unknown tenant or user sends zeros for every count rather than skipping the
		// notification.
		if (sessions.size() > 0) {
			short n_new = 0;
			short n_read = 0;
			short n_saved = 0;
			PbxUserManager um = PbxAdminBase.getUserManager(tenant);
			if (um != null) {
				UserInfo ui = um.getUserInfo(user);
				if (ui != null) {
					long ncount = ui.getMessageCountsOfTwoStatus();
					n_new = VoiceInfoManager.getUnreadUnsavedCount(ncount);
					n_read = VoiceInfoManager.getReadUnsavedCount(ncount);
					n_saved = VoiceInfoManager.getSavedCount(ncount);
				}
			}
			String message = getNotifySB("notify_voicemail",
					toVmNotifyParams(user, n_new, n_read, n_saved)).toString();
			for (int i = 0; i < sessions.size(); i++) {
				PALSession client = (PALSession) sessions.get(i);
				client.send(message);
			}
		}
	}

	private void broadcast(String message) {
	}

	/**
	 * Upper bound on notifications grouped into one WebSocket message during stored replays; it is
	 * not final, and test1 changes it to 3.
	 */
	public static int MAX_NOTIFICATION_BATCH = 20;

	/**
	 * Packs stored events into JSON arrays of up to MAX_NOTIFICATION_BATCH notifications. The
	 * inner loop breaks without advancing i, and the outer i++ moves to the next event: 45 events
	 * with a batch of 20 give messages of 20, 20 and 5. A batch of one is sent as a bare object,
	 * dropping the leading '['.
	 */
	public static void sendStoredEvent(PALSession session,
			List<PbxEventInfo> list) {
		StringBuffer sb = new StringBuffer(300);
		for (int i = 0; i < list.size(); i++) {
			sb.append('[');
			int n = 0;
			for (; i < list.size(); i++) {
				PbxEventInfo info = list.get(i);
				JSONObject jobj = toNotifyParams(info);
				if (n > 0) {
					sb.append(',');
				}
				addNotifySB(sb, getNotifyMethod(info.type), jobj);
				n++;
				if (n >= MAX_NOTIFICATION_BATCH) {
					break;
				}
			}
			// n is 0 only for an empty batch, which ends the replay.
			if (n == 0) {
				return;
			} else if (n == 1) {
				session.send(sb.substring(1));
	     	} else {
				sb.append(']');
				session.send(sb.toString());
			}
			sb.setLength(0);
		}
	}

	/**
	 * First drops users that rbm no longer reports as registered, walking backwards so removals do
	 * not shift unvisited entries; this changes the list carried by the event. The rest batches
	 * like sendStoredEvent.
	 */
	public static void sendStoredRegEvent(PALSession session, ArrayList users) {
		for (int i = users.size() - 1; i >= 0; i--) {
			String user = (String) users.get(i);
			if (!PbxAdminBase.rbm.isRegistered(session.tenant, user)) {
				users.remove(i);
			}
		}
		// Every remaining user is sent with registered "true", since unregistered ones were just
		// removed.
		StringBuffer sb = new StringBuffer(300);
		for (int i = 0; i < users.size(); i++) {
			sb.append('[');
			int n = 0;
			for (; i < users.size(); i++) {
				String registeredUser = (String) users.get(i);
				JSONObject jobj = toRegNotifyParams(registeredUser, true);
				if (n > 0) {
					sb.append(',');
				}
				addNotifySB(sb, "notify_registered", jobj);
				n++;
				if (n >= MAX_NOTIFICATION_BATCH) {
					break;
				}
			}
			if (n == 0) {
				return;
			} else if (n == 1) {
				session.send(sb.substring(1));
	     	} else {
				sb.append(']');
				session.send(sb.toString());
			}
			sb.setLength(0);
		}
	}

	/**
	 * Users without a UserInfo and users whose combined message count is 0 are skipped and take no
	 * place in a batch. If every remaining user in a batch is skipped, n stays 0 and the method
	 * returns.
	 */
	public static void sendStoredVmEvent(PALSession session, String[] users) {
		PbxUserManager um = PbxAdminBase.getUserManager(session.tenant);
		if (um == null) {
			return;
		}
		StringBuffer sb = new StringBuffer(300);
		for (int i = 0; i < users.length; i++) {
			sb.append('[');
			int n = 0;
			for (; i < users.length; i++) {
				String user = users[i];
				UserInfo ui = um.getUserInfo(user);
				short n_new = 0;
				short n_read = 0;
				short n_saved = 0;
				if (ui == null) {
					continue;
				}
				long ncount = ui.getMessageCountsOfTwoStatus();
				n_new = VoiceInfoManager.getUnreadUnsavedCount(ncount);
				n_read = VoiceInfoManager.getReadUnsavedCount(ncount);
				n_saved = VoiceInfoManager.getSavedCount(ncount);
				// The counts are read before this check, but a zero total skips the user so the
				// replay covers only users with messages.
				if (ncount == 0) {
					continue;
				}
				if (n > 0) {
					sb.append(',');
				}
				addNotifySB(sb, "notify_voicemail", toVmNotifyParams(user, n_new,
						n_read, n_saved));
				n++;
				if (n >= MAX_NOTIFICATION_BATCH) {
					break;
				}
			}
			if (n == 0) {
				return;
			} else if (n == 1) {
				session.send(sb.substring(1));
	     	} else {
				sb.append(']');
				session.send(sb.toString());
			}
			sb.setLength(0);
		}
	}

	/**
	 * Stored events replayed to one new subscriber: obj holds the target session and lstPinfo the
	 * events to send.
	 */
	public static class StoredInfoEvent extends EventObj {
		public final List<PbxEventInfo> lstPinfo;

		public StoredInfoEvent(int etype, PALSession connection,
				List<PbxEventInfo> list) {
			super(etype, connection);
			this.lstPinfo = list;
		}

		public PALSession getConnection() {
			return (PALSession) obj;
		}
	}

	/**
	 * The user name is stored as the EventObj payload, and the constructor picks EVENT_REG or
	 * EVENT_UNREG from registered.
	 */
	public static class RegInfoEvent extends EventObj {
		public final String tenant;

		public RegInfoEvent(String tenant, String user, boolean registered) {
			super((registered) ? EVENT_REG : EVENT_UNREG, user);
			this.tenant = tenant;
		}

		public String getUser() {
			return (String) obj;
		}
	}

	public static class VmInfoEvent extends EventObj {
		public final String tenant;

		public VmInfoEvent(String tenant, String user) {
			super(EVENT_VM, user);
			this.tenant = tenant;
		}

		public String getUser() {
			return (String) obj;
		}
	}

	/**
	 * Registered users to replay to one session; sendStoredRegEvent filters this list in place
	 * before sending.
	 */
	public static class StoredRegInfoEvent extends EventObj {
		public final ArrayList users;

		public StoredRegInfoEvent(PALSession connection, ArrayList users) {
			super(EVENT_REG_STORED, connection);
			this.users = users;
		}

		public PALSession getConnection() {
			return (PALSession) obj;
		}
	}

	/**
	 * User names whose voicemail counts are replayed to one session on the voicemail thread.
	 */
	public static class StoredVmInfoEvent extends EventObj {
		final public String[] users;

		public StoredVmInfoEvent(PALSession connection, String[] users) {
			super(EVENT_VM_STORED, connection);
			this.users = users;
		}

		public PALSession getConnection() {
			return (PALSession) obj;
		}
	}

	/**
	 * Routes a queued event to its sender by type; stored events go to the one session they carry,
	 * while PBX, registration and voicemail events are fanned out through the registries. Unknown
	 * types are logged and dropped.
	 */
	public static void processEvent(EventObj meo) {
		switch (meo.type) {
		case EVENT_FROM_PBX: {
			sendPbxEvent((PbxEventInfo) meo.obj);
			break;
		}
		case EVENT_FROM_STORED: {
			StoredInfoEvent sie = (StoredInfoEvent) meo;
			sendStoredEvent(sie.getConnection(), sie.lstPinfo);
			break;
		}
		case EVENT_REG: {
			sendRegEvent((RegInfoEvent) meo, true);
			break;
		}
		case EVENT_UNREG: {
			sendRegEvent((RegInfoEvent) meo, false);
			break;
		}
		case EVENT_REG_STORED: {
			StoredRegInfoEvent sie = (StoredRegInfoEvent) meo;
			sendStoredRegEvent(sie.getConnection(), sie.users);
			break;
		}
		case EVENT_VM: {
			sendVmEvent((VmInfoEvent) meo);
			break;
		}
		case EVENT_VM_STORED: {
			StoredVmInfoEvent sie = (StoredVmInfoEvent) meo;
			sendStoredVmEvent(sie.getConnection(), sie.users);
			break;
		}
		case PALSession.EVENT_SERVERSTATUS: {
			sendStatusEvent((PALSession) meo.obj);
			break;
		}
		default:
			Dump.out.error("processEvent Unknown Event " + meo);
			break;
		}
	}

	/**
	 * Prints the JSON for a sample registration notification and then ends the JVM.
	 */
	public static void main(String[] argv) {
		System.out.println(PALSession.toRegNotifyParams("daad", true)
				.toJSONString());
		System.out.println("fin.");
		System.exit(0);
	}

	/**
	 * Batches are precomputed here: nbatch is the ceiling of size / MAX_NOTIFICATION_BATCH and
	 * lbatch the size of the last one. With 40 items and a batch of 3, nbatch = (40 + 2) / 3 = 14
	 * and lbatch = 40 % 3 = 1, giving 13 batches of 3 and one of 1; every batch is printed in
	 * brackets, even a single item.
	 */
	public static void test(List list) {
		int nbatch = (list.size() + MAX_NOTIFICATION_BATCH-1) / MAX_NOTIFICATION_BATCH;
		int lbatch = (list.size() % MAX_NOTIFICATION_BATCH);
		if (lbatch == 0) {
			lbatch = MAX_NOTIFICATION_BATCH;
		}
		for (int i = 0, index = 0; i < nbatch; i++) {
			int nbat = MAX_NOTIFICATION_BATCH;
			if (i == nbatch -1) {
				nbat = lbatch;
			}

			StringBuffer message = new StringBuffer(100 * nbat + 100);
			message.append('[');
            for (int n = 0; n < nbat; n++, index++) {
				if (n != 0) {
					message.append(',');
				}
				JSONObject jobj = new JSONObject();
				jobj.put(i + "," + n, list.get(index));
				PALSession.addNotifySB(message, "notify", jobj);
			}
			message.append(']');
			System.out.println(message.toString());
			message.setLength(0);
		}
	}

	/**
	 * Sets MAX_NOTIFICATION_BATCH to 3 for the whole class, runs test on 40 items and ends the
	 * JVM.
	 */
	public static void test1() {
		PALSession.MAX_NOTIFICATION_BATCH = 3;
		ArrayList list = new ArrayList();
		for (int i = 0; i < 40; i++) {
			list.add("" + i);
		}
		test(list);

		System.exit(0);
	}

	/**
	 * Fires once after DISCONNECT_NO_LOGIN; it closes the socket only if no init has completed and
	 * end() has not run. A login failure that kept the connection open is therefore still cut off
	 * at the deadline. Throwables are caught so they do not escape into the timer.
	 */
	class DisconnectTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				if ((bAuth == false) && (closed == false)) {
					disconnect();
				}
			} catch (Throwable e) {
				try {
					Dump.out.error("", e);
				} catch (Throwable ignore) {}
			}
		}
	}
}
