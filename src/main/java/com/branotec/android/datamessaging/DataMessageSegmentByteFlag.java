/*
 * Segment whose payload is a 64-bit little-endian bit mask. Its caller passes the payload alone,
 * because the two-argument base constructor parses no header; IsFlagSet tests single bits and
 * returns false for indexes outside 0 to 63.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentByteFlag extends DataMessageSegment
{
	private long instruction;
	private final int MAX_INDEX = 64;
	private static final int MIN_INDEX = 0;
	
	public DataMessageSegmentByteFlag(byte[] messageData)
	{
		super(MessageType.BYTE_FLAG_1, messageData);
	}

	@Override
	protected void HandleBytes(byte[] messageData)
	{
		//  Set the bytes in the buffer
		ByteBuffer buf = ByteBuffer.wrap(messageData);

		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		// Needs at least 8 payload bytes, or getLong throws BufferUnderflowException; any extra
		// bytes are ignored.
		instruction = buf.getLong();
	}

	@Override
	public String toString()
	{
		return String.valueOf(instruction);
	}
	
	public long GetInstruction()
	{
		return instruction;
	}

	public boolean IsFlagSet(int index)
	{
		if(index < MIN_INDEX || index >= MAX_INDEX)
		{
			return false;
		}
		
		// Shifting a long 1, not an int, lets indexes 32 to 63 reach the high bits; for example,
		// index 3 tests mask 8.
		return (instruction & (1l << index)) != 0;
	}
}
