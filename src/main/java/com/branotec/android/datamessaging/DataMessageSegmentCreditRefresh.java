/*
 * Segment holding a credit balance as a little-endian 32-bit float in its first four payload
 * bytes. The value is read once during construction, since the base constructor calls HandleBytes,
 * and GetCreditBalance and toString return it.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentCreditRefresh extends DataMessageSegment
{
	public float creditBalance;
	
	public DataMessageSegmentCreditRefresh(byte[] messageData)
	{
		super(MessageType.CREDIT_REFRESH, messageData);
	}

	@Override
	protected void HandleBytes(byte[] messageData)
	{
		//  Set the bytes in the buffer
		ByteBuffer buf = ByteBuffer.wrap(messageData);

		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		creditBalance = buf.getFloat(); // Num user credits 
	}

	@Override
	public String toString()
	{
		return String.valueOf(creditBalance);
	}
	
	public float GetCreditBalance()
	{
		return creditBalance;
	}
}
