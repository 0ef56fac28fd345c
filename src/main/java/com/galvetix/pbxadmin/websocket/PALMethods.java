/*
 * Turns named requests from a PAL websocket session into PBX actions: call control, talker and
 * room data, extension, tenant, DID, note and route-variable management. method() matches the
 * request name, calls one static handler with the session and its JSON params, and sends the
 * handler's return value back through palSession.response under the request id. Most handlers
 * resolve the tenant with getTenant and check the session's usertype (SA, admin or user) and, for
 * call control, its hasCallControl flag. They then either build a space-separated parameter string
 * for PbxAdminBase.sendCommandToPbxAsync or delegate to the shared UserImpl instance uipl. Errors
 * are signalled by throwing UserImplException, which skips the response call.
 */
package com.galvetix.pbxadmin.websocket;

import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.pbx.common.NoteUtils;
import com.galvetix.pbx.common.UserInfo;
import com.galvetix.pbx.common.UserManager;
import com.galvetix.pbxadmin.PbxAdminBase;
import com.galvetix.pbxadmin.PbxUserManager;
import com.galvetix.pbxadmin.numberingmanager.NumberingManager;
import com.galvetix.pbxadmin.web.PbxRoute;
import com.galvetix.pbxadmin.webservice.UserImpl;
import com.galvetix.pbxadmin.webservice.UserImplException;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.NetUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Holds only static state and static handlers, so callers use it without creating an instance; the
 * empty public constructor adds nothing.
 */
public class PALMethods {

	/**
	 * Single UserImpl shared by every handler here. The anonymous subclass overrides isValidClient
	 * to always return true, so whatever check UserImpl bases on it passes for calls made from
	 * this class. Access for PAL requests rests on the usertype and permission tests in each
	 * handler below.
	 */
	private static UserImpl uipl = new UserImpl() {
		protected boolean isValidClient() {
			return true;
		}
	};

	public PALMethods() {
	}

	/**
	 * Dispatches on the exact, case-sensitive method name; a null name fails with
	 * NullPointerException on the first equals. Any exception from a handler propagates out of
	 * this method before the response is sent.
	 */
	public static void method(PALSession palSession, String method, JSONObject params, String id) throws Exception {
		// Handlers that return nothing (recording, setPlanSwitchTimer, setExtensionProperties,
		// setAppData, setTenantProperties, setDid, setNote, deleteNote) leave this default, so the
		// client receives "OK" for them.
		Object res = "OK";

		// pal.call.control
		if (method.equals("makeCall")) {
			res = makeCall(palSession, params);
		} else if (method.equals("callforward")) {
			res = callforward(palSession, params);
		} else if (method.equals("barge")) {
			res = barge(palSession, params);
		} else if (method.equals("transfer")) {
			res = transfer(palSession, params);
		} else if (method.equals("conference")) {
			res = conference(palSession, params);
		} else if (method.equals("cancelTransfer")) {
			res = cancelTransfer(palSession, params);
		} else if (method.equals("park")) {
			res = park(palSession, params);
		} else if (method.equals("unpark")) {
			res = unpark(palSession, params);
		} else if (method.equals("startRecording")) {
			// startRecording discards the PBX reply, so the client only ever sees the default "OK"
			// here.
			startRecording(palSession, params);
		} else if (method.equals("stopRecording")) {
			stopRecording(palSession, params);
		} else if (method.equals("disconnect")) {
			res = disconnect(palSession, params);
		} else if (method.equals("command")) {
			res = command(palSession, params);
		} else if (method.equals("createAuthHeader")) {
			res = createAuthHeader(palSession, params);

			// others for GUI
		} else if (method.equals("hold")) {
			// hold and unhold share one handler; the action letter "h" or "u" becomes the last
			// fixed field of the hold command.
			res = hold(palSession, params, "h");
		} else if (method.equals("unhold")) {
			res = hold(palSession, params, "u");
		} else if (method.equals("remoteControl")) {
			res = remoteControl(palSession, params);

			// talker
		} else if (method.equals("setTalkerProperties")) {
			res = setTalkerProperties(palSession, params);
		} else if (method.equals("getTalkerInfo")) {
			res = getTalkerInfo(palSession, params);

			// room
		} else if (method.equals("setPlanSwitchTimer")) {
			setPlanSwitchTimer(palSession, params);
		} else if (method.equals("getPlanSwitchTimer")) {
			res = getPlanSwitchTimer(palSession, params);

			// pal.read.authinfo
		} else if (method.equals("getAuthInfo")) {
			res = getAuthInfo(palSession, params);

			// pal.read.productinfo
		} else if (method.equals("getProductInfo")) {
			res = getProductInfo(palSession, params);

			// pbx.user
		} else if (method.equals("createExtension")) {
			res = createExtension(palSession, params);
		} else if (method.equals("deleteExtension")) {
			res = deleteExtension(palSession, params);
		} else if (method.equals("setExtensionProperties")) {
			setExtensionProperties(palSession, params);
		} else if (method.equals("getExtensionProperties")) {
			res = getExtensionProperties(palSession, params);
		} else if (method.equals("getExtensions")) {
			res = getExtensions(palSession, params);

		} else if (method.equals("getAppData")) {
			res = getAppData(palSession, params);
		} else if (method.equals("setAppData")) {
			setAppData(palSession, params);

			// pbx.tenant
		} else if (method.equals("createTenant")) {
			res = createTenant(palSession, params);
		} else if (method.equals("listTenants")) {
			res = listTenants(palSession, params);
		} else if (method.equals("getTenantProperties")) {
			res = getTenantProperties(palSession, params);
		} else if (method.equals("setTenantProperties")) {
			setTenantProperties(palSession, params);

			// pbx.did
		} else if (method.equals("getAllDids")) {
			res = getAllDids(palSession, params);
		} else if (method.equals("setDid")) {
			setDid(palSession, params);

			// pbx.message
		} else if (method.equals("getNoteNames")) {
			res = getNoteNames(palSession, params);
		} else if (method.equals("getNote")) {
			res = getNote(palSession, params);
		} else if (method.equals("setNote")) {
			setNote(palSession, params);
		} else if (method.equals("deleteNote")) {
			deleteNote(palSession, params);

			// pbx.routevariables
		} else if (method.equals("insertRouteVariables")) {
			res = insertRouteVariables(palSession, params);
		} else if (method.equals("updateRouteVariables")) {
			res = updateRouteVariables(palSession, params);
		} else if (method.equals("updateRouteCommonVariables")) {
			res = updateRouteCommonVariables(palSession, params);
		} else if (method.equals("deleteRouteVariables")) {
			res = deleteRouteVariables(palSession, params);
		} else if (method.equals("getRouteVariables")) {
			res = getRouteVariables(palSession, params);

			// pbx.routetemplatenames
		} else if (method.equals("getRouteTemplateNames")) {
			res = getRouteTemplateNames(palSession, params);

			// pbx.user2
		} else if (method.equals("getAllUsersUC")) {
			res = getAllUsersUC(palSession, params);

			// pbx.system
		} else if (method.equals("getSystemProperties")) {
			res = getSystemProperties(palSession, params);

		} else {
			// Thrown before palSession.response, so no result is sent for this id from here.
			throw new UserImplException("Unknown method. method=" + method);
		}

		// Reached only when the chosen handler returned normally; res is either the handler's
		// value or the "OK" default.
		palSession.response(res, id);
	}

	/**
	 * Only an SA session with UserManager.TNT true may pick the tenant from params. The value can
	 * then be null when the key is absent, which handlers report as a missing tenant, or "". Every
	 * other session is pinned to its own palSession.tenant, whatever params say.
	 */
	public static String getTenant(PALSession palSession, JSONObject params) {
		if (UserManager.TNT) {
			if (palSession.usertype == PALSession.USERTYPE_SA) {
				return (String) params.get("tenant"); // allows ""
			}
		}
		return palSession.tenant;
	}

	/**
	 * Returns def when the key is absent or maps to JSON null; a non-string value fails with
	 * ClassCastException on the cast.
	 */
	public static String getParam(JSONObject params, String key, String def) {
		String val = (String) params.get(key);
		return val != null ? val : def;
	}

	/**
	 * Prefers "talker_id" and falls back to the short "tid" key. An empty string under either key
	 * counts as absent, so the result is either null or non-empty. Example: {talker_id:"",
	 * tid:"42"} yields "42"; {tid:""} yields null.
	 */
	public static String getTalkerID(JSONObject params) {
		String tid = (String) params.get("talker_id");
		if (tid != null && tid.length() != 0) {
			return tid;
		}
		tid = (String) params.get("tid");
		if (tid == null) return null;
		return (tid.length() == 0) ? null : tid;
	}

	/**
	 * Same lookup rule as getTalkerID, for "room_id" with fallback "rid"; empty values are treated
	 * as missing.
	 */
	public static String getRoomID(JSONObject params) {
		String rid = (String) params.get("room_id");
		if (rid != null && rid.length() != 0) {
			return rid;
		}
		rid = (String) params.get("rid");
		if (rid == null) return null;
		return (rid.length() == 0) ? null : rid;
	}

	//
	// pal.call.control
	//

	public static String makeCall(PALSession palSession, JSONObject params) throws Exception {
		// Tenant resolution comes first, so a request without a usable tenant is rejected before
		// any permission check.
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		// "user" is the acting extension; when it is absent, the caller number "from" stands in
		// for it.
		String self = (String) params.get("user");
		String from = (String) params.get("from");
		// "to" is converted to a String array, so one request can carry several destination
		// numbers.
		String to[] = PALSession.toStringArray(params.get("to"));
		String type = (String) params.get("type");

		if (self == null) {
			self = from;
		}
		// When omitted, type defaults to "2", which is passed unchanged to callControl_mt.
		if (type == null) {
			type = "2";
		}

		// A plain user may only place calls as themselves: self must equal the login name, and
		// from is then overwritten with self, so a different caller number in params has no
		// effect. If both user and from are absent, self is null, equals returns false and the
		// request is refused.
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			// check self
			if (!palSession.login_user.equals(self)) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}

			from = self;
		}

		// optional parameters
		String time = (String) params.get("time-talk");
		// A missing talk time is sent as an empty string rather than null.
		if (time == null) {
			time = "";
		}
		String pageS = (String) params.get("page");
		// Paging is enabled only for "true" or "on" in any letter case; any other value, or no
		// value, leaves it off.
		boolean pagingFlag = "true".equalsIgnoreCase(pageS) || "on".equalsIgnoreCase(pageS);
		String param = (String) params.get("callparam");

		// call
		String ret = uipl.callControl_mt(tenant, self, from, to, type, time, pagingFlag, param);

		// Strips the "succeeded:" prefix so the client gets only what follows it. Example:
		// "succeeded:abc" becomes "abc". Any other reply is returned unchanged as the result.
		if (ret.startsWith("succeeded:")) {
			ret = ret.substring("succeeded:".length());
		}
		return ret;
	}

	/**
	 * Plain users need hasCallControl; admin and SA sessions pass without it.
	 */
	public static String callforward(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}
		String roomID = getRoomID(params);
		if (roomID == null) {
			throw new UserImplException("room_id is required.");
		}

		// Every listed user is forwarded. Example: tenant "t1", room "r5" and users ["101","102"]
		// give the parameter string "t1 r5 101 102".
		String users[] = PALSession.toStringArray(params.get("user"));
		String command = StringUtil.join(users, " ");

		return PbxAdminBase.sendCommandToPbxAsync("callforwarding", tenant + ' ' + roomID + ' ' + command, null);
	}

	public static String barge(PALSession palSession, JSONObject params) throws Exception {
		// Same gate as callforward: plain users must hold call control.
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}
		String user = (String) params.get("user");
		if (user == null) {
			throw new UserImplException("user is required.");
		}
		// The talker to supervise is required; user names the supervising extension.
		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("taker_id is required.");
		}

		// listen is "false" only when sent exactly as "false"; anything else, including absence or
		// "FALSE", becomes "true".
		String listen = (String) params.get("listen");
		if (!"false".equals(listen)) {
			listen = "true";
		}
		String speak = (String) params.get("speak");
		// speak keeps "false" or "tutor" and otherwise becomes "true", so the PBX always receives
		// one of three values.
		if (!"false".equals(speak) && !"tutor".equals(speak)) {
			speak = "true";
		}
		
		// Example: tenant "t1", talker "55", user "101", listen absent and speak "tutor" give "t1
		// 55 101 true tutor".
		return PbxAdminBase.sendCommandToPbxAsync("supervise", tenant + ' ' + tid + ' ' + user + ' ' + listen + ' ' + speak, null);
	}

	/**
	 * Has no hasCallControl gate; instead, every plain user's login name is appended to the
	 * command, whether or not hasCallControl is set. The other talker commands append it only when
	 * call control is missing.
	 */
	public static String transfer(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		// The destination comes from "to", or from "user" when "to" is absent; only when both are
		// missing is the request refused.
		String to = (String) params.get("to");
		if (to == null) {
			String user = (String) params.get("user");
			if (user == null) {
				throw new UserImplException("to is required.");
			}
			to = user;
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("talker_id is required.");
		}

		String mode = (String) params.get("mode");
		// An empty mode counts as missing, so "" and null both select "attended".
		if (mode == null || mode.length() == 0) {
			mode = "attended"; // default
		}

		// Optional talker properties go out as a separate talkerprop command before the transfer
		// itself. Its return value is ignored, so an unsuccessful property update does not stop
		// the transfer.
		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER ? palSession.login_user : null);
		}

		// Example: tenant "t1", talker "55", to "200", default mode and plain user "101" give "t1
		// 55 200 attended 101".
		String cmdparam = tenant + ' ' + tid + ' ' + to + ' ' + mode;
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("transfer", cmdparam, null);
	}

	/**
	 * Conference a talker. A plain user without call control has their login name attached both to
	 * any property update and to the command. Users with call control, admins and SA send just
	 * tenant and talker.
	 */
	public static String conference(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("taler_id is required.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		// Parameter string is "tenant talker", optionally followed by the login name, e.g. "t1 55
		// 101".
		String cmdparam = tenant + ' ' + tid;
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("conference", cmdparam, null);
	}

	/**
	 * Same checks and parameter layout as conference, but sends "park_cancel" to the PBX.
	 */
	public static String cancelTransfer(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("taler_id is required.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		String cmdparam = tenant + ' ' + tid;
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("park_cancel", cmdparam, null);
	}

	/**
	 * Parks a talker, optionally at a given park number.
	 */
	public static String park(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("taker_id is required.");
		}

		// Fields are appended in order tenant, talker, optional number, optional login name.
		// Example: number "701" from a plain user "101" without call control gives "t1 55 701
		// 101".
		String cmdparam = tenant + ' ' + tid;

		String num = (String) params.get("number");
		if (num != null) {
			cmdparam += ' ' + num;
		}

		// Properties are sent before the login name is added to cmdparam; setTalkerPropertiesSub
		// builds its own string, so the order affects only when the two commands go out.
		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("callpark", cmdparam, null);
	}

	/**
	 * Picks up a parked call from park number num onto extension user.
	 */
	public static String unpark(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String num = (String) params.get("number");
		if (num == null) {
			throw new UserImplException("number is required.");
		}

		String user = (String) params.get("user");
		if (user == null) {
			throw new UserImplException("user is required.");
		}
		// A plain user without call control may only retrieve a parked call to their own
		// extension. Users with call control, admins and SA may name any user.
		if (palSession.usertype == PALSession.USERTYPE_USER
				&& !palSession.hasCallControl && !user.equals(palSession.login_user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		// Example: tenant "t1", number "701" and user "101" give "t1 701 101".
		return PbxAdminBase.sendCommandToPbxAsync("pickup_callpark", tenant + ' ' + num + ' ' + user, null);
	}

	/**
	 * Turns recording on for one talker; the PBX reply is dropped, and the dispatcher answers
	 * "OK".
	 */
	public static void startRecording(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("talker_id is required.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		// The fixed " on" flag sits between the talker and the optional login name, e.g. "t1 55 on
		// 101".
		String cmdparam = tenant + ' ' + tid + " on";
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		PbxAdminBase.sendCommandToPbxAsync("recording", cmdparam, null);
	}

	/**
	 * Mirror of startRecording, sending the "off" flag with the same "recording" command.
	 */
	public static void stopRecording(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("talker_id is required.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		String cmdparam = tenant + ' ' + tid + " off";
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		PbxAdminBase.sendCommandToPbxAsync("recording", cmdparam, null);
	}

	/**
	 * With a talker id it ends that talker with "callend". Without one it closes the whole room
	 * instead, which a plain user without call control may not do.
	 */
	public static String disconnect(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			String rid = getRoomID(params);
			if (rid == null) {
				throw new UserImplException("room_id or talker_id is required.");
			} else {
				if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
					throw new UserImplException("You are not authorized to perform this operation.");
				}
				// An optional delay is appended to the room id as given, e.g. "t1 r5 30".
				String cmdparam = tenant + ' ' + rid;
				String delay = (String) params.get("delay");
				if (delay != null) {
					cmdparam += ' ' + delay;
				}
				return PbxAdminBase.sendCommandToPbxAsync("closeroom", cmdparam, null);
			}
		}

		// This part runs only when a talker id was found; the room branch above has already
		// returned.
		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		String cmdparam = tenant + ' ' + tid;
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("callend", cmdparam, null);
	}

	/**
	 * Passes an arbitrary command straight to a chosen server; limited to SA sessions.
	 */
	public static String command(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String cmd = (String) params.get("command");
		if (cmd == null) {
			throw new UserImplException("cmd is required.");
		}

		// param and text become the command's two extra arguments and may be null.
		String subhead = (String) params.get("param");
		String addinfo = (String) params.get("text");
		String server = (String) params.get("target");

		String res;
		// "target" picks the destination: "ms" the media server, "proxy" the SIP admin side, and
		// null, empty or "pbx" the PBX.
		if ("ms".equals(server)) { // media server
			res = PbxAdminBase.sendCommandToMediaServerAsync(cmd, subhead, addinfo);
		} else if ("proxy".equals(server)) {
			res = SipAdminBase.sendCommandAsync(cmd, subhead, addinfo);
		} else if (server == null || server.length() == 0 || "pbx".equals(server)) { // PBX
			res = PbxAdminBase.sendCommandToPbxAsync(cmd, subhead, addinfo);
		} else {
			// Any other target must give a positive integer and is used as a PBX server id. toInt
			// is given 0 as its default, so a target that yields zero or less is rejected.
			int server_id = StringUtil.toInt(server, 0);
			if (server_id > 0) { // PBX (id directly)
				res = PbxAdminBase.sendCommandAsync(cmd, subhead, addinfo, server_id);
			} else {
				throw new UserImplException("target is invalid. target=" + server);
			}
		}

		return res;
	}

	/**
	 * Sets properties on a talker without issuing another call action. For a plain user the login
	 * name is attached whether or not hasCallControl is set.
	 */
	public static String setTalkerProperties(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("talker_id is required.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		// A missing properties object is refused here, while the other handlers simply skip the
		// update when it is absent.
		if (props == null) {
			throw new UserImplException("properties not required.");
		}

		return setTalkerPropertiesSub(palSession, tenant, tid, props, 
									(palSession.usertype == PALSession.USERTYPE_USER) ? palSession.login_user : null);
	}

	/**
	 * Builds "tenant talker key=value;key=value; [user]" with each key and value URL-encoded as
	 * UTF-8, and sends it as "talkerprop". An empty map yields a string beginning with "failed."
	 * instead of an exception, which the callers above ignore. Example: {"vol":"3"}, tenant "t1",
	 * talker "55" and user "101" give "t1 55 vol=3; 101".
	 */
	private static String setTalkerPropertiesSub(PALSession palSession, String tenant, String tid, JSONObject props, String user) throws Exception {
		if (props.size() == 0) {
			// failed properties not found
			return "failed. properties not found.";
		}

		StringBuilder cmdparam = new StringBuilder();
		cmdparam.append(tenant).append(' ');
		cmdparam.append(tid).append(' ');
		boolean properties_found = false;
		for (Iterator props_iter = props.entrySet().iterator(); props_iter.hasNext();) {
			Map.Entry imap = (Map.Entry) props_iter.next();
			String key = (String) imap.getKey();
			// Numbers and booleans are turned into text with String.valueOf; a JSON null stays
			// null and is passed to encodeURLParam as is.
			String val = (imap.getValue() == null) ? null : String.valueOf(imap.getValue());
			cmdparam.append(NetUtil.encodeURLParam(key, "UTF8")).append('=').append(NetUtil.encodeURLParam(val, "UTF8"));
			// Every pair, including the last, ends with ';'.
			cmdparam.append(';');
			properties_found = true;
		}
		if (!properties_found) {
			// failed properties not found
			return "failed. properties not found";
		}

		// The user suffix is added only when non-empty, so callers pass null to leave it off.
		if (user != null && user.length() > 0) {
			cmdparam.append(' ').append(user);
		}

		return PbxAdminBase.sendCommandToPbxAsync("talkerprop", cmdparam.toString(), null);
	}

	/**
	 * Reads talker details from the PBX; room_id is always required. Without a talker id it
	 * returns a JSON array with every talker in the room; with one it returns a single JSON
	 * object.
	 */
	public static JSONAware getTalkerInfo(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String roomID = getRoomID(params);
		if (roomID == null) {
			throw new UserImplException("room_id is required.");
		}

		String tid = getTalkerID(params);
		if (tid == null) { //getTalkerInfos
			{
				StringBuilder cmdparam = new StringBuilder();
				cmdparam.append(tenant).append(' ');
				cmdparam.append(roomID);

				// Reply is one line per talker of comma-separated fields; a reply starting with
				// "failed:" is raised as an exception carrying that text.
				String res = PbxAdminBase.sendCommandToPbxAsync("pbx.gettalkerinfos", cmdparam.toString(), null);
				if (res.startsWith("failed:")) {
					throw new UserImplException(res);
				}

				StringTokenizer talkerInfos = new StringTokenizer(res, "\n");
				JSONArray infos = new JSONArray();
				while (talkerInfos.hasMoreTokens()) {
					String talkerinfo = talkerInfos.nextToken();
					// Fields are trimmed and mapped by position to type, user, uri_user, phone_id,
					// other_number and tag. Lines with fewer than six fields are logged and
					// skipped; extra fields are ignored.
					String[] results = StringUtil.separateToArrayWithTrim(talkerinfo, ',');
					if (results.length < 6) {
						Dump.out.error("");
						continue;
					}
					JSONObject info = new JSONObject();
					info.put("type", results[0]);
					info.put("user", results[1]);
					info.put("uri_user", results[2]);
					info.put("phone_id", results[3]);
					info.put("other_number", results[4]);
					info.put("tag", results[5]);
					infos.add(info);
				}
				return infos;
			}
		} else { //getTalkerInfo
			{
				StringBuilder cmdparam = new StringBuilder();
				cmdparam.append(tenant).append(' ');
				cmdparam.append(roomID).append(' ');
				cmdparam.append(tid);

				String res = PbxAdminBase.sendCommandToPbxAsync("pbx.gettalkerinfo", cmdparam.toString(), null);
				if (res.startsWith("failed:")) {
					throw new UserImplException(res);
				}
				String[] results = StringUtil.separateToArrayWithTrim(res, ',');
				// Unlike the list form, a short single-talker reply is raised as an error rather
				// than skipped.
				if (results.length < 6) {
					throw new UserImplException(res);
				}
				JSONObject info = new JSONObject();
				info.put("type", results[0]);
				info.put("user", results[1]);
				info.put("uri_user", results[2]);
				info.put("phone_id", results[3]);
				info.put("other_number", results[4]);
				info.put("tag", results[5]);
				return info;
			}
		}
	}

	//
	// pal.read.authinfo
	//

	public static JSONAware getAuthInfo(PALSession palSession, JSONObject params) throws Exception {
		// Returns the SIP directory record for a number: username, password and description.
		String username = (String) params.get("username");
		if (username == null) {
			throw new UserImplException("username is required.");
		}
		// Surrounding whitespace is trimmed, so a blank username is refused the same way as a
		// missing one.
		username = username.trim();
		if (username.length() == 0) {
			throw new UserImplException("username is required.");
		}
		
		// A non-SA caller must name a number known to the numbering manager, in their own tenant
		// when UserManager.TNT is set. Admins may then read any such number; plain users only one
		// whose row maps to their login.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			NumberingManager.PTU row = PbxAdminBase.nm.getByPnumber(username);
			if (row == null) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}
			if (UserManager.TNT) {
				if (!row.tenant.equals(palSession.tenant)) {
					throw new UserImplException("You are not authorized to perform this operation.");
				}
			}
			if (!(palSession.usertype == PALSession.USERTYPE_ADMIN || row.user.equals(palSession.login_user))) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}
		}

		UserRecord ur = null;
		try {
			// Lookup uses the trimmed username with empty strings for the other three arguments.
			ur = SipAdminBase.dbUsers.lookup(username, "", "", "");
		} catch (Throwable e) {
			Dump.out.error("", e);
			throw new UserImplException("Could not look up the user. username=" + username);
		}
		if (ur == null) {
			throw new UserImplException("Unknown user name. username=" + username);
		}
		JSONObject res = new JSONObject();
		res.put("username", ur.username);
		res.put("password", ur.password);
		res.put("description", ur.desc);
		return res;
	}

	//
	// pal.read.productinfo
	//

	public static JSONAware getProductInfo(PALSession palSession, JSONObject params) throws Exception {
		// Ignores both the session and params, which is why main can call it with nulls.
		return PbxAdminBase.getProductInfo();
	}

	//
	// others for GUI
	//

	public static String hold(PALSession palSession, JSONObject params, String holdAction) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("taker_id is required.");
		}

		// holdAction is fixed into the string before properties are sent; the login name, when
		// needed, is appended after it, e.g. "t1 55 h 101".
		String cmdparam = tenant + ' ' + tid + ' ' + holdAction;

		JSONObject props = (JSONObject) params.get("properties");
		if (props != null) {
			setTalkerPropertiesSub(palSession, tenant, tid, props,
									palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl
									? palSession.login_user : null);
		}

		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("hold", cmdparam, null);
	}

	/**
	 * Forwards a remote-control action for a talker to the PBX.
	 */
	public static String remoteControl(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Tenant not found.");
		}

		String tid = getTalkerID(params);
		if (tid == null) {
			throw new UserImplException("talker_id is required.");
		}

		String event = (String) params.get("action");
		// Unlike the other commands, the action comes first and the tenant second, e.g. "answer t1
		// 55 101" for action "answer".
		String cmdparam = event + " " + tenant + " " + tid;
		if (palSession.usertype == PALSession.USERTYPE_USER && !palSession.hasCallControl) {
			cmdparam += ' ' + palSession.login_user;
		}

		return PbxAdminBase.sendCommandToPbxAsync("remotecontroll.eventnotify", cmdparam, null);
	}

	//
	// pal.lock.app_data
	//

	public static JSONAware getAppData(PALSession palSession, JSONObject params) throws Exception {
		// Reads stored application data for an extension, defaulting to the caller's own login
		// when extension is omitted.
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");
		if (user == null) {
			user = palSession.login_user;
		}
		if (!palSession.canReadExtension(user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		// data_id selects which stored file of the extension is read; UserInfo derives the file
		// name from it.
		String data_id = (String) params.get("data_id");
		PbxUserManager puManager = PbxAdminBase.getUserManager(tenant);
		if (puManager == null) {
			throw new UserImplException("Invalid parameters: Unkown tenant. " + tenant);
		}

		UserInfo userinfo = puManager.getUserInfo(user);
		if (userinfo == null) {
			throw new UserImplException("Invalid parameters: Extension not exist. " + user);
		}

		String dataFileName = userinfo.getAppDataFileName(data_id);

		try {
			// File content is returned as is, wrapped in RawJsonString so it is not parsed or
			// re-encoded.
			String rawdata = UserManager.faccess.read(dataFileName, "UTF8");
			return new RawJsonString(rawdata);
		} catch (FileNotFoundException e) {
			throw new UserImplException("Data Not Found." + "data=" + dataFileName);
		} catch (IOException e) {
			throw new UserImplException("Data Not Found." + "data=" + dataFileName);
		}
	}

	/**
	 * Stores application data for an extension. Unlike getAppData, extension has no default here
	 * and goes straight to canWriteExtension.
	 */
	public static void setAppData(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");
		if (!palSession.canWriteExtension(user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		String data_id = (String) params.get("data_id");
		PbxUserManager puManager = PbxAdminBase.getUserManager(tenant);
		if (puManager == null) {
			throw new UserImplException("Invalid parameters: Unkown tenant. " + tenant);
		}
		UserInfo userinfo = puManager.getUserInfo(user);
		if (userinfo == null) {
			throw new UserImplException("Invalid parameters: Extension not exist. " + user);
		}
		String dataFileName = userinfo.getAppDataFileName(data_id);

		Object data = params.get("data");
		// data must already be a parsed JSON object or array; a plain string or number is refused.
		// It is written back out with toJSONString, so the stored text is the serializer's form,
		// not the client's original bytes.
		if (false == data instanceof JSONAware) {
			throw new UserImplException("Invalid parameters: data should be json format.");
		}

		File f = new File(dataFileName);
		File dir = f.getParentFile();
		// Creates any missing parent directories before the first write of a new file.
		if (false == dir.isDirectory()) {
			dir.mkdirs();
		}
		UserManager.faccess.write(f.getAbsolutePath(), ((JSONAware) data).toJSONString(), "UTF8");
	}

	//
	// pbx.user
	//

	public static String createExtension(PALSession palSession, JSONObject params) throws Exception {
		// Plain users are refused; admins and SA may create extensions in their resolved tenant.
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");
		String pwd = (String) params.get("password");
		String lpwd = (String) params.get("login_password");
		// type defaults to "user" when absent.
		String type = getParam(params, "type", "user");

		// The creation result is returned as its string form.
		return String.valueOf(uipl.createUser_mt(tenant, user, pwd, lpwd, type));
	}

	public static String deleteExtension(PALSession palSession, JSONObject params) throws Exception {
		// Same rule as createExtension: only admin and SA sessions may delete.
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");

		return String.valueOf(uipl.deleteUser_mt(tenant, user));
	}

	/**
	 * extension may be a JSON array, a string or absent (the caller's own login). For an array,
	 * each entry is checked in turn and the first one the session may not read aborts the whole
	 * request. The result is then an array of value arrays in extension order.
	 */
	public static JSONAware getExtensionProperties(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}

		Object users = params.get("extension");

		if (users instanceof JSONArray) {
			JSONArray retarr = new JSONArray();
			JSONArray usersarr = (JSONArray) users;
			for (int userpos = 0; userpos < usersarr.size(); userpos++) {
				String user = usersarr.get(userpos).toString();
				if (!palSession.canReadExtension(user)) {
					throw new UserImplException("You are not authorized to perform this operation.");
				}
				// property_names is read again for each extension; each value array lines up with
				// these names by index.
				JSONArray keysarr = (JSONArray) params.get("property_names");
				String[] keys = new String[keysarr.size()];
				for (int i = 0; i < keysarr.size(); i++) {
					keys[i] = String.valueOf(keysarr.get(i));
				}
				String[] vals = uipl.getUserProperties_mt(tenant, user, keys);
				retarr.add(PALSession.toJSONArray(vals));
			}
			return retarr;
		} else {
			// else -> String or null
			String user;
			// Absent extension means the caller's own login; any other non-array value is used
			// through toString.
			if (users == null) {
				user = palSession.login_user;
			} else {
				user = users.toString();
			}
			if (!palSession.canReadExtension(user)) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}
			JSONArray keysarr = (JSONArray) params.get("property_names");
			String[] keys = new String[keysarr.size()];
			for (int i = 0; i < keysarr.size(); i++) {
				keys[i] = String.valueOf(keysarr.get(i));
			}
			String[] vals = uipl.getUserProperties_mt(tenant, user, keys);
			return PALSession.toJSONArray(vals);
		}
	}

	/**
	 * Property names a plain user can never change through setExtensionProperties, whatever the
	 * useracc settings say.
	 */
	public static String[] USER_NO_WRITE_KEYS = {"pal.control.call", "pal.read.extension", "admin",};

	/**
	 * A property is writable by plain users only if it is not in USER_NO_WRITE_KEYS and the PBX
	 * property "useracc.<name>" is "0" or unset (default "0"). Example: for "foo", useracc.foo=1
	 * blocks it.
	 */
	public static boolean canWriteProperty(String propName) {
		// USER_NO_WRITE_KEYS check
		if (Util.getArrayIndexOf(USER_NO_WRITE_KEYS, propName) >= 0) {
			return false;
		}

		// setting check
		if ("0".equals(PbxAdminBase.getPbxProperties().getProperty("useracc." + propName, "0")) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Writes extension properties as parallel key and value arrays.
	 */
	public static void setExtensionProperties(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}

		String user = (String) params.get("extension");
		if (!palSession.canWriteExtension(user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		JSONObject props = (JSONObject) params.get("properties");
		ArrayList keysarr = new ArrayList(props.size());
		ArrayList valsarr = new ArrayList(props.size());
		// Keys and values are added together, so index i in keysarr always pairs with index i in
		// valsarr after skipping.
		for (Iterator keys = props.entrySet().iterator(); keys.hasNext();) {
			Map.Entry keyvalue = (Map.Entry) keys.next();
			String key = String.valueOf(keyvalue.getKey());

			// Only plain users are filtered; forbidden keys are dropped silently rather than
			// rejected, and admins and SA write every key.
			if (palSession.usertype == PALSession.USERTYPE_USER && canWriteProperty(key) == false) {
				continue;
			}

			keysarr.add(key);
			// Values are converted with String.valueOf, so numbers and booleans are stored as
			// text.
			valsarr.add(String.valueOf(keyvalue.getValue()));
		}

		uipl.setUserProperties_mt(tenant, user, (String[]) keysarr.toArray(new String[keysarr.size()]), (String[]) valsarr.toArray(new String[valsarr.size()]));
	}

	/**
	 * Reads a plan switch timer for an extension the session may read.
	 */
	public static String getPlanSwitchTimer(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");
		if (!palSession.canReadExtension(user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		// An absent number reaches toInt as the text "null" through String.valueOf, with 1 as the
		// default.
		int id = StringUtil.toInt(String.valueOf(params.get("number")), 1); // default 1
		return uipl.getPlanSwitchTimer_mt(tenant, user, id);
	}

	/**
	 * Write counterpart of getPlanSwitchTimer, requiring write access; schedule is passed
	 * unchanged.
	 */
	public static void setPlanSwitchTimer(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		String user = (String) params.get("extension");
		if (!palSession.canWriteExtension(user)) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		int id = StringUtil.toInt(String.valueOf(params.get("number")), 1); // default 1
		String plan = (String) params.get("schedule");
		uipl.setPlanSwitchTimer_mt(tenant, user, id, plan);
	}

	/**
	 * Lists extensions of the tenant whose names match a pattern.
	 */
	public static JSONAware getExtensions(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		// Admin and SA sessions always pass; a plain user passes only if extensionRead equals
		// PALSession.ALL.
		if (!((palSession.usertype != PALSession.USERTYPE_USER) || (palSession.extensionRead == PALSession.ALL))) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		String regexp = (String) params.get("pattern");
		if (regexp == null) {
			// Default pattern ".*" matches every name.
			regexp = ".*";
		}
		// limit defaults to -1 when absent; it is passed through as the count.
		int count = StringUtil.toInt(String.valueOf(params.get("limit")), -1); // default -1
		String type = (String) params.get("type");
		if (type == null) {
			type = "user";
		}
		String[][] res = uipl.listUsers_mt(tenant, regexp, type, count);
		return PALSession.toJSONArray(res);
	}

	/**
	 * Lists users for a tenant with the tnt_CHAT flag set; plain users and unknown tenants are
	 * refused.
	 */
	public static JSONAware getAllUsersUC(PALSession palSession, JSONObject params) throws Exception {
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}
		PbxUserManager puManager = PbxAdminBase.getUserManager(tenant);
		if (puManager == null) {
			throw new UserImplException("Invalid Tenant Name: " + tenant);
		}
		if (!(puManager.tnt_CHAT)) {
			throw new UserImplException("Access not allowed.:" + tenant);
		}
		String[][] res = puManager.getAllUsersForUC();
		return PALSession.toJSONArray(res);
	}

	//
	// pbx.tenant
	//

	public static String createTenant(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = (String) params.get("tenant");
		return String.valueOf(uipl.createTenant_mt(tenant));
	}

	public static JSONAware listTenants(PALSession palSession, JSONObject params) throws Exception {
		// SA only; returns every tenant name as a JSON array.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String[] res = uipl.listTenants();
		return PALSession.toJSONArray(res);
	}

	/**
	 * SA only. The tenant must be named in params, and the returned values line up with
	 * property_names by index.
	 */
	public static JSONAware getTenantProperties(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = (String) params.get("tenant");
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		JSONArray keysarr = (JSONArray) params.get("property_names");
		String[] keys = new String[keysarr.size()];
		for (int i = 0; i < keysarr.size(); i++) {
			keys[i] = String.valueOf(keysarr.get(i));
		}
		String[] vals = uipl.getTenantProperties_mt(tenant, keys);
		return PALSession.toJSONArray(vals);
	}

	/**
	 * SA only; copies the properties map into two arrays sized to the map.
	 */
	public static void setTenantProperties(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = (String) params.get("tenant");
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}
		JSONObject props = (JSONObject) params.get("properties");
		String[] keys = new String[props.size()];
		String[] vals = new String[props.size()];
		// counter indexes both arrays together, so keys[i] always pairs with vals[i].
		int counter = 0;
		for (Iterator kvtr = props.entrySet().iterator(); kvtr.hasNext();) {
			Map.Entry keyvalue = (Map.Entry) kvtr.next();
			keys[counter] = String.valueOf(keyvalue.getKey());
			vals[counter] = String.valueOf(keyvalue.getValue());
			counter++;
		}
		uipl.setTenantProperties_mt(tenant, keys, vals);
	}

	//
	// pbx.did
	//

	public static JSONAware getAllDids(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}

		PbxUserManager puManager = PbxAdminBase.getUserManager(tenant);
		if (puManager == null) {
			throw new UserImplException("Invalid Tenant Name: " + tenant);
		}

		// read dids
		PbxRoute.TenantRouteVals[] trvals = PbxRoute.getTenantRouteVals(tenant, (palSession.usertype == PALSession.USERTYPE_SA));
		JSONArray dids = new JSONArray();
		for (int dp = 0; dp < trvals.length; dp++) {
			PbxRoute.TenantRouteVals trv = trvals[dp];
			for (int i = 0; i < trv.data.length; i++) {
				String[] vals = trv.data[i];

				JSONObject newdid = new JSONObject();
				dids.add(newdid);

				newdid.put("template", trv.routename);
				newdid.put("name", vals[2]);
				// Column 0 holds "1" for enabled, reported as the text "true" or "false".
				newdid.put("enabled", String.valueOf(vals[0].equals("1")));

				ArrayList cfsarr = trv.cfs.cf;
				for (int cfpos = 0; cfpos < cfsarr.size(); cfpos++) {
					PbxRoute.CustomField cf = (PbxRoute.CustomField) cfsarr.get(cfpos);

					// visible check
					if ((UserManager.TNT && (palSession.usertype != PALSession.USERTYPE_SA)) ? cf.show_tenant_list : cf.show_list) {
					} else {
						continue;
					}

					// password
					if ("v_password".equals(cf.vname) == true) {
						if (UserImpl.HIDE_ROUTE_PW == false) {
							newdid.put("password", EasyCryptoUtil.dec(vals[3]));
						}
						continue;
					}

					// normal
					String value = PbxRoute.getOneData(vals, cf.vname, PbxRoute.VAL_CHAR);
					if (value == null) {
						value = cf.initval;
					}
					newdid.put(cf.vname, value);
				}
			}
		}

		return dids;
	}

	/**
	 * Adds or updates one DID row in a route template. Header slots 0 to 3 hold enabled, tenant,
	 * name and password, and per-char data slots follow.
	 */
	public static void setDid(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			throw new UserImplException("Invalid parameters: tenant is required.");
		}

		PbxUserManager puManager = PbxAdminBase.getUserManager(tenant);
		if (puManager == null) {
			throw new UserImplException("Invalid Tenant Name: " + tenant);
		}

		// Tells mergeAndSaveOneVal whether a password was supplied; it is cleared when none is
		// sent or when tenant admins may not edit it.
		boolean pw_arg_given = true;

		char[] chars = PbxRoute.VAL_CHAR;
		String routename = (String) params.get("template");

		// 6 header fields followed by 9 data fields per value char
		String[] vals = new String[6 + chars.length * 9];
		PbxRoute.initValHeader(vals);
		vals[2] = (String) params.get("name");
		// A DID is disabled only when enabled is sent exactly as "false"; anything else stores
		// "1".
		vals[0] = "false".equals(params.get("enabled")) ? "0" : "1";

		// password
		vals[3] = (String) params.get("password");
		if (vals[3] == null) {
			vals[3] = "";
			pw_arg_given = false;
		} else {
			// Non-empty passwords are encrypted before storage; an empty string stays empty yet
			// still counts as given.
			if (vals[3].length() > 0) {
				vals[3] = EasyCryptoUtil.enc(vals[3]);
			}
		}

		vals[1] = tenant;

		// custom fields
		PbxRoute.CustomFieldSet cfs = PbxRoute.getCustomFieldInfo(routename, chars[0]);
		if (cfs == null) {
			cfs = new PbxRoute.CustomFieldSet();
			cfs.cf = PbxRoute.getDefaultCustomFields(chars);
		}

		// acc check
		if (UserManager.TNT && (palSession.usertype == PALSession.USERTYPE_ADMIN) && (cfs.acc == 0)) {
			throw new UserImplException("You are not authorized to perform this operation. acc=0");
		}

		ArrayList cfsarr = cfs.cf;

		// password check
		if (UserManager.TNT && (palSession.usertype == PALSession.USERTYPE_ADMIN)) {
			for (int i = 0; i < cfsarr.size(); i++) {
				PbxRoute.CustomField cf = (PbxRoute.CustomField) cfsarr.get(i);

				if (cf.editable_by_tenant == false) {
					if ("v_password".equals(cf.vname) == true) {
						pw_arg_given = false;
						vals[3] = "";
						continue;
					}
					// not v_password: remove from params
					params.remove(cf.vname);
				}
			} // for
		}

		// Params named by a value char plus digit 1 to 9 fill the data slots at 6 + (dn - 1) + vi
		// * 9. Example: the second char with digit 3 lands in slot 6 + 2 + 9 = 17.
		for (int vi = 0; vi < chars.length; vi++) {
			char v = chars[vi];
			for (int dn = 1; dn <= 9; dn++) {
				String data = (String) params.get(v + String.valueOf(dn));
				if (data != null) {
					vals[6 + dn - 1 + vi * 9] = data;
				}
			}
		}

		String mode = (String) params.get("mode");
		// Only mode "new" adds a row; any other value, or none, updates an existing one.
		boolean addNew = "new".equals(mode);

		if (UserManager.TNT) {
			// precreate check
			if (addNew && (palSession.usertype == PALSession.USERTYPE_ADMIN)) {
				throw new UserImplException("Invalid parameters: You are not authorized to perform this operation. mode=" + mode);
			}
		}

		// The add and update flags are opposites; false means the row already existed on add or
		// was missing on update.
		if (PbxRoute.mergeAndSaveOneVal(routename, vals, false, pw_arg_given, addNew, addNew == false)) {
		} else {
			if (addNew) {
				throw new UserImplException("Route already exists.");
			} else {
				throw new UserImplException("Route does not exists.");
			}
		}

		// reload
		UserManager.updatedNotify("u-a," + routename + ",.txt");
		return;
	}

	//
	// pbx.message
	//
	public static JSONAware getNoteNames(PALSession palSession, JSONObject params) throws Exception {
		boolean privileged = (palSession.usertype != PALSession.USERTYPE_USER);
		String tenant = getTenant(palSession, params);
		if (tenant == null) {
			// A null tenant falls back to UserManager.SINGLE_TENANT.
			tenant = UserManager.SINGLE_TENANT;
		}

		String[] result = NoteUtils.getNameList(tenant, privileged, -1, true);
		return PALSession.toJSONArray(result);
	}

	/**
	 * Reads one note. The stored array holds description at 0, useraccess at 1 and text at 2, and
	 * a null description counts as not found.
	 */
	public static JSONAware getNote(PALSession palSession, JSONObject params) throws Exception {
		boolean normalUser = (palSession.usertype == PALSession.USERTYPE_USER);
		String tenant = getTenant(palSession, params);
		String noteid = (String) params.get("name");
		// Note ids get a "tenant." prefix unless the tenant is null or SINGLE_TENANT. Example:
		// tenant "t1" and name "memo" give "t1.memo".
		if (tenant != null && !UserManager.SINGLE_TENANT.equals(tenant)) {
			noteid = tenant + '.' + noteid;
		}

		String[] res = NoteUtils.readFromFile(noteid);
		if (res == null || res[0] == null) {
			throw new UserImplException("Note not found. " + noteid);
		}

		if (normalUser) {
			// bizcheck
			if ("0".equals(res[1])) {
				throw new UserImplException("Access not allowed. " + noteid);
			}
		}

		JSONObject notedat = new JSONObject();
		notedat.put("name", noteid);
		notedat.put("useraccess", res[1]);
		notedat.put("description", res[0]);
		notedat.put("note", res[2]);
		return notedat;
	}

	/**
	 * Creates or updates a note, using the same tenant-prefixed id as getNote.
	 */
	public static void setNote(PALSession palSession, JSONObject params) throws Exception {
		boolean normalUser = (palSession.usertype == PALSession.USERTYPE_USER);

		String tenant = getTenant(palSession, params);
		String noteid = (String) params.get("name");
		if (tenant != null && !UserManager.SINGLE_TENANT.equals(tenant)) {
			noteid = tenant + '.' + noteid;
		}
		// A missing useraccess becomes the text "null" here, which later falls to toShort's
		// default.
		String useraccess = String.valueOf(params.get("useraccess"));
		String description = (String) params.get("description");
		String note = (String) params.get("note");

		String[] oldnoteval = null;
		try {
			// A missing file is not an error here; it simply means the note is new.
			oldnoteval = NoteUtils.readFromFile(noteid);
		} catch (FileNotFoundException e) {
			;
		}

		boolean update = false;
		if (oldnoteval != null && oldnoteval[0] != null) {
			update = true;
		}

		if (update) {
			// When updating, a plain user may change only notes with useraccess "2", and the level
			// itself is kept.
			if (normalUser) {
				// bizcheck
				if (("2".equals(oldnoteval[1])) == false) {
					throw new UserImplException("Access not allowed. " + noteid);
				}
				useraccess = oldnoteval[1];
			} else {
				// useraccess check
				boolean validUserAccess = false;
				// Other callers may set a single character 0, 1 or 2; any other value keeps the
				// stored level.
				if (useraccess != null && useraccess.length() == 1) {
					char ua_c = useraccess.charAt(0);
					if (ua_c == '0' || ua_c == '1' || ua_c == '2') {
						validUserAccess = true;
					}
				}
				if (validUserAccess == false) {
					useraccess = oldnoteval[1];
				}
			}
			// An omitted description keeps the existing one on update and becomes "" on creation.
			if (description == null) {
				description = oldnoteval[0];
			}
		} // if(update)

		// default value
		if (description == null) {
			description = "";
		}

		// useraccess is parsed as a short with default 2; a false result from save is raised as a
		// plain Exception.
		boolean res = NoteUtils.save(noteid, description, StringUtil.toShort(useraccess, (short) 2), note);
		if (res == false) {
			throw new Exception("Failed to write a note. " + noteid);
		}
	}

	/**
	 * Deletes a note with the same tenant-prefixed id as getNote.
	 */
	public static void deleteNote(PALSession palSession, JSONObject params) throws Exception {
		boolean normalUser = (palSession.usertype == PALSession.USERTYPE_USER);

		String tenant = getTenant(palSession, params);
		String noteid = (String) params.get("name");
		if (tenant != null && !UserManager.SINGLE_TENANT.equals(tenant)) {
			noteid = tenant + '.' + noteid;
		}

		String[] oldnoteval = NoteUtils.readFromFile(noteid);
		// The access check runs only for an existing note: plain users may delete only notes with
		// useraccess "2". When no description is read, delete is still called.
		if (oldnoteval != null && oldnoteval[0] != null) {
			if (normalUser) {
				// bizcheck
				if (("2".equals(oldnoteval[1])) == false) {
					throw new UserImplException("Access not allowed. " + noteid);
				}
			}
		}

		NoteUtils.delete(noteid);
		return;
	}

	//
	// pbx.routevariables
	//

	public static String insertRouteVariables(PALSession palSession, JSONObject params) throws Exception {
		// SA only; inserts route variable values into the named template.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tmpname = (String) params.get("template");
		String[] rvals = PALSession.toStringArray(params.get("values"));

		return String.valueOf(uipl.insertRouteVariables(tmpname, rvals));
	}

	public static String updateRouteVariables(PALSession palSession, JSONObject params) throws Exception {
		// SA only; updates route variable values in the named template.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tmpname = (String) params.get("template");
		String[] rvals = PALSession.toStringArray(params.get("values"));
		// force is always false for PAL requests.
		boolean force = false;
		// update_password defaults to true when absent, since the missing value reaches toBoolean
		// as "null" with default true.
		boolean update_password = StringUtil.toBoolean(String.valueOf(params.get("update_password")), true);

		return String.valueOf(uipl.updateRouteVariables(tmpname, update_password, rvals, force));
	}

	public static String updateRouteCommonVariables(PALSession palSession, JSONObject params) throws Exception {
		// SA only; sends the values to updateRouteCommonVariables for the named template.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tmpname = (String) params.get("template");
		String[] rvals = PALSession.toStringArray(params.get("values"));

		return String.valueOf(uipl.updateRouteCommonVariables(tmpname, rvals));
	}

	public static String deleteRouteVariables(PALSession palSession, JSONObject params) throws Exception {
		// SA only; removes the route variables stored under the given name.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tmpname = (String) params.get("template");
		String user = (String) params.get("name");

		return String.valueOf(uipl.deleteRouteVariables(tmpname, user));
	}

	/**
	 * Returns a template's route variables as an array of string arrays.
	 */
	public static JSONAware getRouteVariables(PALSession palSession, JSONObject params) throws Exception {
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tmpname = (String) params.get("template");
		if (tmpname == null) {
			throw new UserImplException("Invalid parameters: template is required.");
		}
		String tenantname = getTenant(palSession, params);
		String[][] res;
		// Only SA may read without a tenant, which uses the tenant-less lookup; any other case is
		// scoped to the tenant.
		if (tenantname == null) {
			if (palSession.usertype != PALSession.USERTYPE_SA) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}
			res = uipl.getRouteVariables(tmpname);
		} else {
			res = uipl.getRouteVariablesOfTenant(tmpname, tenantname);
		}
		JSONArray outercol = new JSONArray();
		for (int i = 0; i < res.length; i++) {
			outercol.add(PALSession.toJSONArray(res[i]));
		}
		return outercol;
	}

	//
	// pbx.routetemplatenames
	//

	public static JSONAware getRouteTemplateNames(PALSession palSession, JSONObject params) throws Exception {
		// Plain users are refused. The tenant from getTenant is passed through even when null.
		if (palSession.usertype == PALSession.USERTYPE_USER) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		String tenantname = getTenant(palSession, params);
		String[] res = uipl.getRouteTemplateNamesOfTenant(tenantname);
		return PALSession.toJSONArray(res);
	}

	//
	// pbx.system
	//

	public static JSONAware getSystemProperties(PALSession palSession, JSONObject params) throws Exception {
		// SA only; returned values line up with property_names by index.
		if (palSession.usertype != PALSession.USERTYPE_SA) {
			throw new UserImplException("You are not authorized to perform this operation.");
		}

		JSONArray keysarr = (JSONArray) params.get("property_names");
		String[] keys = new String[keysarr.size()];
		for (int i = 0; i < keysarr.size(); i++) {
			keys[i] = String.valueOf(keysarr.get(i));
		}

		String[] vals = uipl.getSystemProperties(keys);
		return PALSession.toJSONArray(vals);
	}

	//
	// createAuthHeader
	//

	public static String createAuthHeader(PALSession palSession, JSONObject params) throws Exception {
		// Unlike getAuthInfo, the username is not trimmed, and an empty name goes on to the checks
		// below.
		String username = (String) params.get("username");
		if (username == null) {
			throw new UserImplException("username is required.");
		}

		if (palSession.usertype != PALSession.USERTYPE_SA) {
			NumberingManager.PTU row = PbxAdminBase.nm.getByPnumber(username);
			if (row == null || (UserManager.TNT && (!row.tenant.equals(palSession.tenant)))
					|| (!row.user.equals(palSession.login_user))) {
				throw new UserImplException("You are not authorized to perform this operation.");
			}
		}

		String res = SipAdminBase.createAuthHeader(username, true);
		// A null or empty header from SipAdminBase is reported as a failure rather than returned.
		if (res == null || res.length() == 0) {
			throw new UserImplException("failed to create an auth header." );
		} else {
			return res;
		}
	}

	/**
	 * Prints the product info JSON; passing nulls works because getProductInfo ignores both
	 * arguments.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getProductInfo(null, null).toJSONString());
	}

	/**
	 * Holds text that is already JSON and returns it unchanged from toJSONString, so stored app
	 * data is serialized without being parsed.
	 */
	static class RawJsonString implements JSONAware {
		final private String str;

		public RawJsonString(String str) {
			this.str = str;
		}

		public String toJSONString() {
			return str;
		}
	}

}
