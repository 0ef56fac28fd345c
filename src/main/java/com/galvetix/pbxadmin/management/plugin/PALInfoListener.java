package com.galvetix.pbxadmin.management.plugin;

/**
 * Receives what the PBX reports: event lines, registrations, voicemail changes and the state of
 * the link to the PBX.
 */
public interface PALInfoListener {
	public void initStatic();

	public void recvInfoFromPBX(String info);

	public void publishReg(String tenant, String user, boolean registered);

	public void publishVm(String tenant, String user);

	/**
	 * PbxAdminBase passes "active" when the link comes up and "inactive" when it drops.
	 */
	public void publishServerStatusEvent(String statusEvent);
}
