/*
 * Decodes a reply of one signed reply-code byte followed by a little-endian four-byte balance.
 * Bytes after the fifth are ignored, and fewer than five throw BufferUnderflowException.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Byte array:   ReplyGetVoicemail(byte[] bytes)

public class ReplyGetVoicemail {
    public ReplyGetVoicemail(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        replyCode = buffer.get();

        creditBalance = buffer.getInt();
    } // ReplyGetVoicemail - ( byte[] bytes )

    public byte replyCode;
    public int creditBalance;
} // class ReplyGetVoicemail
