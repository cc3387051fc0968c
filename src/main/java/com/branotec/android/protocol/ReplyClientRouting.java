/*
 * Decodes a routing reply made of four address bytes followed by three little-endian floats. The
 * constructor copies the raw address into ipAddress and keeps each octet as an int so that
 * getIpString can join them into dotted text. It then fills coef with the floats in the order they
 * arrive.
 */
package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Type                        Description
//! 4           ipAddress                   IP Address.
//! 3 * 4       float                       Coefficients.
//!
//! Byte array:   ReplyClientRouting(byte[] bytes)
//!

public class ReplyClientRouting {
    /**
     * Sixteen bytes in all: four address bytes plus three 4-byte floats, which is exactly what the
     * constructor reads.
     */
    public static final int Length = 4 + 3 * 4;

    public ReplyClientRouting(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Little-endian order matters only for the floats, because the address bytes are copied
        // one by one as they arrive.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.get(ipAddress, 0, 4);
        octet0 = Convert.ByteToInt(ipAddress[0]);
        octet1 = Convert.ByteToInt(ipAddress[1]);
        octet2 = Convert.ByteToInt(ipAddress[2]);
        octet3 = Convert.ByteToInt(ipAddress[3]);
        coef[0] = buffer.getFloat();
        coef[1] = buffer.getFloat();
        coef[2] = buffer.getFloat();
    } // ReplyClientRouting - ( byte[] bytes )

    public String getIpString() {
        return new StringBuilder().append(octet0).append(".").append(octet1).append(".").append(octet2).append(".").append(octet3).toString();
    } // getIpString - ( void )

    public byte[] ipAddress = new byte[4];
    int octet0;
    int octet1;
    int octet2;
    int octet3;
    public float[] coef = new float[3];
} // class ReplyClientRouting
