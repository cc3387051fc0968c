/*
 * Instruction codes for file-server requests, such as uploading call records and fetching voice
 * mail, software and text or data messages.
 */
package com.branotec.android.protocol;

public class InstructionsFileServer {
	//fileserver instructions
	public static final int PutCdr							= 0;
	public static final int GetVoiceMail					= 1;
	public static final int PutVoiceMail					= 2;
	public static final int GetSoftware	                    = 3;
	public static final int GetTextMessage                  = 4;
	public static final int GetDataMessage                  = 5;
	public static final int PutCDR_	                        = 6;
	public static final int PutAlertCDR                     = 7;
	public static final int GetDmSizeAndDm                  = 8;

	public static final int MAX = 5;

}
