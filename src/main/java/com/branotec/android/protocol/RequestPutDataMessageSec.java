/*
 * Produces a header-only request with instruction 0x55. The constructor writes the session header
 * bytes straight into data, which is sized to hold exactly one header.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//RequestPutDataMessageSec
//!
//! 40	Header	*	Session header.
public class RequestPutDataMessageSec {
    // Uses session header
    public RequestPutDataMessageSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x55 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);
    }

    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestPutDataMessageSec
