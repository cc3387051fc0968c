/*
 * Byte codes for message content and control kinds, of the byte type DbMessage takes for its type;
 * 0 to 19 run without gaps.
 */
package com.branotec.android.messaging;

public class MessageType {
	public static final byte TEXT = 0;
	public static final byte VOICEMAIL = 1;
	public static final byte SMS = 2;
	public static final byte JPEG = 3;
	public static final byte PNG = 4;
	public static final byte MP4 = 5;
	public static final byte FROM = 6;
	public static final byte DURATION = 7;
	public static final byte FILENAME = 8;
	public static final byte BINARY = 9;
	public static final byte CREDIT_UPDATE = 10;
	public static final byte CREDIT_REFRESH = 11;
	public static final byte CREDIT_TRANSFER = 12;
	public static final byte STYLE = 13;
	public static final byte GROUP_MANAGEMENT = 14;
	public static final byte BYTE_FLAG_1 = 15;
	public static final byte REQUEST_ACK = 16;
	public static final byte RECEIPT = 17;
	public static final byte CARBON_COPY = 18;
	public static final byte GPS_COORDS = 19;

	/**
	 * 127 is Byte.MAX_VALUE, the largest code a signed byte can hold, set well apart from the 0 to
	 * 19 run.
	 */
	public static final byte UNKNOWN = 127;
}
