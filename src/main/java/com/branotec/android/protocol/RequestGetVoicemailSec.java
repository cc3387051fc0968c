package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! 40	Header	*	Session header.

//! Byte array:   RequestGetVoicemailSec(byte[] bytes )
//!

public class RequestGetVoicemailSec {
    // Uses session header
    public RequestGetVoicemailSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Sends a header with no payload; instruction 0x41 selects the request.
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x41 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestGetVoicemailSec - ( byte[] bytes )


    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestGetVoicemailSec
