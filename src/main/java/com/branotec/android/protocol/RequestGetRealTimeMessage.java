package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! MiniHeader   From DM  long    N/A     The DM id the message has been sent by.
//!              Size     Short   N/A     The message size to follow (Int for instruction 0x08).
//!
//! RequestGetRealTimeMessage

public class RequestGetRealTimeMessage {
    /**
     * The four service numbers below are reported as this one number, so notifications from any of
     * them appear to come from a single sender.
     */
    protected static final long SystemNumber = 9991;
    protected static final long RallaTorServiceNumber = 62888;
    protected static final long RallaTorServiceNumber2 = 624444;
    protected static final long RallaTorServiceNumber3 = 623888;
    protected static final long RallaTorServiceNumber4 = 62808;
    /**
     * BaseLength covers the MiniHeader and the sender id. Legacy messages add a 2-byte size;
     * instruction 0x08 adds a 4-byte size.
     */
    protected static final int BaseLength = MiniHeader.Length + 8;
    public static final int LegacyMessageHeaderLength = BaseLength + 2;
    public static final int DataMessageHeaderLength = BaseLength + 4;

    public RequestGetRealTimeMessage(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] bytesMiniHd = new byte[MiniHeader.Length];
        buffer.get(bytesMiniHd);
        this.miniHeader = new MiniHeader(bytesMiniHd);

        this.userExt = buffer.getLong();
        // The sender is mapped before storing, so GetUserExt never returns one of the service
        // numbers.
        this.userExt = ReplaceNumbers(this.userExt); // replacing special numbers by SystemNumber for notification from them

        // Instruction 0x08 carries a 32-bit size; every other instruction has a short size.
        if(miniHeader.instruction == InstructionsTerminal.PushData)
            size = buffer.getInt();
        else
            size = Convert.SignedShortToInt(buffer.getShort());

    } // RequestGetRealTimeMessage

    protected MiniHeader miniHeader = null;
    protected long userExt;
    protected int size;

    /**
     * Returns SystemNumber for any of the four service numbers; all other values pass through
     * unchanged.
     */
    public static long ReplaceNumbers(long DMext)
    {

        if(DMext == RallaTorServiceNumber ||
                DMext == RallaTorServiceNumber2 ||
                DMext == RallaTorServiceNumber3 ||
                DMext == RallaTorServiceNumber4)
        {
            return SystemNumber;
        }

        return DMext;

    } // static long ReplaceNumbers(long DMext)

    public long GetUserExt() {
        return userExt;
    }

    public int GetSize() {
        return size;
    }

    public byte GetInstruction() {
        return miniHeader.instruction;
    }

} // class RequestGetRealTimeMessage
