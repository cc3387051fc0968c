package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;

/**
 * A message segment containing the name of the original file
 */
public class DataMessageSegmentFilename extends DataMessageSegment
{
	// Fields
	/** The raw value read from the segment. */ 
	protected String filename;
	
	/**
	 * Type code 8 marks a filename segment.
	 */
	public DataMessageSegmentFilename(byte[] bytes)
	{
		super(MessageType.FILENAME, bytes);
	}
	
	@Override
	protected void HandleBytes(byte[] bytes)
	{
		// Decoded with the platform default charset.
		this.filename = new String(bytes);
	}
	
	/**
	 * Returns the string value of this segment.
	 */
	@Override
	public String toString()
	{
		return this.filename;
	}
}
