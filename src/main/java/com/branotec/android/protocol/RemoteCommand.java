/*
 * Decodes a remote command packet in order: a MiniHeader-sized prefix, one instruction byte, then
 * four parameter bytes.
 */
package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteCommand
{
	public int instruction;
	public byte[] parameter1 = new byte[4];
	public byte[] parameter2 = new byte[4];
	public byte[] parameter3 = new byte[4];
	
	public RemoteCommand(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Input shorter than MiniHeader.Length plus 5 bytes throws BufferUnderflowException.
		byte[] miniHeaderBytes = new byte[MiniHeader.Length];
		  buffer.get(miniHeaderBytes);
		new MiniHeader(miniHeaderBytes);
		  instruction = Convert.ByteToInt(buffer.get());
		buffer.get(parameter1);
	}
}
