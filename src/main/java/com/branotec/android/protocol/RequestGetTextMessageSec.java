/*
 * Builds a header-only request whose session header carries instruction 0x44; the caller sends
 * data as is.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! 40	Header	*	Session header.

public class RequestGetTextMessageSec {
    // Uses session header
    public RequestGetTextMessageSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        // Little-endian has no effect here, because only a byte array is written.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x44 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestGetTextMessageSec - ( byte[] bytes )


    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestGetTextMessageSec
