/*
 * Takes a browser window's number from the _wn parameter and reads values from that window's map
 * in the HTTP session. setParams must run before getSessionValue, which otherwise returns null.
 */
package com.galvetix.web;

import java.util.Map;

import javax.servlet.http.HttpSession;

/** Values of one numbered admin browser window, kept in the HTTP session. */
public class WindowScopeBean extends Bean {
	protected String wn;

	public void setParams(Map params) {
		// Cleared first so a reused bean keeps no earlier window. When _wn repeats, only its first
		// value counts.
		wn = null;
		if (params == null) {
			return;
		}
		Object v = params.get("_wn");
		if (v instanceof String) {
			wn = (String) v;
		} else if (v instanceof String[] && ((String[]) v).length > 0) {
			wn = ((String[]) v)[0];
		}
	}

	public Object getSessionValue(String key) {
		if (request == null || wn == null) {
			return null;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		// Window values sit under "window." plus the number, for example "window.3"; anything
		// other than a Map there reads as absent.
		Object values = session.getAttribute("window." + wn);
		if (!(values instanceof Map)) {
			return null;
		}
		return ((Map) values).get(key);
	}
}
