/*
 * Crash logger installed as the default uncaught-exception handler. When built with a folder, it
 * writes the thread's name and the stack trace into a new file there, named from the time of the
 * crash. It then always passes the exception to the handler that was the default when it was
 * built, so it must be constructed before it is installed in that handler's place.
 */
package com.branotec.android.support;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler for exceptions no thread caught: writes the stack trace into a file in the log
 * folder, then hands the exception on to the handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	protected final String logFileDir;
	protected final String url;
	protected final Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * @param logFileDir the folder the crash log is written to, or null for none
	 * @param url where a crash log may be sent, or null for nowhere
	 */
	public ExceptionHandler(String logFileDir, String url)
	{
		this.logFileDir = logFileDir;
		this.url = url;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable exception)
	{
		if (logFileDir != null)
		{
			try
			{
				File folder = new File(logFileDir);
				// Creates the folder and any missing parents; if that fails, the FileWriter below
				// throws and the catch takes it.
				folder.mkdirs();
				String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
				PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash_" + timestamp + ".stacktrace")));
				writer.println("Thread: " + thread.getName());
				exception.printStackTrace(writer);
				writer.close();
			}
			catch (Exception ex)
			{
				// A failure to write the log is only printed, so the hand-over below still
				// happens.
				ex.printStackTrace();
			}
		}

		// Null when no default handler was installed at construction; the exception then ends
		// here.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}
}
