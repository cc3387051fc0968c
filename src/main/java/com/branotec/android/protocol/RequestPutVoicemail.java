package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Data type       Value       Description
//! 40          Header          n/a         Header object.
//! 8           Long            n/a         Destination extension (DM Extension Number).
//! 2           Short           n/a         File size.

//! Byte array:   RequestPutVoicemail(byte[] bytes )
//!

public class RequestPutVoicemail {
    // Uses session header
    public RequestPutVoicemail(byte[] sessionId, long userExt, String billingName, long billingNumber, long destExt, short fileSize, boolean voicemailSec) {
        SessionHeader sessionHeader;
        // The 50 bytes are a 40-byte header, an 8-byte destination and a 2-byte size. A file over
        // 32767 bytes does not fit the signed short.
        this.data = new byte[50]; //Header();
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

// The flag picks instruction 0x51 for the secure form or 0x42 for the plain one. The body layout
// is the same for both.
if(voicemailSec == true) {
    sessionHeader = new SessionHeader(sessionId, 0x51, userExt, billingName, billingNumber);
}else sessionHeader = new SessionHeader(sessionId, 0x42, userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);
        buffer.putLong(destExt);
        buffer.putShort(fileSize);

    } // RequestPutVoicemail - ( byte[] bytes, short fileSize )

    public byte[] data = null;

} // class RequestPutVoicemail
