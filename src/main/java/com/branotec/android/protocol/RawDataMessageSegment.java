/*
 * Holds one typed segment payload and converts it into the value or file its type calls for.
 * RealiseSegment dispatches on the type byte to text, numeric and file-writing decoders. Voicemail
 * and duration handling have their own public methods, used by RawDataMessage. Files are named
 * from a UTC timestamp and written to the voicemail inbox directory or the public DCIM directory,
 * replacing any existing file of the same name.
 */
package com.branotec.android.protocol;

import android.os.Environment;

import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RawDataMessageSegment
{
	public static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS";
	public static final String CAMERA_FILE_NAME = "HOR";
	public static final String EXTENSION_JPG = ".jpg";
	public static final String EXTENSION_JPEG = ".jpeg";
	public static final String EXTENSION_PNG = ".png";
	public static final String EXTENSION_MP4 = ".mp4";
	private static final String logTag = RawDataMessageSegment.class.getName();
	
	/**
	 * Sizes of the type byte and the length int that come before the payload on the wire;
	 * GetLength adds them.
	 */
	private byte typeSize = 1;
	private byte lengthSize = 4;
	private byte type;
	private byte[] data;
	
	public RawDataMessageSegment(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Types without a case here, such as 1 and 7, give null. The image, video and file types write
	 * to storage on every call.
	 */
	public Object RealiseSegment()
	{
		Object segment = null;
		switch(type)
		{
			case 0: 	segment = GetText(); break;
			case 11:  segment = GetFloatCredit(); break;
			case 10:  segment = GetCredit(); break;
			case 15:  segment = GetByteFlags(); break;
			case 3: segment = GetImage(EXTENSION_JPEG); break;
			case 4: segment = GetImage(EXTENSION_PNG); break;
			case 5: segment = GetVideo(); break;
			case 9: segment = GetFile("File"); break;
		}
		return segment;
	}
	
	/**
	 * Returns only the file name, not the directory it was written to.
	 */
	public String GetVoicemailPath(String userExt)
	{
		String filename = GenerateVoicemailFilename(userExt);
		return WriteFile(filename);
	}
	
	public String GetVoicemailPathWithDuration(String userExt, int duration)
	{
		String filename = GenerateVoicemailFilename(userExt, duration);
		return WriteFile(filename);
	}
	
	/**
	 * Any conversion exception is logged and gives 0.
	 */
	public int GetDuration()
	{
		int duration = 0;
		try
		{
			duration = Convert.ByteArrayToInt(data);
		}
		catch(Exception e)
		{
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", e);
		}
		return duration;
	}
	
	/**
	 * Same conversion as GetDuration, with failures logged as 0; GetCredit instead lets exceptions
	 * through.
	 */
	public int GetCreditBalance()
	{
		int balance = 0;
		try
		{
			balance = Convert.ByteArrayToInt(data);
		}
		catch(Exception e)
		{
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", e);
		}
		return balance;
	}
	
	// UI related parsing follow -----------------------------------------------------------------------
	
	//byte array data to String
	private String GetText()
	{
		// Decodes with the platform default charset.
		return new String(data);
	}
	
	private static String GenerateVoicemailFilename(String userExt)
	{
		Calendar cal = Calendar.getInstance();
		String dateTime = GetTimeStamp(cal);
		String filename = dateTime + "_" + userExt + "_" + ServerHub.userInfo.GetUserExt() + ".spx";
		return filename;
	}
	
	private static String GenerateVoicemailFilename(String userExt, int duration)
	{
		Calendar cal = Calendar.getInstance();
		String dateTime = GetTimeStamp(cal);
		// For example, caller 101, own extension 205 and duration 12 give <stamp>_101_205_12.spx.
		String filename = dateTime + "_" + userExt + "_" + ServerHub.userInfo.GetUserExt() + "_" + duration +".spx";
		return filename;
	}
	
	private static String GetTimeStamp(Calendar cal)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat, Locale.getDefault());
		// UTC keeps names independent of the device time zone, and the millisecond field separates
		// names made within the same second.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time =  sdf.format(cal.getTime());
		return time;
	}
	
	//byte array data to voicemail file
	private String WriteFile(String filename)
	{
		String dir = FileSystem.GetUserVoicemailInboxDir();
		String path = dir + filename;
		File file = new File(path);
		if (file.exists())
			file.delete();
		try (FileOutputStream stream = new FileOutputStream(file.getPath()))
		{
			stream.write(data);
			stream.flush();
		}
		catch (IOException e)
		{
			Session.logMessage(logTag, "Exception saving file", e);
			// On failure the caller gets null instead of a name.
			filename = null;
		}
		
		return filename;
	}
	
	public static String GenerateImageFilename(String extension)
	{
		Calendar cal = Calendar.getInstance();
		String dateTime = GetTimeStamp(cal);
		String filename = CAMERA_FILE_NAME + "-" + dateTime + extension;
		return filename;
	}
	
	public static String GenerateVideoFilename()
	{
		Calendar cal = Calendar.getInstance();
		String dateTime = GetTimeStamp(cal);
		String filename = CAMERA_FILE_NAME + "-" + dateTime + EXTENSION_MP4;
		return filename;
	}
	
	private String GetImage(String extension)
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), GenerateImageFilename(extension));
		if (file.exists())
			file.delete();
		try (FileOutputStream stream = new FileOutputStream(file.getPath()))
		{
			stream.write(data);
			stream.flush();
			return file.getPath();
		}
		catch (IOException e)
		{
			Session.logMessage("DataMessageSegment", "Exception in Saving JPEG", e);
			return null;
		}
	}
	
	private String GetVideo()
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), GenerateVideoFilename());
		
		if (file.exists())
			file.delete();
		try (FileOutputStream stream = new FileOutputStream(file.getPath()))
		{
			stream.write(data);
			stream.flush();
			return file.getPath();
		}
		catch (IOException e)
		{
			Session.logMessage("DataMessageSegment", "Exception in Saving Video", e);
			return null;
		}
	}
	
	private String GetFile(String filename)
	{
		// The name comes straight from the caller, so every type 9 save overwrites the same DCIM
		// file.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filename);
		if (file.exists())
			file.delete();
		try (FileOutputStream stream = new FileOutputStream(file.getPath()))
		{
			stream.write(data);
			stream.flush();
			return file.getPath();
		}
		catch (IOException e)
		{
			Session.logMessage("DataMessageSegment", "Exception in Saving File", e);
			return null;
		}
	}
	
	//byte array data to int
	public int GetCredit()
	{
		return Convert.ByteArrayToInt(data);
	}
	
	public float GetFloatCredit()
	{
		return Convert.ByteArrayToFloat(data);
	}
	
	public long GetByteFlags()
	{
		return Convert.ByteArrayToLong(data);
	}
	
	public byte GetType()
	{
		return type;
	}
	
	public int GetLength()
	{
		// For example, a 7-byte payload gives 12, the value the parser reads back as segmentSize.
		return data.length + typeSize + lengthSize;
	}
	
	public byte[] GetData(){return data;}
}
