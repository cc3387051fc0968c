package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes    Description
//! 6        MiniHeader, instruction 4.
//! 8        Long, the session id.
//!
//! Byte array:   Ringing

public class Ringing {
    /**
     * The 14 bytes are a 6-byte MiniHeader with instruction 4, then the little-endian session id.
     */
    public Ringing(long sessionId) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.miniHeader = new MiniHeader(InstructionsTerminal.Ringing);
        this.sessionId = sessionId;

        buffer.put(miniHeader.data);
        buffer.putLong(this.sessionId);

    } // Ringing - ( long sessionId )

    public byte[] data = new byte[14];
    public MiniHeader miniHeader;
    public long sessionId;

} // class Ringing
