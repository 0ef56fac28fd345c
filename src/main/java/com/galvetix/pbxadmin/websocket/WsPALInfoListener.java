/*
 * Adapts the PALInfoListener callbacks to the static methods of PALSession, passing each argument
 * through unchanged. Server status events are forwarded with null as the second argument.
 */
package com.galvetix.pbxadmin.websocket;

import com.galvetix.pbxadmin.management.plugin.PALInfoListener;

public class WsPALInfoListener implements PALInfoListener {

	@Override
	public void initStatic() {
		PALSession.initStatic();
	}

	@Override
	public void recvInfoFromPBX(String info) {
		PALSession.recvInfoFromPBX(info);
	}

	@Override
	public void publishReg(String tenant, String user, boolean registered) {
		PALSession.publishReg(tenant, user, registered);
	}

	@Override
	public void publishVm(String tenant, String user) {
		PALSession.publishVm(tenant, user);
	}

	@Override
	public void publishServerStatusEvent(String statusEvent) {
		PALSession.publishServerStatusEvent(statusEvent, null);
	}

	
}
