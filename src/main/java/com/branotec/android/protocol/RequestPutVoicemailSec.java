/*
 * Builds a header-only voicemail request with instruction 0x51. Unlike RequestPutVoicemail with
 * voicemailSec set, which uses the same instruction, it carries no destination or file size.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//RequestPutVoicemailSec
//!
//! 40	Header	*	Session header.

public class RequestPutVoicemailSec {
    public RequestPutVoicemailSec(byte[] sessionId, long userExt, String billingName, long billingNumber) {

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        SessionHeader sessionHeader = new SessionHeader(sessionId, 0x51 , userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

    } // RequestPutVoicemailSec - ( byte[] bytes )

    public byte[] data = new byte[SessionHeader.Size]; //Header only

} // class RequestPutVoicemailSec
