/*
 * Builds and reads the six-byte prefix of request headers: four fixed marker bytes, a protocol
 * version byte read from preferences, and the instruction byte.
 */
package com.branotec.android.protocol;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;

public class MiniHeader {
	public byte instruction;
	public byte[] data = new byte[Length];
	public static int Length = 6;

	// ********* MiniHeader *******************
	public MiniHeader(int instructionID) {
		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(data);
		recv.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		// Only the low eight bits of the version are written, as with the instruction id.
		int lVersion = Preferences.getInt(Preference.LVersion);

		recv.put((byte) 0x9E);
		recv.put((byte) 0x8E);
		recv.put((byte) 0x9E);
		recv.put((byte) 0x8C);

		recv.put((byte) lVersion);
		recv.put((byte) instructionID);
	}// MiniHeader(int instructionID)

	/**
	 * Keeps the given array rather than a copy and reads the instruction from index 5;
	 * ValidateHeader checks only the four marker bytes.
	 */
	public MiniHeader(byte[] bytes) {
		data = bytes;
		instruction = data[5];
	}// miniheader

	public boolean ValidateHeader() {
		return data[0] == (byte)0x9e && data[1] == (byte)0x8e && data[2] == (byte)0x9e && data[3] == (byte)0x8c;
	}  // ValidateHeader
	
}// miniheader
