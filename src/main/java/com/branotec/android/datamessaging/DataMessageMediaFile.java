/*
 * Media message stored under the public DCIM directory. GetPath joins that directory to the name
 * the segment wrote, and GetType returns the type byte of the segment the file came from.
 */
package com.branotec.android.datamessaging;

import android.os.Environment;

import java.io.IOException;

abstract public class DataMessageMediaFile extends DataFileMessage
{
	private final String MediaFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() ;
	private final byte type;
	
	public DataMessageMediaFile(String destinationExt, DataMessageSegmentFile file) throws IOException
	{
		super(destinationExt, file);
		type = file.GetType();
	}
	
	@Override
	public String GetPath()
	{
		return MediaFilePath + "/" + path ;
	}

	@Override
	public byte GetType()
	{
		return type;
	}
}
