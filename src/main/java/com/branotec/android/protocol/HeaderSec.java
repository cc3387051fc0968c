/*
 * Packs and parses a 32-byte little-endian header for secured requests: a six-byte mini header, an
 * eight-byte user extension, a ten-byte terminal id field and an eight-byte billing id. One
 * constructor writes the fields into data and sets the security flag on the instruction. The other
 * reads the same layout back from received bytes.
 */
package com.branotec.android.protocol;

public class HeaderSec {
	public MiniHeader miniHeader;
	public byte[] terminalId = new byte[10];
	public long userext;
	public String terminalString;
	public byte[] data = new byte[MiniHeader.Length + 8 + 10 + 8];
	public long billingId;

	// ---- HeaderSec -------
	public HeaderSec(int instructionID, long userext, String terminalId,
			long billingId) {

		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
		buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		// Adding 64 sets the security bit, e.g. instruction 4 becomes 68.
		miniHeader = new MiniHeader(instructionID + InstructionsRouter.Security);

		this.userext = userext;
		// Ids over 10 bytes overflow the buffer; shorter ones leave zero padding before the billing
		// id.
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		// Put data

		buffer.put(miniHeader.data);
		buffer.putLong(this.userext);
		buffer.put(this.terminalId);
		buffer.position(MiniHeader.Length + 8 + 10);
		buffer.putLong(this.billingId);
	}// HeaderSec




	public HeaderSec(byte[] data) {

		java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data);
		buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		byte[] miniheader = new byte[MiniHeader.Length]; // 6Byte

		buf.get(miniheader);
		miniHeader = new MiniHeader(miniheader);

		userext = buf.getLong();

		// All ten bytes are read, so a shorter id keeps its zero padding as NUL characters in
		// terminalString.
		buf.get(terminalId);
		terminalString = new String(terminalId);

		billingId = buf.getLong();

	}// HeaderSec

}
