package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! Byte      7	6	5	4	3	2	1	0     Description
//!           		Instruction = 3 decimal (Corresponding to ascii Etx)
//!           	sessionId		            	session id.
//!           	quality		            	quality of the call.
//!           	cidType 		           	calling Number Type
//!           	cid      		            	Calling From number
//!
//! Byte array:   RequestClientCalling
//!

public class RequestClientCalling {
    /**
     * The 24-byte buffer assumes a 6-byte MiniHeader and an 8-byte session id: 6 + 8 + 1 + 1 + 8.
     * A longer id overflows it.
     */
    public RequestClientCalling(byte[] sessionId, byte quality, byte cidType, long cid) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Instruction 3 identifies the calling request.
        this.miniHeader = new MiniHeader(InstructionsTerminal.ClientCalling);
        this.sessionId = sessionId;
        this.quality = quality;
        this.cidType = cidType;
        this.cid = cid;

        // Field order must match the layout above: header, session id, quality, cidType, cid.
        buffer.put(miniHeader.data);
        buffer.put(sessionId);
        buffer.put(quality);
        buffer.put(cidType);
        buffer.putLong(cid);

    } // RequestClientCalling - ( byte[] sessionId )

    public byte[] data = new byte[24];

    private MiniHeader miniHeader;
    private byte[] sessionId = new byte[8];
    public byte quality;
    public byte cidType;
    public long cid;

} // class RequestClientCalling
