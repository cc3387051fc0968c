/*
 * Builds per-user voicemail directory paths and timestamped voicemail file names, and provides
 * static helpers that create, append to and rename files. The logging methods append timestamped
 * lines or stack traces to text files in one shared log folder. They only run when external
 * storage reports MEDIA_MOUNTED and otherwise do nothing. Every write opens its target in append
 * mode and closes it before returning, so no stream stays open between calls. The byte writers log
 * an IOException and rethrow it, while the log writers either ignore failures or pass them to
 * Session.logMessage.
 */
package com.branotec.android.support;

import android.content.Context;
import android.os.Environment;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileSystem
{
	/**
	 * Suffix that GenerateVoicemailFilename puts on every voicemail file name.
	 */
	public static final String VoicemailExtension = ".spx";
	/**
	 * The GPS and log writers share this folder. It ends with a slash, so file names are appended
	 * to it directly.
	 */
	public static final String LogFileDir = "sdcard/" + Session.AppName + "/Logs/";
	public static final String LogFile = Session.AppName + ".txt";
	public static final String GPSFile = "GPS.txt";
	public static final String RegTraceFile = "RegTrace.txt";
	
	/**
	 * The class only holds static helpers and is never instantiated.
	 */
	private FileSystem()
	{
	}
	
	public static String GetUserVoicemailInboxDir()
	{
		// getDir creates the private "inbox" directory if needed. The user's extension becomes a
		// subdirectory with a trailing slash, ready for a file name. That subdirectory is not
		// created here; WriteBytesToFile or CreateFile make it with mkdirs.
		return Session.getContext().getDir("inbox", Context.MODE_PRIVATE).getPath() +"/"+ Preferences.getLong(Preference.UserExt) + "/";
	}
	
	public static String GetUserVoicemailOutboxDir()
	{
		// Uses the same layout as the inbox, but under the private "outbox" directory.
		return Session.getContext().getDir("outbox", Context.MODE_PRIVATE).getPath()+"/"+ Preferences.getLong(Preference.UserExt) + "/";
	}
	
	public static String GenerateVoicemailFilename(String receiverExtension)
	{
		// The time uses hyphens instead of colons, so the name contains no ':'.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
		Date date = new Date();
		String dateFormatted = sdf.format(date);
		// The result has the form "dd-MM-yyyy HH-mm-ss_<own ext>_<receiver ext>.spx". It only
		// resolves to the second, so two calls to the same receiver within one second give the
		// same name.
		String fileName = (dateFormatted + "_" + Preferences.getLong(Preference.UserExt) + "_" + receiverExtension + FileSystem.VoicemailExtension);
		return fileName;
	}

	/**
	 * Determine whether the SDCard is available
	 * @return true if the SDCard is available
	 */
	public static boolean IsSDCardAvailable()
	{
		// Only MEDIA_MOUNTED counts as writable. Read-only, unmounted, removed and every other
		// state return false.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			return false; // We can't write to it
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true; // We can read and write the media

		return false;
	}

	/**
	 * Write the given bytes to the sdcard
	 * @param filePath
	 * @param fileName
	 * @param data
	 * @return boolean - true if successful in writing
	 * @throws IOException
	 */
	public static boolean WriteBytesToSDCard(String filePath, String fileName, byte[] data) throws IOException
	{
		// Returns false without touching the filesystem when storage is not writable. Otherwise
		// the result and any exception come from WriteBytesToFile.
		if (!IsSDCardAvailable())
			return false;

		return WriteBytesToFile(filePath, fileName, data);
	}

	/**
	 * Write the given bytes to the file
	 * @param filePath
	 * @param fileName
	 * @param data
	 * @return boolean - true if successful in writing
	 * @throws IOException
	 */
	public static boolean WriteBytesToFile(String filePath, String fileName, byte[] data) throws IOException
	{
		try
		{
			// filePath must end with a separator, because the file name is joined to it by plain
			// concatenation.
			File dir = new File(filePath);
			// create the dirs
			dir.mkdirs();

			// create the file
			FileOutputStream outputStream;
			// Append mode keeps any existing content, so two calls with the same name leave both
			// payloads in the file, one after the other.
			outputStream = new FileOutputStream(filePath + fileName, true);
			outputStream.write(data);
			outputStream.close();
			return true;
		}
		catch (IOException ex)
		{
			// The exception is logged and then rethrown, so the caller still sees it. True is
			// returned only after both the write and the close succeed.
			Session.logMessage("WriteBytesToFile", "Exception writing file", ex);
			throw ex;
		}
	}

	/**
	 * Creates a file
	 * @param filePath
	 * @param fileName
	 * @return boolean - true if successful creating the file
	 * @throws IOException
	 */
	public static boolean CreateFile(String filePath, String fileName) throws IOException
	{
		// Returns true if the file already exists or was just created. Returns false if the
		// directories cannot be made, or if createNewFile reports that another creator got there
		// first.
		File dir = new File(filePath);
		// create the dirs
		boolean success = dir.exists();
		if (!success)
		{
			success = dir.mkdirs();
		}
		if (success)
		{
			// create the file
			File myFile = new File(filePath + fileName);
			if (myFile.exists())
			{
				return true;
			}
			else
			{
				if (myFile.createNewFile())
				{
					Calendar cal = Calendar.getInstance();
					// Sets the new empty file's modification time to the current clock.
					myFile.setLastModified(cal.getTimeInMillis());
					return true;
				}
				else
					return false;
			}
		}
		return false;
	}

	/**
	 * Writes this length of bytes into the given file
	 * 
	 * @param filePath
	 * @param data
	 * @param length
	 * @throws IOException
	 */
	public static void WriteBytesToExistingFile(String filePath, String fileName, byte[] data, int length)
			throws IOException
	{
		FileOutputStream outputStream;
		// Nothing here checks storage or creates directories, so the target path must already be
		// writable. Only the first length bytes of data are appended; a length beyond data.length
		// throws IndexOutOfBoundsException.
		outputStream = new FileOutputStream(filePath + fileName, true);
		outputStream.write(data, 0, length);
		outputStream.close();
	}

	/**
	 * Renames a file
	 * 
	 * @param oldFullPathAndFileName
	 * @param newFullPathAndFileName
	 * @return true if the rename is successful
	 */
	public static boolean RenameFile(String oldFullPathAndFileName, String newFullPathAndFileName)
	{
		File src = new File(oldFullPathAndFileName);
		File dst = new File(newFullPathAndFileName);
		// File.renameTo reports failure through its boolean result rather than by throwing.
		return src.renameTo(dst);
	}

	/**
	 * Appends one line of the form "yyyy-MM-dd HH:mm:ss :  name - lat , lon" to the GPS file. Any
	 * IO failure is ignored silently.
	 */
	public static void WriteGPSCoordsToFile(String name, double lat, double lon)
	{
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File folder = new File(LogFileDir);
			folder.mkdirs();
			if (!folder.exists())
				try
				{
					folder.createNewFile();
				}
				catch (IOException e)
				{
				}

			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		        Date date = new Date();
		        String dateFormatted = sdf.format(date);
				
				// Each call opens the file in append mode with an 8192-char buffer, then flushes
				// and closes it.
				BufferedWriter buf = new BufferedWriter(new FileWriter(LogFileDir + GPSFile, true), 8192);
				buf.append(dateFormatted + " :  " + name + " - "  + lat + " , "+ lon);
				buf.newLine();
				buf.flush();
				buf.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Works like WriteGPSCoordsToFile, but writes a "[tag] msg" line to the main log file and
	 * reports failures to Session.logMessage under the caller's tag.
	 */
	public static void LogMessageToSDCard(String tag, String msg)
	{
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File folder = new File(LogFileDir);
			folder.mkdirs();
			if (!folder.exists())
				try
				{
					folder.createNewFile();
				}
				catch (IOException e)
				{
				}

			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		        Date date = new Date();
		        String dateFormatted = sdf.format(date);
				
				BufferedWriter buf = new BufferedWriter(new FileWriter(LogFileDir + LogFile, true), 8192);
				buf.append(dateFormatted + " :  " + "[" + tag + "] " + msg);
				buf.newLine();
				buf.flush();
				buf.close();
			}
			catch (IOException e)
			{
				Session.logMessage(tag, "Failed to write to SD Card", e);
			}
		}
	}

	/**
	 * Writes the message to the file including the stacktrace
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void LogMessageToSDCard(String tag, String msg, Exception ex)
	{
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			// A throwable with neither a message nor a cause is skipped, so nothing is written for
			// a bare exception.
			if (ex.getMessage() != null || ex.getCause() != null)
			{
				File folder = new File(LogFileDir);
				folder.mkdirs();
				if (!folder.exists())
					try
					{
						folder.createNewFile();
					}
					catch (IOException e)
					{
					}

				try
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date date = new Date();
					String dateFormatted = sdf.format(date);
					// Builds the header "timestamp :  [tag - msg] ". It is followed by ": \r\n"
					// and the full printed stack trace.
					dateFormatted += " :  " + "[" + tag + " - " + msg + "] ";
					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					ex.printStackTrace(printWriter);
					String stacktrace = result.toString();
					printWriter.close();
					// WriteToFile swallows its own IO errors, so the catch below only sees
					// failures from formatting or printing the trace.
					WriteToFile(dateFormatted + ": \r\n" + stacktrace, LogFileDir + LogFile);
				}
				catch (Exception e)
				{
					Session.logMessage(tag, "Failed to write stack trace to SD Card", e);
				}
			}
		}
	}

	/**
	 * Writes the throwable to the logfile
	 * @param tag
	 * @param msg
	 * @param th
	 */
	public static void LogMessageToSDCard(String tag, String msg, Throwable th)
	{
		// This overload accepts any Throwable, including Errors. Java picks the Exception overload
		// when the argument's static type is Exception, because that overload is more specific.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			if (th.getMessage() != null || th.getCause() != null)
			{
				File folder = new File(LogFileDir);
				folder.mkdirs();
				if (!folder.exists())
					try
					{
						folder.createNewFile();
					}
					catch (IOException e)
					{
					}

				try
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date date = new Date();
					String dateFormatted = sdf.format(date);
					dateFormatted += " :  " + "[" + tag + " - " + msg + "] ";
					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					th.printStackTrace(printWriter);
					String stacktrace = result.toString();
					printWriter.close();
					WriteToFile(dateFormatted + ": \r\n" + stacktrace, FileSystem.LogFileDir + FileSystem.LogFile);
				}
				catch (Exception e)
				{
					Session.logMessage(tag, "Failed to write throwable to SD Card", e);
				}
			}
		}
	}

	/**
	 * Appends message exactly as given, adding no newline, and drops any failure silently.
	 */
	private static void WriteToFile(String message, String fileNameAndPath)
	{
		try
		{
			BufferedWriter bos = new BufferedWriter(new FileWriter(fileNameAndPath, true));
			bos.write(message);
			bos.flush();
			bos.close();
		}
		catch (Exception ex)
		{
		}
	}
}
