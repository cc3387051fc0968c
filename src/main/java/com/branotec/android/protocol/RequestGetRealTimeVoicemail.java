package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//! MiniHeader   From DM  long    N/A     The DM id the voicemail has been sent by.
//!              Size     Short   N/A     The voicemail size to follow.
//!
//! RequestGetRealTimeVoicemail

public class RequestGetRealTimeVoicemail {
    /**
     * The length is the MiniHeader, an 8-byte sender id and a 2-byte size.
     */
    public static int Length = MiniHeader.Length + 8 + 2;

    public RequestGetRealTimeVoicemail(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] bytesMiniHd = new byte[MiniHeader.Length];
        buffer.get(bytesMiniHd);
        this.miniHeader = new MiniHeader(bytesMiniHd);

        this.userExt = buffer.getLong();
        // The short is passed to Convert.SignedShortToInt to get the size as an int.
        this.voicemailSize = Convert.SignedShortToInt(buffer.getShort());

    } // RequestGetRealTimeVoicemail - ( byte[] bytes )

    protected MiniHeader miniHeader = null;
    public long userExt;
    public int voicemailSize;
} // class RequestGetRealTimeVoicemail
