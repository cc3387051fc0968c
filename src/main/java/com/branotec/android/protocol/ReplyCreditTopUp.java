package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Field name     Type    Description
//! 1           replyCode      byte    Reply code.
//! 4           creditBalance  int     credit balance.
//! Byte array:   ReplyCreditTopUp(byte[] bytes)

public class ReplyCreditTopUp {
    /**
     * Expects at least 5 bytes: one reply-code byte, then a little-endian int balance.
     */
    public ReplyCreditTopUp(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The signed byte is widened to int, so codes above 127 come out negative.
        replyCode = buffer.get();
        creditBalance = buffer.getInt();
    } // ReplyCreditTopUp - ( byte[] bytes )

    public int replyCode;
    public int creditBalance;
} // class ReplyCreditTopUp
