package com.branotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receiver for automated background operations. This allows all executable
 * logic to be encapsulated in {@link AlarmService.AlarmListener} classes.
 */
public class AlarmReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    // getListener always returns a new instance, so this check never fails as written; it only
    // matters if getListener is changed to return null.
    AlarmService.AlarmListener listener = getListener(context);
    if (listener != null)
    {
      // If no intent action is specified, we were fired by a repeating
      // alarm.
      if (intent.getAction() == null)
      {
        // Uses the same preferences file name as AlarmService, so the "LastAlarm" time written
        // here can be read there under that name.
        SharedPreferences prefs = 
        	context.getSharedPreferences("com.branotec.android.AlarmService", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the timestamp is stored before the wakeful work is
        // sent.
        prefs.edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
        listener.sendWakefulWork(context);
      }
      else
      {
        // Otherwise we need to reschedule the alarms.
        AlarmService.scheduleAlarms(listener, context, true);
      }
    }
  }

  /**
   * Provides the {@link AlarmService.AlarmListener} used by this receiver.
   * 
   * @param context
   *          The current application context.
   * 
   * @return A new {@link AppListener} instance.
   */
  private AlarmService.AlarmListener getListener(Context context)
  {
	  // A fresh AppListener is built for every broadcast, so no listener state carries over from
	  // one broadcast to the next.
	  return new AppListener();
  }
}
