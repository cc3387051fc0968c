/*
 * Turns one reply byte into a UDP port by adding it to a base of 3100.
 */
package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

public class ReplyClientCalling
{
	private int udpBasePort = 3100;

	public int udpPort; 
	
	public ReplyClientCalling(byte data)
	{
		udpPort = udpBasePort + Convert.ByteToInt(data);
	}
}
