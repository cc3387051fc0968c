package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

public class DataMessageSegmentFrom extends DataMessageSegment
{
	// Fields
	/** The raw value read from the segment. */ 
	protected String value;
	
	/**
	 * Type code 6 marks a sender segment; bytes use the default charset.
	 */
	public DataMessageSegmentFrom(byte[] bytes)
	{
		super(MessageType.FROM, bytes);
	}
	
	@Override
	protected void HandleBytes(byte[] bytes)
	{
		this.value = new String(bytes);
	}
	
	/**
	 * Returns the string value of this segment.
	 */
	@Override
	public String toString()
	{
		return this.value;
	}
}
