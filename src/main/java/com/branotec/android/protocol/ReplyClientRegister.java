/*
 * Reads the first four bytes of a register reply as an IPv4 dotted-quad string; fewer than four
 * bytes throws BufferUnderflowException.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;

public class ReplyClientRegister
{
	public String ipAddress;

	public ReplyClientRegister(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] ip = new byte[4];
		buffer.get(ip);
		ipAddress = getIPString(ip, 0);
	}

	private String getIPString(byte[] IPBuff, int startPos)
	{
		// Masking with 0xFF reads each byte as unsigned, so byte -64 prints as 192.
		return
            new StringBuilder()
	            .append(IPBuff[startPos] & 0xFF)
	            .append(".")
	            .append(IPBuff[startPos + 1] & 0xFF)
	            .append(".")
	            .append(IPBuff[startPos + 2] & 0xFF)
	            .append(".")
	            .append(IPBuff[startPos + 3] & 0xFF)
	            .toString();
	}
}
