/*
 * Builds the security variant of a registration request for the user's own extension. It writes a
 * session header carrying the register instruction plus the security offset, then a phone count of
 * one, then the extension. A device-only registration also appends a real-time voicemail flag.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRegisterSec {

    public static final short realTimeVoicemails = 1;

    public RequestClientRegisterSec(byte[] sessionId,
                                    long userExt,
                                    String billingName,
                                    long billingNumber,
                                    boolean deviceOnly)
    {
        // The sizes must match the writes: a 40-byte header plus 2 plus 8 gives 50, and the 2-byte
        // flag makes 52.
        if(deviceOnly == true)
            this.data = new byte[52];
        else this.data = new byte[50];

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        final byte clientRequestInstruction = InstructionsRouter.RegisterPhoneClient + InstructionsRouter.Security;
        SessionHeader sessionHeader = new SessionHeader(sessionId, clientRequestInstruction, userExt, billingName, billingNumber);
        buffer.put(sessionHeader.data);

        final short numberOfPhonesToRegister = 1;
        buffer.putShort(numberOfPhonesToRegister);

        buffer.putLong(userExt);
        if(deviceOnly) {
            // Written little-endian, so the value 1 goes out as bytes 01 00.
            buffer.putShort(realTimeVoicemails);
        }
    } // RequestClientRegisterSec - ( byte[] bytes )

    public byte[] data = null;

} // class RequestClientRegisterSec
