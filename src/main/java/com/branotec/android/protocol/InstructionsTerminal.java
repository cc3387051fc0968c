/*
 * Byte codes for instructions sent to the terminal, such as routing, ringing and pushed voicemail,
 * text or data. MAX is one above the highest code, AdminCommand at 60. Security is a flag of 64
 * that is added to a code.
 */
package com.branotec.android.protocol;

public class InstructionsTerminal {
		public static final byte  ClientRouting              =  0;
		public static final byte  PhoneServerRouting         =  1;
		public static final byte  LineServerRouting          =  2;
		public static final byte  ClientCalling              =  3;
		public static final byte  Ringing                    =  4;
		public static final byte  PushVoicemail              =  5;
		public static final byte  PushTextMessage            =  7;
		public static final byte  PushData             	     =  8;
		public static final byte  LocalVoipServerPhoneRouting=  9;
		public static final byte  ClientRoutingLine          =  12;
		public static final byte  ReversePing                =  18;
		public static final byte  AdminCommand               =  60;

		public static final byte  MAX                        =  61;
		public static final byte  Security                   =  64;
}
