package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! MiniHeader
//!              From DM  long    N/A     The DM id the data message been sent by.
//!              Size     Int     N/A     The data message size to follow.
//!
//! RequestGetRealTimeDataMessage

public class RequestGetRealTimeDataMessage {
    /**
     * The length is the MiniHeader, an 8-byte sender id and a 4-byte size.
     */
    public static int Length = MiniHeader.Length + 8 + 4;

    public RequestGetRealTimeDataMessage(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] bytesMiniHd = new byte[MiniHeader.Length];
        buffer.get(bytesMiniHd);
        this.miniHeader = new MiniHeader(bytesMiniHd);

        // Fields must be read in this order: sender, then a little-endian int size.
        this.userExt = buffer.getLong();
        this.dataMessageSize = buffer.getInt();

    } // RequestGetRealTimeDataMessage

    protected MiniHeader miniHeader = null;
    public long userExt;
    public int dataMessageSize;

} // class RequestGetRealTimeDataMessage
