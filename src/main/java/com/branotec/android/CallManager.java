/*
 * Runs as a started, sticky Android service that keeps one RegistrationThread alive across network
 * changes and feeds device location fixes into stored preferences. onStartCommand creates that
 * task once, sends a wake-up broadcast and registers the connectivity receiver, which then pauses
 * or resumes the task as the active network disappears or returns. When tracking is enabled, the
 * two location listeners pass each fix through GetBestLocation and then UpdateLocation, which
 * stores it and starts a LocationUpdateTask. Nearly all state is static, so other classes read and
 * change it without binding, while onDestroy shuts the task down and removes every receiver.
 */
package com.branotec.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.branotec.android.asynctask.LocationUpdateTask;
import com.branotec.android.asynctask.LoginThread;
import com.branotec.android.asynctask.RegistrationThread;
import com.branotec.android.layout.SettingsActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.support.Convert;

import java.util.Calendar;
import java.util.List;

public class CallManager extends Service {

	private static final String logTag = CallManager.class.getName();
	
	/**
	 * Becomes true only after every step of onStartCommand has run without an exception, and false
	 * again at the end of onDestroy.
	 */
	protected static boolean isStarted;
	/**
	 * Set each time the service instance is created in onCreate; GetTimestamp and GetStartTime
	 * read it.
	 */
	protected static Calendar startTime;
	protected static Calendar registerTimestamp;
	/**
	 * Only SetReregisterTimestamp changes these two; the count starts at 0 and nothing here resets
	 * it, not even onDestroy.
	 */
	protected static int timesRegistered = 0;
	
	/**
	 * Milliseconds since the epoch from the last UpdateLastActive call; it stays 0 until the first
	 * call.
	 */
	protected static long lastActive;
	
	protected static boolean isAppHidden;
	
	protected static LoginThread loginThread;
	protected static RegistrationThread registrationThread;

	//currentNetwork - used to stored what network type we're connected through
	//partially defined by ConnectivityManager.TYPE_xxxx
	protected static int currentNetwork = -1;
	
	/**
	 * Assigned in onCreate; the static tracker methods and both listeners dereference it, so they
	 * rely on onCreate having run first.
	 */
	protected static LocationManager CallManagerLocationManager;
	
	/**
	 * The same -1 is stored in currentNetwork and also passed to UserInfoGeneric.SetUserStatus as
	 * a status value.
	 */
	protected static final int NO_NETWORK = -1;
	
	/**
	 * Only SetLocationChanged and HasLocationChanged touch this flag; nothing in this class sets
	 * it when a fix arrives.
	 */
	protected static boolean LocationChanged = false;
	
	public static void SetReregisterTimestamp()
	{
		timesRegistered++;
		
		registerTimestamp = Calendar.getInstance();
	}
	
	/**
	 * Gives the last registration's local time, then in parentheses the service start time and the
	 * registration count, all read from the static fields.
	 */
	public static String GetTimestamp()
	{
		return Convert.GetLocalTimeOnly(registerTimestamp) + " (" + Convert.GetLocalTimeOnly(startTime) + " - " + timesRegistered + ")";
	}
	
	public static boolean IsAppHidden()
	{
		Session.logMessage(logTag, "AppInBackground: " + isAppHidden);
		
		return isAppHidden;
	}
	
	/**
	 * Forwards to the live task; with no task the request is only logged and dropped, so calls
	 * made before onStartCommand or after onDestroy do nothing.
	 */
	public static void SetShouldRegister(boolean value)
	{
		if(registrationThread != null)
		{
			Session.logMessage(logTag, "Setting shouldRegister to " + value);
			Session.logMessage(logTag, "StackTrace: " + Thread.currentThread().getStackTrace().toString());
			registrationThread.SetShouldRegister(value);
		}
		else
		{
			Session.logMessage(logTag, "RegistrationThread was null!!");
		}
	}
	
	/**
	 * Returns true only when the task exists and is RUNNING, and only in that case it also
	 * requests a ping and refreshes the status screen; a null, PENDING or FINISHED task returns
	 * false with no other effect.
	 */
	public static boolean CheckRegisterThreadStatus()
	{
		boolean result = false;
		
        if(registrationThread == null)
        {
        	Session.logMessage(logTag, "RegistrationThread was null!");
        }
        else
        {
	        AsyncTask.Status status = registrationThread.getStatus();
	
	        if (status == AsyncTask.Status.PENDING)
	        {
	        	//Do Nothing
	        }
	        else if(status == AsyncTask.Status.FINISHED) 
	        {
	        	//Do Nothing
	        }
	        else if (status == AsyncTask.Status.RUNNING)
	        {
	        	Session.logMessage(logTag, "Status RegistrationThread: Running fine.");
	        	
	        	// Called on the RegistrationThread class, not on the stored instance.
	        	RegistrationThread.SetShouldPing();
		    	
		    	StatusActivity.UpdateScreen();
	        	
	        	result = true;
	        }
	        else
	        {
	        	Session.logMessage(logTag, "Status RegistrationThread: Unknown!");
	        }
        }
        
        return result;
	}
	
	public static void SetLocationChanged(boolean changed)
	{
		LocationChanged = changed;
		
		Session.logMessage(logTag, "Location changed set to " + changed);
	}
	
	public static boolean HasLocationChanged()
	{
		return LocationChanged;
	}
	
	/**
	 * Needs an active network that reports both available and connected; with no active network
	 * the result is false.
	 */
	public boolean IsOnline()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
	
	public static void UpdateLastActive()
	{
		lastActive = System.currentTimeMillis();
	}
	
	/**
	 * Returns 0 whenever the session is not logged in, even if a time was recorded, so 0 stands
	 * for both never active and logged out.
	 */
	public static long GetLastActive()
	{
		if(Session.IsLoggedIn())
		{
			return lastActive;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Derives the EnableTracking preference: true only when the user allowed tracking and at least
	 * one of the network and GPS providers is switched on, e.g. allowed with GPS off and network
	 * on gives true.
	 */
	protected void EnableTracking()
	{
		if(Preferences.getBoolean(Preference.TrackingAllowed))
		{
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			if(locationManager == null)
			{
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
			
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    
		    if (!isNetworkEnabled && !isGPSEnabled)
		    {
		        Preferences.setBoolean(Preference.EnableTracking, false);
		    }
		    else
		    {
		    	Preferences.setBoolean(Preference.EnableTracking, true);
		    }
		}
		else
		{
			Preferences.setBoolean(Preference.EnableTracking, false);
		}
	}
	
	/**
	 * Stores one fix in preferences, narrowing the double coordinates to float, and maps the
	 * provider name case-insensitively to a code: gps 0, network 1, passive 2, fused 3, hybrid 4,
	 * any other name -1.
	 */
	protected static void UpdateLocation(Location location)
	{
		if(location == null)
		{
			Session.logMessage(logTag, "Location was null!");
		}
		else
		{
	        String provider = location.getProvider();
	    	float accuracy = location.getAccuracy();
	    	float latitude = (float) location.getLatitude();
	    	float longitude = (float) location.getLongitude();
	        float bearing = location.getBearing();
	        float speed = location.getSpeed();
	        float altitude = (float) location.getAltitude();
	        long timestamp = location.getTime();
	        
	        // The fix time is formatted only for the log line below and is not stored.
	        Calendar locationTime = Calendar.getInstance();
	        locationTime.setTimeInMillis(timestamp);
	
	        String locationTimeStr = Convert.GetGMTString(locationTime);
	        
	        int providerValue = -1;
	        
	        if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
	        {
	        	providerValue = 0;
	        }
	        else if(provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
	        {
	        	providerValue = 1;
	        }
	        else if(provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
	        {
	        	providerValue = 2;
	        }
	        else if(provider.equalsIgnoreCase(ProviderFused))
	        {
	        	providerValue = 3;
	        }
	        else if(provider.equalsIgnoreCase(ProviderHybrid))
	        {
	        	providerValue = 4;
	        }
	        
	        Preferences.setInt(Preference.GPSProvider, providerValue);
	        Preferences.setFloat(Preference.GPSLatitude, latitude);
	        Preferences.setFloat(Preference.GPSLongitude, longitude);
	        Preferences.setFloat(Preference.GPSAccuracy, accuracy);
	        Preferences.setFloat(Preference.GPSBearing, bearing);
	        Preferences.setFloat(Preference.GPSSpeed, speed);
	        Preferences.setFloat(Preference.GPSAltitude, altitude);
	        
	        SettingsActivity.UpdateScreenFromThread();
	        
	        Session.logMessage(logTag, provider + ": " + latitude + ", " + longitude + " (" + accuracy + ") " + bearing + " @ " + speed + " [" + locationTimeStr + "]");
	        
	        // A new LocationUpdateTask is started for every fix that reaches this point, after all
	        // the values above have been committed.
	        LocationUpdateTask updateTask = new LocationUpdateTask();
	        updateTask.Execute();
		}
	}
	
	/**
	 * False when onCreate has not stored the manager; otherwise true while either the network or
	 * the GPS provider is on, which lets the listeners clear EnableTracking only once both are
	 * off.
	 */
	protected static boolean IsTrackingEnabled()
	{
		boolean result = false;
		
		if(CallManagerLocationManager != null)
		{
	        boolean isNetworkEnabled = CallManagerLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        boolean isGPSEnabled = CallManagerLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        
	        if(isNetworkEnabled || isGPSEnabled)
	        {
	        	result = true;
	        }
		}
		
		return result;
	}
	
	/**
	 * Keeps the incoming fix unless a cached last-known fix is both newer and strictly more
	 * accurate, comparing each candidate with the best so far; e.g. incoming at time 1000 with
	 * accuracy 20, cached GPS at 1200 with 10 wins, then cached network at 1300 with 30 loses
	 * despite being newer. bestLocation must not be null since it is read first.
	 */
	protected static Location GetBestLocation(LocationManager locationManager, Location bestLocation)
    {
		//Initialise to the already received location.
		long bestTime = bestLocation.getTime();
		float bestAccuracy = bestLocation.getAccuracy();
		
        // getAllProviders also returns disabled providers, whose last known location can be null,
        // hence the null check in the loop.
        List<String> matchingProviders = locationManager.getAllProviders();
        
        for (String provider: matchingProviders)
        {
        	Location location = locationManager.getLastKnownLocation(provider);
        	
            if (location != null)
            {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                if (time > bestTime && accuracy < bestAccuracy)
                {
                    bestLocation = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
        }

        return bestLocation;
    }

	/**
	 * The connectivity receiver is always registered, the location listeners only when the stored
	 * EnableTracking flag is true; an exception is only logged, and anything registered before it
	 * stays registered.
	 */
	protected void RegisterReceivers()
	{
		try
		{
			registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			
			if(Preferences.getBoolean(Preference.EnableTracking))
			{
				RegisterTrackers();
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "RegisterReceiver", ex);
		}
	}
	
	/**
	 * TrackingUpdateInterval is used as the minimum distance in metres with no minimum time, so an
	 * unset value of 0 or a negative one falls back to 100 metres; both providers share the same
	 * distance.
	 */
	public static void RegisterTrackers()
	{
		int minUpdateDistance = Preferences.getInt(Preference.TrackingUpdateInterval);
		
		if(minUpdateDistance <= 0)
		{
			minUpdateDistance = DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES;
		}
		
		CallManagerLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, minUpdateDistance, gpsListener);
		CallManagerLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, minUpdateDistance, networkListener);
	}
	
	public static final int DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES = 100;
	
	/**
	 * Names compared against a fix's provider in UpdateLocation, where fused and hybrid have no
	 * LocationManager constant in use.
	 */
	protected static final String ProviderFused = "fused";
	protected static final String ProviderGPS = "gps";
	protected static final String ProviderHybrid = "hybrid";
	protected static final String ProviderNetwork = "network";
	protected static final String ProviderPassive = "passive";
	
	/**
	 * Called from UnRegisterReceivers; it needs CallManagerLocationManager to have been set in
	 * onCreate.
	 */
	public static void UnregisterTrackers()
	{
		CallManagerLocationManager.removeUpdates(gpsListener);
		CallManagerLocationManager.removeUpdates(networkListener);
	}
	
	/**
	 * Static, so every service instance shares this one listener; each fix is first checked
	 * against cached fixes by GetBestLocation before being stored.
	 */
	protected static final LocationListener gpsListener = new LocationListener() 
	{
		public void onLocationChanged(Location location)
        {
			Session.logMessage(logTag, "GPS Update Received!");
                        
            UpdateLocation(GetBestLocation(CallManagerLocationManager, location));
        }
    
        // Turning off only one provider leaves EnableTracking true, and onProviderEnabled below
        // never sets it back to true.
        public void onProviderDisabled(String provider)
        {
            if(!IsTrackingEnabled())
            {
                Preferences.setBoolean(Preference.EnableTracking, false);
            }
        }
    
        public void onProviderEnabled(String provider)
        {
        	Session.logMessage(logTag, "ProviderEnabled " + provider);
        }
    
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
        }
	};
    
	/**
	 * On every connectivity broadcast: with no active network it records NO_NETWORK, tells the
	 * task the network is gone and sets the user status to -1; with a network it records the type
	 * and either creates the task or asks the existing one to reconnect.
	 */
	protected BroadcastReceiver connectionReceiver = new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent)
	    {
	        try
	        {
	        	Session.logMessage(logTag, "Connection Update Received...");
	        	
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                
                if (netInfo == null)
                {
                	currentNetwork = NO_NETWORK;
                	
                	Session.logMessage(logTag, "No active networks found. Disconnecting polling socket.");
                	
            		if(registrationThread != null)
            		{
            			registrationThread.SetNetworkAvailable(false);
            		}
            		
                	UserInfoGeneric.SetUserStatus("CallManager.onReceive() 2", NO_NETWORK);
                }
                else
                {
                	currentNetwork = netInfo.getType();
                	
                	Session.logMessage(logTag, "Connected to " + netInfo.getTypeName());
                	
                	if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
    					//Mobile connection.
                	}else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    					//Wifi connection.
                	}

                	Session.logMessage(logTag, "Connecting...");
                	Session.logMessage(logTag, "New Connection->");

                	// onStartCommand normally creates the task before this receiver is registered,
                	// so this branch covers the case where it is still missing.
                	if(registrationThread == null)
                	{
                		Session.logMessage(logTag, "Creating the socket->");

                		registrationThread = new RegistrationThread();
                		registrationThread.Execute();
                	}
                	else
                	{
                		Session.logMessage(logTag, "Reconnecting->");
                		
                		// The reconnect request is set before the network is reported available
                		// again.
                		registrationThread.SetShouldReconnect(true);
                		registrationThread.SetNetworkAvailable(true);		
                	}
                }
	    	}
	    	catch(Exception ex)
	    	{
	    		Session.logMessage("BroadcastReceiver", "onReceive", ex);
	    		
	    		// The -2 status and screen refresh happen only when ServerHub.userInfo exists;
	    		// otherwise the failure is just logged.
	    		if(ServerHub.userInfo != null)
	    		{
	    			UserInfoGeneric.SetUserStatus("CallManager.onReceive() 2", -2);
	    			
	    			StatusActivity.UpdateScreen();
	    		}
	    	}
	    }
	};

	/**
	 * Behaves exactly like gpsListener, logging a network update instead of a GPS one.
	 */
	protected static final LocationListener networkListener = new LocationListener() 
	{
		public void onLocationChanged(Location location)
        {
			Session.logMessage(logTag, "Network Update Received!");
			
			UpdateLocation(GetBestLocation(CallManagerLocationManager, location));
        }
    
        public void onProviderDisabled(String provider)
        {
            if(!IsTrackingEnabled())
            {
                Preferences.setBoolean(Preference.EnableTracking, false);
            }
        }
    
        public void onProviderEnabled(String provider)
        {
        	Session.logMessage(logTag, "ProviderEnabled " + provider);
        }
    
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
        }
	};
    
	/**
	 * Both steps share one try block, so if unregisterReceiver throws because the receiver is not
	 * registered, the trackers are not removed.
	 */
	protected void UnRegisterReceivers()
	{
	    try
	    {
	        unregisterReceiver(connectionReceiver);
	        
	        UnregisterTrackers();
	    }
	    catch(Exception ex)
	    {
	        Session.logMessage(logTag, "Unable to unregister ConnectionReceiver", ex);
	    }
	}
	
	/**
	 * Starts a new LoginThread when there is none or the previous one is PENDING or FINISHED; a
	 * RUNNING one is left alone, so this method never starts a second login while one runs.
	 */
	public void Login()
	{
		if( loginThread != null && loginThread.getStatus() != AsyncTask.Status.RUNNING )
        {
			loginThread = new LoginThread();
			loginThread.Execute();
        }
        else if(loginThread == null)
        {
	        loginThread = new LoginThread();
	        loginThread.Execute();
        }
	}
	
	/**
	 * Does nothing until a RegistrationThread exists.
	 */
	public void Register()
	{
		if(registrationThread != null)
		{
			registrationThread.SetShouldRegister(true);
		}
	}
	
	/**
	 * Does nothing until a RegistrationThread exists.
	 */
	public void Unregister()
	{
		if(registrationThread != null)
		{
			registrationThread.Unregister();
		}
	}
	
    public static boolean IsStarted()
    {
        return isStarted;
    }

    public static Calendar GetStartTime()
    {
    	return startTime;
    }

	/**
	 * Runs once per service instance before onStartCommand, storing the start time and the
	 * location manager the static tracker code depends on.
	 */
	@Override
    public void onCreate()
    {
        try
        {
        	startTime = Calendar.getInstance();
        	
        	CallManagerLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }
        catch(Exception ex)
        {
        	Session.logMessage(logTag, "Create CallService Failed.", ex);
        }
	}
	
	protected AlarmReceiver wakeUpReceiver;

	/**
	 * Registers the AlarmReceiver only once per service instance, but sends the broadcast on every
	 * call, so each onStartCommand delivers one broadcast to it; the filter and the intent use the
	 * same action so it matches.
	 */
	protected void StartWakeUpReceiver()
	{
		IntentFilter intentFilter = new IntentFilter("com.branotec.android.AlarmReceiver");
		
		if(wakeUpReceiver == null)
		{
			wakeUpReceiver = new AlarmReceiver();
		    registerReceiver(wakeUpReceiver, intentFilter);
		}
	    
	    Intent signal = new Intent("com.branotec.android.AlarmReceiver");

	    sendBroadcast(signal);
	}
	
    protected PendingIntent pendingIntent;
    
    /**
     * May run many times for one instance: each call fills in the default server address if unset,
     * creates the task only if none exists, and repeats the wake-up broadcast and receiver
     * registration. START_STICKY is returned even after a failure, so the system may restart the
     * service, and the intent is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	try
    	{
    		new StatusActivity();
    		
        	String serverIP = Preferences.getString(Preference.ServerIP);
        	
        	// getString returns an empty string for a missing key, so the empty check also covers
        	// an address that was never stored.
        	if(serverIP == null || serverIP.equalsIgnoreCase(""))
        	{
        		Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
        	}
	        
	    	if(registrationThread == null)
	    	{
	    		registrationThread = new RegistrationThread();
	    		registrationThread.Execute();
	    	}
	    	
        	StartWakeUpReceiver();
    	    
    	    RegisterReceivers();
    	    
	        isStarted = true;
    	}
    	catch(Exception ex)
    	{
    		Session.logMessage(logTag, "Service onStart Failed.", ex);
    	}
        return START_STICKY;
    }
	
    @Override
    public void onDestroy()
    {
    	// The task is shut down first, then the wake-up receiver, then the connectivity receiver
    	// and trackers, and only then is isStarted cleared.
    	try
    	{	
	    	if(registrationThread != null)
	    	{
	    		registrationThread.Shutdown();
	    		// A later start of the service makes a new one.
	    		registrationThread = null;
	    	}
	    	
	    	if(wakeUpReceiver != null)
	    	{
	    		unregisterReceiver(wakeUpReceiver);
	    		wakeUpReceiver = null;
	    	}
	    	
	    	UnRegisterReceivers();
	        
	        isStarted = false;    
    	}
	    catch(Exception ex)
	    {
	    	Session.logMessage(logTag, "Destroying Service Failed:", ex);	
	    }
    }
    
    /**
     * Hands in-process clients a LocalBinder whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    public class LocalBinder extends Binder
    {
        public CallManager getService()
        {
            // Return this service instance so clients can call its public methods
            return CallManager.this;
        }
    }
    
    private final IBinder binder = new LocalBinder();
    
	/**
	 * The value IsAppHidden later reads and logs.
	 */
	public static void SetIsAppHidden(boolean appIsHidden)
	{
		isAppHidden = appIsHidden;
	}
}
