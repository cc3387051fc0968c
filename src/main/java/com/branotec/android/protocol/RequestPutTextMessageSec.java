/*
 * Builds a header-only request using instruction 0x52, so data ends up identical to
 * sessionHeader.data when the header is SessionHeader.Size bytes long.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! 40	Header	*	Session header.

public class RequestPutTextMessageSec {
    public RequestPutTextMessageSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x52 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestPutTextMessageSec - ( byte[] bytes )

    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestPutTextMessageSec
