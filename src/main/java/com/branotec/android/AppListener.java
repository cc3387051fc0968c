package com.branotec.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

/**
 * Application-specific listener for background service operations.
 */
public class AppListener implements AlarmService.AlarmListener
{
	// Constants for all scheduling operations.
	/**
	 * Interval is 5 * 60 * 1000 = 300000 ms. scheduleAlarms first fires one Interval after now,
	 * then every Interval. ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device.
	 */
	protected static final long Interval = 5 * 60 * 1000;
	
	protected static final String logTag = AppListener.class.getName();

	/**
	 * Schedules application-specific alarms.
	 * 
	 * @param manager
	 *            The {@link AlarmManager} instance associated with the current
	 *            context.
	 * 
	 * @param operation
	 *            The {@link PendingIntent} that should be fired when an alarm event occurs.
	 * 
	 * @param context
	 *            The current context.
	 */
	public void scheduleAlarms(AlarmManager manager, PendingIntent operation, Context context)
	{
		// Repeating alarm that wakes the device every interval.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Interval, Interval,
				operation);
	}

	/**
	 * Initiates a wakeful work process, causing the alarms to be executed.
	 * 
	 * @param context
	 *            The current application context.
	 */
	public void sendWakefulWork(Context context)
	{
		// Runs on every repeating alarm, so this message appears about every five minutes.
		Session.logMessage(logTag, "Sending Work:");
		// The work is always handled by AppService, whatever context calls this.
		AlarmService.sendWakefulWork(context, AppService.class);
	}

	/**
	 * Gets the maximum age of a service wake lock, which is 10 minutes.
	 * 
	 * @return The maximum age of a service lock, in milliseconds, before it is
	 *         forcibly reset.
	 */
	public long getMaxAge()
	{
		// 10 * 60 * 1000 = 600000 ms, twice Interval, so a lock can outlive one missed alarm cycle
		// before it is reset.
		return 10 * 60 * 1000;
	}
}
