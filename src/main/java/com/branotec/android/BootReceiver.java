package com.branotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that starts the {@link CallManager} service when it is
 * triggered, such as during the boot cycle.
 */
public class BootReceiver extends BroadcastReceiver
{

  private static final String logTag = BootReceiver.class.getName();

  public final void onReceive(Context context, Intent intent)
  {
    try
    {
        // Explicit intent, so only CallManager is started, whatever action triggered this
        // broadcast.
        Intent startup = new Intent(context, CallManager.class);
        context.startService(startup);
    }
    catch (Exception exception)
    {
      // Any failure to start the service is logged and swallowed, so the receiver does not crash
      // during boot.
      Session.logMessage(logTag, "Exception", exception);
    }
  }
}
