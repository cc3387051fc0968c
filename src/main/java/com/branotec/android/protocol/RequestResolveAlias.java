package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// ! Bytes    Field   Name    Type    Value   Description
// ! 40       Header          *               See section: Session header.
// ! 8        CheckNumber     Long            Alias to resolve.

public class RequestResolveAlias {
	// Uses session header

	public RequestResolveAlias(byte[] sessionId, long userExt,
			String billingName, long billingNumber, long aliasToCheck) {
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// Instruction 7 selects alias resolution; ReplyResolveAlias parses the answer.
		this.sessionHeader = new SessionHeader(sessionId, InstructionsVoiceServer.ResolveAlias, userExt,
				billingName, billingNumber);

		buffer.put(this.sessionHeader.data);
		buffer.putLong(aliasToCheck);
	} // RequestResolveAlias - ( byte[] bytes )

	public byte[] data = new byte[SessionHeader.Size + 8]; // Header + LongAsByteArray
	public SessionHeader sessionHeader;

} // class RequestResolveAlias
