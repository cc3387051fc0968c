package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//RequestPutSMSSec
//!
//! 40	Header	*	Session header.

public class RequestPutSMSSec {
    // Uses session header
    public RequestPutSMSSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Sends a header with no payload; instruction 0x54 selects the request.
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x54 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestPutSMSSec - ( byte[] bytes )


    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestPutSMSSec
