package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//RequestClientRoutingSec
//
//! 40	Header	*	Session header.

//! Byte array:   RequestClientRoutingSec(byte[] bytes )
//!

public class RequestClientRoutingSec {
    // Uses session header, instruction is offset by 64
    public RequestClientRoutingSec(byte[] sessionId, int instruction, long userExt, String billingName, long billingNumber) {

        // Adding 64 selects the secure form, so instruction 2 is sent as 66.
        this.sessionHeader = new SessionHeader(sessionId, instruction + InstructionsRouter.Security, userExt, billingName, billingNumber);
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.sessionHeader.data);

    } // RequestClientRoutingSec - ( byte[] bytes )

    // parsing received bytes
    public RequestClientRoutingSec(byte[] bytes) {
        // Reads only the 40-byte header, and numberDialled stays 0.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] sHdBytes = new byte[SessionHeader.Size];
        buffer.get(sHdBytes);

        this.sessionHeader = new SessionHeader(sHdBytes);

    } // RequestClientRoutingSec - ( byte[] bytes )

    public byte[] data = new byte[SessionHeader.Size]; //Header only
    public SessionHeader sessionHeader;
    /**
     * No constructor here ever sets this field, so it always reads 0.
     */
    public long numberDialled;

} // class RequestClientRoutingSec
