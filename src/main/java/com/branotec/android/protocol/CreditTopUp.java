/*
 * Builds the 48-byte little-endian body of a credit top-up request: the session header's bytes
 * followed by the credit code.
 */
package com.branotec.android.protocol;

public class CreditTopUp {
   public SessionHeader sessionHeader;
	long creditCode;

	public byte[] data = new byte[48];

	public CreditTopUp(byte[] sessionId, long userExt, String terminalId,
	                   long billingId, long creditCode) {

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(data);
		recv.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		// The top-up code plus the security flag gives 5 + 64 = 69, marking the secured form of
		// the instruction.
		sessionHeader = new SessionHeader(sessionId, InstructionsVoiceServer.CreditTopUp + InstructionsVoiceServer.Security, userExt,
		                                                terminalId, billingId);

		this.creditCode = creditCode;

		recv.put(sessionHeader.data);
		// Written right after the header bytes, so its offset equals the header's length.
		recv.putLong(this.creditCode);
	}
}
