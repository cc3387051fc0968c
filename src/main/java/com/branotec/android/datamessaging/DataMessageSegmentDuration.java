/*
 * Segment whose payload starts with a little-endian 32-bit int duration, parsed once through
 * HandleBytes during construction. Fewer than four bytes throw BufferUnderflowException, and the
 * caller passes the payload without a header.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentDuration extends DataMessageSegment
{
	private int duration;
		
	public DataMessageSegmentDuration(byte[] messageData)
	{
		super(MessageType.DURATION, messageData);
	}

	@Override
	protected void HandleBytes(byte[] messageData)
	{
		//  Set the bytes in the buffer
		ByteBuffer buf = ByteBuffer.wrap(messageData);

		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		duration = buf.getInt() ;
	}

	@Override
	public String toString()
	{
		return String.valueOf(duration) ;
	}
	
	public int GetDuration()
	{
		return duration ;
	}
}
