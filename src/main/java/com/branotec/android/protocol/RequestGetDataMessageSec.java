package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//RequestGetDataMessageSec
//
//! 40	Header	*	Session header.
public class RequestGetDataMessageSec {
    // Uses session header
    public RequestGetDataMessageSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        // Sends a header with no payload; instruction 0x45 selects the request.
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x45 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestGetDataMessageSec - ( byte[] bytes )


    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestGetDataMessageSec
