package com.branotec.android.protocol;

//!
//!  *               ResolvedAlias
//!

public class ResolvedAlias {

	/**
	 * Only holds a status and a number; neither is checked here.
	 */
	public ResolvedAlias(int status, String number) {
			this.status = status;
			this.number = number;
	} // ResolvedAlias - ( int status, String number )

	public int GetStatus()
	{
		return status;
	}

	public String GetNumber() { return number; };

	protected int status;
	protected String number;
} // class ResolvedAlias
