/*
 * Base class for data messages backed by a file. The two-argument constructor has the segment
 * write its file and stores the string WriteFile returns in path, which subclasses then join to a
 * directory.
 */
package com.branotec.android.datamessaging;

import java.io.IOException;

abstract public class DataFileMessage extends DataMessage
{
	protected String path ;
	
	protected DataFileMessage(String destinationExtension, DataMessageSegmentFile file) throws IOException
	{
		super(destinationExtension);
		path = file.WriteFile(destinationExtension) ;
	}
	
	protected DataFileMessage(String destinationExtension)
	{
		super(destinationExtension);
	}
	
	public String GetPath()
	{
		return path ;
	}
}
