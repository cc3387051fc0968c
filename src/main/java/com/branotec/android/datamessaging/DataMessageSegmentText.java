package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

public class DataMessageSegmentText extends DataMessageSegment
{
	// Fields
	/** The raw value read from the segment. */ 
	protected String value;
	
	public DataMessageSegmentText(byte[] bytes)
	{
		// Type code 0 marks a text segment; bytes use the default charset.
		super(MessageType.TEXT, bytes);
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
