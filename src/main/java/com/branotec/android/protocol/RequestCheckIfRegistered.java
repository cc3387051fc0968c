package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes          Data type    Description
//! 40             Header       Header object.
//! 1              Integer      Number of ext numbers.
//! (8*Int)        long         Ext numbers sequentially following each other
public class RequestCheckIfRegistered
{
    /**
     * Produces 40 header bytes, one count byte, then each number as a little-endian long.
     */
    public RequestCheckIfRegistered(byte[] sessionId, long userExt, String billingName, long billingNumber, Long[] AllContactNumbers)
    {
        // 40 bytes (Header) + 1 byte (Integer) + (8 bytes * ExtensionNumbers)
        byte numberOfExtensionNumbers = (byte)AllContactNumbers.length;

        // For three numbers the length is 40 + 1 + 24 = 65 bytes. A count byte cast from more than
        // 127 numbers goes negative.
        int requestCheckIfRegisteredLength = SessionHeader.Size + 1 + (8 * numberOfExtensionNumbers);

        this.data = new byte[requestCheckIfRegisteredLength];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Add the session header to the data array.

        final byte clientRequestInstruction = InstructionsRouter.CheckIfRegistered;
        // Instruction 0x13 marks this as a registration check.
        SessionHeader sessionHeader = new SessionHeader(sessionId,
                clientRequestInstruction,
                userExt,
                billingName,
                billingNumber);
        buffer.put(sessionHeader.data);

        // The count is written before the numbers because the receiver needs it to know how many
        // longs follow.
        buffer.put(numberOfExtensionNumbers);
        for (int i = 0; i < numberOfExtensionNumbers; i++)
        {
            buffer.putLong(AllContactNumbers[i]);
        }

    } // RequestCheckIfRegistered - ( byte[] bytes )

    public byte[] data = null;

} // class RequestCheckIfRegistered
