package com.branotec.android;

import android.content.Intent;

/**
 * Service implementation that listens and and responds to generic user-defined
 * events (such as those raised by alarms or message receivers).
 */
public class AppService extends AlarmService
{
	public static final String logTag = AppService.class.getName();
	/**
	 * Static, so it reflects only this process. It is set on each start request and cleared in
	 * onDestroy.
	 */
	public static boolean IsStarted = false;
	  /**
	   * Creates an instance of the AppService.
	   */
	public AppService()
	{
		super("AppService");
	}
	
	/**
	 * Checks whether the register thread is running and logs when it is not.
	 */
	@Override
	protected void doWakefulWork(Intent intent)
	{
		try
		{
			// A false result is only logged here. This method does nothing more about the thread.
			if(!CallManager.CheckRegisterThreadStatus())
				Session.logMessage(logTag, "RegisterThread was down. Restarting...");
		}
		catch (Exception exception)
		{
			// Catching everything keeps a failure in the check from escaping the wakeful work; the
			// failure is only logged.
			Session.logMessage(logTag, "Exception during Ping()", exception);
		}			  
	}
	
    /**
     * Marks the service as started and passes the start request on.
     * 
     * @param intention The intent used to start the service.
     * @param flags Flags applied to the start request.
     * @param identifier Identifier for the specific start request.
     * 
     * @return The result of the base implementation.
     */
    @Override
    public int onStartCommand(Intent intention, int flags, int identifier)
    {
    	// Set before the base call, so it is already true while the base implementation handles
    	// the request.
    	IsStarted = true;
    	return super.onStartCommand(intention, flags, identifier);
    }
	
	@Override
	public void onDestroy()
	{
		// Cleared before the base teardown runs.
		IsStarted = false;		
		super.onDestroy();
	}
}
