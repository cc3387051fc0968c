/*
 * Keeps the device awake for queued background work and decides when alarms must be scheduled
 * again. sendWakefulWork acquires the one shared, reference-counted partial wake lock before
 * starting the service. onStartCommand acquires it again only if it is not held or the intent is
 * redelivered. onHandleIntent runs doWakefulWork on the service's worker thread and releases once
 * when that returns or throws. scheduleAlarms compares the stored time of the last alarm with the
 * listener's maximum age and, when due, gives the listener an immutable broadcast PendingIntent to
 * register.
 */
package com.branotec.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

/**
 * Base for services whose work runs while a partial wake lock is held. The lock is taken when
 * the work is sent and let go when {@link #doWakefulWork(Intent)} returns.
 */
public abstract class AlarmService extends IntentService
{
	/**
	 * Schedules the listener's alarms and hands it the work when they fire.
	 */
	public static interface AlarmListener
	{
		void scheduleAlarms(AlarmManager manager, PendingIntent operation, Context context);
		void sendWakefulWork(Context context);
		long getMaxAge();
	}

	/**
	 * Preference key holding the last alarm time in epoch milliseconds; a missing value reads as
	 * 0, which counts as never fired.
	 */
	protected static final String LastAlarm = "LastAlarm";
	/**
	 * One lock for the whole process, created on first use and shared by every subclass, so
	 * acquires and releases from different services balance on the same count.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	protected abstract void doWakefulWork(Intent intent);

	public AlarmService(String name)
	{
		super(name);
	}

	/**
	 * Synchronized so two first callers cannot each create a lock and lose one of them.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager manager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AlarmService.class.getName());
			// Reference counting makes every acquire need its own release before the CPU may
			// sleep.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Class<?> serviceClass)
	{
		getLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}

	/**
	 * Schedules the alarms when forced, or when none has fired within the listener's maximum age.
	 * The alarm intent carries no action, which AlarmReceiver takes as a fired alarm.
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force)
	{
		SharedPreferences prefs = context.getSharedPreferences(AlarmService.class.getName(), Context.MODE_PRIVATE);
		long lastAlarm = prefs.getLong(LastAlarm, 0);

		// Example: with a maximum age of 3600000 and a last alarm 7200000 ms ago, 7200000 >
		// 3600000 and the alarms are scheduled again.
		if (force || lastAlarm == 0 || System.currentTimeMillis() - lastAlarm > listener.getMaxAge())
		{
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
			listener.scheduleAlarms(manager, operation, context);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PowerManager.WakeLock lock = getLock(this);
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)
			lock.acquire();
		super.onStartCommand(intent, flags, startId);
		// With START_REDELIVER_INTENT, a process killed before onHandleIntent finishes gets the
		// same intent back with START_FLAG_REDELIVERY set.
		return START_REDELIVER_INTENT;
	}

	@Override
	final protected void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = getLock(this);
			// Releasing an unheld reference-counted lock throws, so the release only happens while
			// the lock is held.
			if (lock.isHeld())
				lock.release();
		}
	}
}
