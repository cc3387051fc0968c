package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// ! Bytes    Field name        Type  Value       Description
// ! 8        Number              Long             The resolved number.
//

public class ReplyResolveAlias {
	/**
	 * Expects at least 8 bytes holding a little-endian long; extra bytes are ignored.
	 */
	public ReplyResolveAlias(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		resolvedNumber = buffer.getLong();
	} // ReplyResolveAlias - ( byte[] bytes )

	/**
	 * Returns the number as signed decimal text, with no padding and no leading zeros.
	 */
	public String GetResolvedNumber() {

		return Long.toString(resolvedNumber);
	}

	private long resolvedNumber;

} // class ReplyResolveAlias
