/*
 * Holds a received voicemail segment whose directory is given by the caller. The .spx file is
 * named from the UTC time stamp, the destination and the local user's extension, and optionally
 * the duration.
 */
package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.FileSystem;

import java.io.IOException;
import java.util.Calendar;

public class DataMessageSegmentVoicemail extends DataMessageSegmentFile
{
	protected final static String FileExtension = ".spx";
	
	public DataMessageSegmentVoicemail(byte[] bytes, String filePath)
	{
		super(MessageType.VOICEMAIL, bytes, filePath);
	}

	/**
	 * This overload adds the duration to the name, writes the bytes into fileDir and returns the
	 * chosen name to the caller.
	 */
	public String WriteFile(String destinationUserext, int duration) throws IOException
	{
		String fileName = this.GenerateFileName(destinationUserext, duration);
		FileSystem.WriteBytesToFile(this.fileDir, fileName, this.fileData);

		return fileName;
	}
	
	protected String GenerateFileName(String destinationExtension)
	{
		Calendar calendar = Calendar.getInstance();
		String timeStamp = GetTimeStamp(calendar);

		//Readable, unique because of time stamp
		return timeStamp+"_"+destinationExtension+"_"+ServerHub.userInfo.GetUserExt()+GetFileExtension();
	}
	
	/**
	 * With destination 201, own extension 105 and duration 12, this returns
	 * <stamp>_201_105_12.spx.
	 */
	protected String GenerateFileName(String destinationExtension, int duration)
	{
		Calendar calendar = Calendar.getInstance();
		String timeStamp = GetTimeStamp(calendar);

		//Readable, unique because of time stamp
		return timeStamp+"_"+destinationExtension+"_"+ServerHub.userInfo.GetUserExt()+"_"+duration+GetFileExtension();
	}
	
	public String GetFileExtension()
	{
		return FileExtension;
	}
}
