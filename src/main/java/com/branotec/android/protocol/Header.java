package com.branotec.android.protocol;

/**
 * Plain header: 6-byte mini header, 8-byte pin, 10-byte terminal id, 8-byte billing id, 32 bytes,
 * little-endian.
 */
public class Header {
	public MiniHeader miniHeader;
	public byte[] terminalId = new byte[10];
	public long userPin;
	public String terminalString;
	public byte[] data = new byte[MiniHeader.Length + 8 + 10 + 8];
	public long billingId;

	// ---- Header -------
	public Header(int instructionID, long userPIN, String terminalId,
			long billingId) {

		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
		buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		miniHeader = new MiniHeader(instructionID);

		this.userPin = userPIN;
		// The terminal id must encode to at most 10 bytes or put overflows the 32-byte buffer;
		// shorter ids leave trailing zeros, and the billing id keeps its offset.
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		// Put data

		buffer.put(miniHeader.data);
		buffer.putLong(userPin);
		buffer.put(this.terminalId);
		buffer.position(MiniHeader.Length + 8 + 10);
		buffer.putLong(billingId);
	}// Header



	/**
	 * Parses the same 32-byte layout; a shorter array throws BufferUnderflowException.
	 */
	public Header(byte[] data) {

		java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data);
		buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		byte[] miniheader = new byte[MiniHeader.Length]; // 6Byte

		buf.get(miniheader);
		miniHeader = new MiniHeader(miniheader);

		userPin = buf.getLong();

		buf.get(terminalId);
		// The string keeps any zero padding from the fixed 10-byte field.
		terminalString = new String(terminalId);

		billingId = buf.getLong();

	}// header

}
