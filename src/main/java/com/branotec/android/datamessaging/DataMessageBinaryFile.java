/*
 * File message for arbitrary bytes, shown as the TEXT_FILE string in square brackets and typed
 * MessageType.BINARY.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.Session;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.support.Convert;

import java.io.IOException;

public class DataMessageBinaryFile extends DataFileMessage
{
	public DataMessageBinaryFile(String destinationExt, DataMessageSegmentFile file) throws IOException
	{
		super(destinationExt, file);
	}
	
	public DataMessageBinaryFile(String destinationExt)
	{
		super(destinationExt);
	}
	
	@Override
	public String toString()
	{
		return Convert.EncloseInSquareBrackets(Session.AppStrings.TEXT_FILE);
	}

	@Override
	public String GetPath()
	{
		// Joins the stored name to the public Downloads directory; the single-argument constructor
		// writes no file and leaves path unset.
		return DataMessageSegmentBinary.DownloadPath + "/" + super.GetPath() ;
	}

	@Override
	public byte GetType()
	{
		return MessageType.BINARY ;
	}
}
