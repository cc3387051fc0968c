/*
 * Carries a received JPEG image segment; the file goes to the public DCIM folder, and the base
 * class calls GenerateFileName when writing.
 */
package com.branotec.android.datamessaging;

import android.os.Environment;

import com.branotec.android.messaging.MessageType;

import java.util.Calendar;

public class DataMessageSegmentJPEG extends DataMessageSegmentFile
{
	/**
	 * Resolved once when the class loads.
	 */
	public static final String FilePath =
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	
	public DataMessageSegmentJPEG(byte[] bytes)
	{
		super(MessageType.JPEG, bytes, FilePath);
	}

	protected String GetFileExtension()
	{
		return ".jpg";
	}

	/**
	 * The destination is ignored, giving a name such as HOR-<UTC stamp>.jpg.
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
