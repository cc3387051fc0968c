/*
 * Carries a received MP4 video segment; the file goes to the public DCIM folder, and the base
 * class calls GenerateFileName when writing.
 */
package com.branotec.android.datamessaging;

import android.os.Environment;

import com.branotec.android.messaging.MessageType;

import java.util.Calendar;

public class DataMessageSegmentMP4 extends DataMessageSegmentFile
{
	/**
	 * Resolved once when the class loads.
	 */
	public static final String FilePath =
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	
	public DataMessageSegmentMP4(byte[] bytes)
	{
		super(MessageType.MP4, bytes, FilePath);
	}
	
	protected String GetFileExtension()
	{
		return ".mp4";
	}

	/**
	 * The destination is ignored, giving a name such as HOR-<UTC stamp>.mp4.
	 */
	@Override
	protected String GenerateFileName(String destinationExtension)
	{
		Calendar calendar = Calendar.getInstance();
		String timeStamp = GetTimeStamp(calendar);
		
		//Readable because of time stamp, but still safe from overwrites.
		return CAMERA_FILE_NAME + "-"+timeStamp+GetFileExtension();
	}
}
