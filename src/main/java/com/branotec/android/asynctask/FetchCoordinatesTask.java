/*
 * Obtains a device position accurate to within 100 meters from GPS or network location, optionally
 * behind a progress dialog that the back key cancels. onPreExecute records the start time and
 * registers a listener for each enabled provider. doInBackground then polls the providers' last
 * known locations once a second until one qualifies, the user quits, or 60 seconds pass.
 * Afterwards onPostExecute or onCancelled removes the listeners and dismisses the dialog. The
 * position lands in latitude and longitude, written both by the poll and by the listeners.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;

public class FetchCoordinatesTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer> 
{
	private static final String logTag = FetchCoordinatesTask.class.getName(); 
	
	/**
	 * startTime is set from nanoTime in onPreExecute. quit is set on the main thread and read by
	 * the background loop.
	 */
	protected long startTime = 0;
	protected boolean quit = false;
	/**
	 * 60 seconds is 60 × 10^9 nanoseconds.
	 */
	protected static final long Timeout_Nanos = 60000000000L; // 60 seconds timeout
	protected ProgressDialog progDialog = null; // progress dialog
	protected static final float RequiredAccuracy = 100.0f;
	/**
	 * Result codes passed from doInBackground to onPostExecute.
	 */
	protected static final int SUCCESS = 1;
	protected static final int FAILED = 0;
	protected static final int NOT_AVAILABLE = -1;
	protected static final int TIMED_OUT = -2;
	protected static final int ALREADY_RUNNING = -3;
	protected boolean showProgress;
	public static String geoPrefix = "https://maps.google.com/maps?";
	/**
	 * Zero means no position yet.
	 */
	public double latitude = 0, longitude = 0;
	public LocationManager locationManager;
	protected static int zoom = 17;
	protected static String label = "My Location";
	public SendLocationListener networkSendLocationListener, gpsSendLocationListener;
	protected boolean gpsEnabled = false, networkEnabled = false;

    public FetchCoordinatesTask (Activity activity, boolean showProgress)
    {
    	super (activity);
    	this.showProgress = showProgress;
    }
	@Override
    protected void onPreExecute() 
	{
		// If the activity has been collected, nothing is set up: locationManager stays null and
		// both flags stay false, so doInBackground returns NOT_AVAILABLE at once.
		Context context = weakActivity.get();
		if (context != null)
    	{
			startTime 		= System.nanoTime();
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// isProviderEnabled may throw; a failure leaves the flag false and the provider
			// unused.
			try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } 
	    	catch(Exception ex) {Session.logMessage(logTag, "GPS is disabled.", ex);}
			try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } 
	    	catch(Exception ex) {Session.logMessage(logTag, "Network is disabled.", ex);}
	        if(gpsEnabled)
	        {
				gpsSendLocationListener = new SendLocationListener(); 
				// Listening with zero minimum time and distance keeps the provider producing
				// fixes, which the poll reads back as the last known location.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsSendLocationListener);
	        }

			if(networkEnabled)
			{
				networkSendLocationListener = new SendLocationListener(); 
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkSendLocationListener);
			}
			if (showProgress)
			{
				progDialog = new ProgressDialog (context);
				// The dialog is not cancelable, so the back key is handled here: it sets quit and
				// cancels with interrupt, returning true to consume the key. Other keys return
				// false.
				progDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{	
							quit = true;
							cancel (true);
						}
						else
							return false;
						return true;
					}
				});
				progDialog.setMessage (Session.AppStrings.Text_Get_Location);
				progDialog.setIndeterminate(true);
				progDialog.setCancelable(false);
				progDialog.show();
				}
    	}
	}
    @Override
    protected Integer doInBackground(String... params)
    {
    	// -1: neither GPS nor network location enabled, -2: Timed Out 
    	// 0: failed and exit, 1: success and exit
    	if (! gpsEnabled && ! networkEnabled) return NOT_AVAILABLE;
    	// Each pass tries the last known locations and then sleeps one second, so about 60
    	// attempts fit in the timeout. Leaving through quit yields SUCCESS, but after cancel
    	// onCancelled runs instead of onPostExecute. An interrupt during the sleep returns FAILED.
    	while(!quit)
    	{
    		try 
    		{
    			if (GetLastKnownLocation()) 
    				break;
				long currentTime = System.nanoTime();
				long timeOut = startTime + Timeout_Nanos;
				if (currentTime > timeOut)
					return TIMED_OUT;
				Thread.sleep (1000);
			} 
    		catch (InterruptedException ex) {Session.logMessage(logTag, "Error in Thread.sleep", ex); return FAILED;}
    	}
        return SUCCESS;
    }
	@Override
    protected void onPostExecute(Integer result)
    {
		// Cleanup runs first for every result; SUCCESS and ALREADY_RUNNING show no message.
		Cancel();
    	if (result == SUCCESS)
    	{

    	}
    	else if (result == FAILED)
    	{
    		MainActivity.ShowMessageWithOk (GetActivity(), Session.AppStrings.Text_GPS_Unavailable);
    	}
    	else if (result == NOT_AVAILABLE)
    	{
    		MainActivity.ShowMessageWithOk (GetActivity(), Session.AppStrings.Text_Turn_On_GPS);
    	}
    	else if (result == ALREADY_RUNNING)
    	{}
    	else if (result == TIMED_OUT)
    	{
    		MainActivity.ShowMessageWithOk (GetActivity(), "Operation Timed Out!");
    	}
    }

	/**
	 * When both providers have a fix, the newer by getTime wins and a tie goes to GPS; with one
	 * fix that one is used, and with none the method returns false. The chosen fix must then
	 * report an accuracy strictly below 100 meters. Example: network fix at time 2000 with 30 m
	 * beats GPS at 1500, and 30 < 100 stores it. A newer GPS fix at 150 m returns false, even if
	 * the older network fix is accurate.
	 */
	protected boolean GetLastKnownLocation() 
    {
        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location actual = null;
        
        if (locationNetwork != null && locationGPS != null)
        {
        	if (locationNetwork.getTime() > locationGPS.getTime())
            {
            	actual = locationNetwork;
            	Session.logMessage (logTag, "Network used based on time.");
            }
            else
            {
            	actual = locationGPS;
            	Session.logMessage (logTag, "GPS used based on time.");
            }
        }
        else if (locationNetwork == null && locationGPS == null)
        {
        	Session.logMessage (logTag, "No info available.");
        	return false;
        }
        else if (locationNetwork == null)
        {
        	actual = locationGPS;
        	Session.logMessage (logTag, "GPS used as no network available.");
        }
        else if (locationGPS == null)
        {
        	actual = locationNetwork;
        	Session.logMessage (logTag, "Network used as no GPS available.");
        }
        
        // A fix lying exactly on the equator or the prime meridian is also rejected.
        if (actual.getLatitude() == 0 || actual.getLongitude() == 0)
        	return false;

        Session.logMessage(logTag, "Accuracy was " + actual.getAccuracy());

        if (actual.hasAccuracy() && actual.getAccuracy() < RequiredAccuracy)
        {
        	latitude = actual.getLatitude();
			longitude = actual.getLongitude();
			return true;
        }
        else
        	return false;
    }
	@Override
	protected void onCancelled()
	{
		Session.logMessage (logTag, "Cancelled by user.");
		Cancel();
	}
	protected void Cancel ()
	{
		// Sets quit so the loop stops if still running, then undoes onPreExecute; the null checks
		// cover a dialog that was not shown and providers that were never enabled.
		quit = true;
		if (progDialog != null) 	   
			progDialog.dismiss();
		if (gpsSendLocationListener != null)
			locationManager.removeUpdates(gpsSendLocationListener);
		if (networkSendLocationListener != null)
			locationManager.removeUpdates(networkSendLocationListener);
    }
	/**
	 * Writes every fix into the task's coordinates on arrival, without the accuracy check; a later
	 * successful poll overwrites them.
	 */
	public class SendLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			try 
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} 
			catch (Exception error) {Session.logMessage(logTag, "onLocationChanged error", error);}
		}
		@Override
		public void onProviderDisabled(String provider) {Session.logMessage("OnProviderDisabled", "OnProviderDisabled");}
		@Override
		public void onProviderEnabled(String provider) {Session.logMessage("onProviderEnabled", "onProviderEnabled");}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {Session.logMessage("onStatusChanged", "onStatusChanged");}
	}
}
