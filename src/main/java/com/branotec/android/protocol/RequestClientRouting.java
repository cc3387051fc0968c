package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! 40	Header	*	Session header.
//! 8	Number Dialled	long	          	Last number dialled by the user.
//!
//! Byte array:   RequestClientRouting( byte[] bytes )
//!

public class RequestClientRouting {
    // Uses session header
    public RequestClientRouting(byte[] sessionId, int instruction, long userExt, String billingName, long billingNumber, long numberDialled) {

        // Writes 48 bytes: the 40-byte header followed by the dialled number as a little-endian
        // long.
        this.sessionHeader = new SessionHeader(sessionId, instruction, userExt, billingName, billingNumber);
        this.numberDialled = numberDialled ;

        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.sessionHeader.data);
        buffer.putLong(this.numberDialled);
    } // RequestClientRouting - ( byte[] bytes )

    // parsing received bytes
    public RequestClientRouting(byte[] bytes) {
        // Expects at least 48 bytes; the first 40 are handed to the SessionHeader parser.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] sHdBytes = new byte[SessionHeader.Size];
        buffer.get(sHdBytes);

        this.sessionHeader = new SessionHeader(sHdBytes);

        this.numberDialled = buffer.getLong();
    } // RequestClientRouting - ( byte[] bytes )

    public byte[] data = new byte[48]; //Header + LongAsByteArray
    public SessionHeader sessionHeader;
    public long numberDialled;

} // class RequestClientRouting
