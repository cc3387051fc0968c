/*
 * Uses the same layout as the refresh segment, but the balance is a little-endian 32-bit int, so
 * it holds only whole credits; a payload under four bytes makes getInt throw during construction.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentCreditUpdate extends DataMessageSegment
{
	private int creditBalance;
	
	public DataMessageSegmentCreditUpdate(byte[] messageData)
	{
		super(MessageType.CREDIT_UPDATE, messageData);
	}

	@Override
	protected void HandleBytes(byte[] messageData)
	{
		//  Set the bytes in the buffer
		ByteBuffer buf = ByteBuffer.wrap(messageData);

		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		creditBalance = buf.getInt(); // Num user credits 
	}

	@Override
	public String toString()
	{
		return String.valueOf(creditBalance);
	}
	
	public int GetCreditBalance()
	{
		return creditBalance;
	}
}
