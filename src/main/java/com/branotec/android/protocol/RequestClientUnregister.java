package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Data type       Value       Description
//! 40          Header          n/a         Header object.
//! 2           Short           n/a         Number of phones to unregister.
//! 8           (Long * 1)      n/a         Phone numbers.

public class RequestClientUnregister {

    /**
     * The 50 bytes are 40 of header, a 2-byte count of 1, and the user's extension.
     */
    public RequestClientUnregister(byte[] sessionId, long userExt, String billingName, long billingNumber) {
        this.data = new byte[50]; // 40 bytes (Header) + 2 bytes (Short) + 8 bytes (Long * 1)

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Add the session header to the data array.

        final byte clientRequestInstruction = InstructionsRouter.UnregisterPhoneTerminal;
        SessionHeader sessionHeader = new SessionHeader(sessionId, clientRequestInstruction, userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

        final short numberOfPhonesToUnregister = 1;
        buffer.putShort(numberOfPhonesToUnregister);

        buffer.putLong(userExt);

    } // RequestClientUnregister - ( byte[] bytes )

    public byte[] data = null;

} // class RequestClientUnregister
