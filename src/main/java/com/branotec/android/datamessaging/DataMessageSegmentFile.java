package com.branotec.android.datamessaging;

import com.branotec.android.Session;
import com.branotec.android.support.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base for segments whose payload is a file on disk, holding the raw bytes until they are written
 * into fileDir.
 */
public abstract class DataMessageSegmentFile extends DataMessageSegment
{
	// Constants
	private static final String logTag = DataMessageSegmentFile.class.getName();
	
	/** Format string to use for the path's 'time stamp' section */
	protected static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS"; //SSS = miliseconds
	
	// Statics
	/** The prefix used for camera file names */
	public final static String CAMERA_FILE_NAME = "HOR";
	
	// Fields
	/** The byte array read from the segment. */ 
	protected byte[] fileData;
	/** The file name that was/will be used to write the value to disk. */ 
	protected String fileName;
	
	// Protected Fields
	/** The file directory to be used; where this file is being saved/pulled from. */ 
	protected String fileDir;
	
	protected DataMessageSegmentFile(byte messageType, byte[] bytes, String fileDir)
	{
		super(messageType, bytes);
		
		this.fileDir = fileDir;
	}

	/**
	 * Clones the payload, so later changes to the caller's array do not change what WriteFile
	 * writes.
	 */
	protected final void HandleBytes(byte[] bytes)
	{
		this.fileData = bytes.clone();
	}
	
	@Override
	public String toString()
	{
		return fileDir;
	}

	/**
	 * Reads back the file named by fileName in fileDir; returns null if it cannot be opened or
	 * cannot be closed.
	 */
	public byte[] ReadFile(String destinationExtension)
	{
		FileInputStream inputStream;
		byte[] fileBytes = null;
		
		try
		{
			// The same path WriteFile writes to.
			File file = new File(this.fileDir+"/"+fileName);
			// The buffer is sized from the file length; a missing file gives length 0 and then
			// fails when the stream opens.
			fileBytes = new byte[(int) file.length()];
			inputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException ex)
		{
			Session.logMessage(logTag, "Voicemail File Not Found", ex);
			return null;
		}

		try
		{
			// One read call is not looped, so a short read leaves trailing zero bytes; a read
			// error is only logged and the buffer is still returned.
			inputStream.read(fileBytes);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Voicemail Write Error", ex);
		}

		try
		{
			inputStream.close();
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Voicemail Stream Closing Error", ex);
			fileBytes = null;
		}

		return fileBytes;
	}
	
	/**
	 * Sets fileName before writing, so ReadFile can only find the file after this call.
	 */
	public String WriteFile(String destinationUserext) throws IOException
	{
		this.fileName = this.GenerateFileName(destinationUserext);
		FileSystem.WriteBytesToFile(this.fileDir+"/", this.fileName, this.fileData);
		return fileName;
	}
	
	/**
	 * Returns a string containing a time stamp based on the given time.
	 * @param calendar The Calendar to use for the TimeStamp
	 * @return The formatted TimeStamp.
	 */
	protected String GetTimeStamp(Calendar calendar)
	{
		// Forced to UTC, so names do not depend on the device time zone; for example "2020-01-02
		// 03-04-05-006".
		SimpleDateFormat formatter = new SimpleDateFormat(timeStampFormat, Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(calendar.getTime());
	}
	
	/**
	 * Abstract method for generating the file name for the segment.
	 * @param destinationExtension The destination/recipient of the file.
	 * @return The generated file name.
	 */
	protected abstract String GenerateFileName(String destinationExtension);
	
	/**
	 * Abstract getter method for the file name extension. (i.e. ".mp4" or ".jpg")
	 * @return The file name extension to be used.
	 */
	protected abstract String GetFileExtension();
}
