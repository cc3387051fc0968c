package com.branotec.android.protocol;

import com.branotec.android.Session;
import com.branotec.android.support.CallDetails;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Bytes       Field                   Description
//! 1           udpPort                 UDP port offset from the base port.
//! 1           quality                 quality of the call.
//! 1           cidType                 calling number type.
//! 8           cid                     calling number.
//! 1           conversationId          optional, only read when present.

//! Byte array:   ReplyRinging( byte[] bytes)
public class ReplyRinging {

    /**
     * One byte each for offset, quality and cidType, plus an 8-byte cid, gives 11 bytes; a 12th
     * byte carries the conversation id.
     */
    public static final int Length = 12;
    private int udpBasePort = 3100;
    public int udpPort;
    public byte quality;
    public byte cidType;
    public long cid;
    public byte newID;
    public ReplyRinging(byte[] bytes){

        Session.logMessage("ReplyRinging", "bytes = " + bytes.length);

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte offset = buffer.get();
        // The offset byte is signed, so 5 gives port 3105 and -1 gives 3099.
        udpPort = udpBasePort + offset ;
        quality = buffer.get();
        cidType = buffer.get();
        cid = buffer.getLong();
        // Only messages of 12 or more bytes carry a conversation id. Otherwise the shared
        // CallDetails value keeps its previous contents.
        if(bytes.length > Length - 1){
            CallDetails.conversationId = buffer.get();
        }

    } // ReplyRinging - ( byte[] bytes )

} // class ReplyRinging
