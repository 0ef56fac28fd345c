package com.galvetix.pbx.common;

/**
 * Unpacks the voicemail counts of UserInfo.getMessageCountsOfTwoStatus(): unread in bits 0-15,
 * read but unsaved in bits 16-31, saved in bits 32-47.
 */
public class VoiceInfoManager {
	/**
	 * The cast to short makes any count above 0x7fff negative.
	 */
	public static short getUnreadUnsavedCount(long n) {
		return (short) (n & 0xffff);
	}

	public static short getReadUnsavedCount(long n) {
		return (short) ((n >> 16) & 0xffff);
	}

	public static short getSavedCount(long n) {
		return (short) ((n >> 32) & 0xffff);
	}
}
