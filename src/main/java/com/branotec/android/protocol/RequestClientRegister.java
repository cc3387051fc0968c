package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Data type       Value       Description
//! 40          Header          n/a         Header object.
//! 2           Short           n/a         Number of phones to register.
//! 8           (Long * 1)       n/a        Phone numbers. The users DMExtension is always first.
//! 1           Byte            n/a         Optional flags byte.
//! 1           Byte            n/a         Latitude (used for local calls).
//! 1           Byte            n/a         Longitude (used for local calls).

public class RequestClientRegister {

    public RequestClientRegister(byte[] sessionId,
                                 long userExt,
                                 String billingName,
                                 long billingNumber,
                                 boolean deviceOnly,
                                 byte gpsLatitude,
                                 byte gpsLongitude)
    {
        // The optional flags byte adds one byte: 40 + 2 + 8 + 2 GPS bytes makes 52, or 53 with the
        // flags.
        if(deviceOnly)
            data = new byte[53];
        else
            data = new byte[52];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Instruction 0 is plain registration; RequestClientRegisterSec uses 0x40 instead.
        final byte clientRequestInstruction = InstructionsRouter.RegisterPhoneClient;
        SessionHeader sessionHeader = new SessionHeader(sessionId,
                clientRequestInstruction,
                userExt,
                billingName,
                billingNumber);
        buffer.put(sessionHeader.data);

        final short numberOfPhonesToRegister = 1;
        buffer.putShort(numberOfPhonesToRegister);

        // Only the user's own extension is registered, which matches the count of 1 written just
        // before.
        buffer.putLong(userExt);

        // The flags byte must come before the GPS bytes, because the receiver finds it by message
        // length alone.
        if(deviceOnly) {
            buffer.put(registerDMWithType);
        }

        buffer.put(gpsLatitude);
        buffer.put(gpsLongitude);
    } // RequestClientRegister - ( byte[] bytes )

    public byte[] data = null;

    /**
     * Sets bits 0 to 4, so the value is 31.
     */
    private static final byte registerDMWithType = 31; //00011111, bits 0-4 set

} // class RequestClientRegister
