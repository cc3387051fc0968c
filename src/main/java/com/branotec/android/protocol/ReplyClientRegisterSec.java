/*
 * Parses a reply whose first four bytes are an IPv4 address, turning them into dotted-decimal text
 * stored in ipAddress.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;

//! Byte array:   ReplyClientRegisterSec( byte[] bytes)

public class ReplyClientRegisterSec {
    public ReplyClientRegisterSec(byte[] bytes) {

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        byte[] ip = new byte[4];
        // Only the first four bytes are read: extra bytes are ignored, and fewer than four throw
        // BufferUnderflowException.
        buffer.get(ip, 0, ip.length);

        ipAddress = getIpString(ip, 0);
    }

    // Octets are read as unsigned values.
    private String getIpString(byte[] array, int index) {
        return new StringBuilder().append(array[index] & 0xFF).append(".")
                .append(array[index + 1] & 0xFF).append(".")
                .append(array[index + 2] & 0xFF).append(".")
                .append(array[index + 3] & 0xFF).toString();
    }

    public String ipAddress;
}
