/*
 * Builds a request that is only a session header carrying instruction 0x48, left in data for
 * sending.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Byte array:    RequestGetDataMessageSizeAndDataMessage(byte[] bytes )

public class RequestGetDataMessageSizeAndDataMessage {
    // Uses session header
    public RequestGetDataMessageSizeAndDataMessage(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The header fills the whole buffer, so sessionHeader.data must be exactly
        // SessionHeader.Size bytes. If it is longer, put throws; if shorter, trailing zeros
        // remain.
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x48 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestGetDataMessageSizeAndDataMessage - ( byte[] bytes )


    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestGetDataMessageSizeAndDataMessage
