/*
 * Instruction codes for voice-server requests: user info and news variants, credit top-up,
 * extension checks, alias resolution, configuration and user requests. Security, 64, is added to a
 * code to mark its secured form, as the credit top-up request does with 5 + 64 = 69.
 */
package com.branotec.android.protocol;

public class InstructionsVoiceServer {

	public static final int GetUserInfo                  = 0;
	public static final int GetUserInfoHorizon           = 1;
	public static final int GetUserInfoAnonymous         = 2;
	public static final int GetUserInfoPBX               = 3;
	public static final int GetUserNews                  = 4;
	public static final int CreditTopUp                  = 5;
	public static final int CheckUserExt                 = 6;
	public static final int ResolveAlias                 = 7;
	public static final int GetSurfConfig       	     = 8;
	public static final int PutUserRequest               = 9;
	public static final int GetUserNewsMobile            = 11;
	public static final int GetUserInfoMobileGeneric     = 12;
	public static final int GetUserNewsMobileGeneric     = 13;



	public static final int Security         =	 64;





}
