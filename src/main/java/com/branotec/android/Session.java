/*
 * Keeps the app's process-wide state and shared helpers as statics on the Android Application
 * object. onCreate runs first: it stores the instance, reads configuration, device identifiers and
 * strings, and builds the server hub. Code elsewhere reaches the context through getContext. The
 * static flags record the current call, the last dialled number and the last billable moment. Most
 * database helpers open a fresh AppDb, do one read or write on the recent-call, app-user, chat,
 * group or message tables, and close it in finally. Further helpers look up contacts, normalise
 * phone numbers, control Bluetooth audio and log only while DEBUG is true.
 */
package com.branotec.android;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.branotec.android.database.AppDb;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.RecentActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.layout.WebViewActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.CallType;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.ImageHelper;
import com.branotec.android.support.RecentCall;
import com.branotec.android.uploader.DataMessageUploader;
import com.branotec.android.uploader.MessageUploader;
import com.branotec.android.uploader.SMSUploader;
import com.branotec.android.uploader.VoicemailUploader;
import com.branotec.android.voicemail.VoicemailEntry;
import com.branotec.android.voicemail.VoicemailType;

import java.io.InputStream;

public class Session extends Application
{
    /**
     * Fully qualified class name, used as the log tag by many calls here. Other calls pass the
     * literal "Session" as their tag instead.
     */
    private static final String logTag = Session.class.getName();
    /**
     * Every logMessage overload checks this flag first. While it is false, nothing reaches Logcat
     * or the SD-card log.
     */
    private static boolean DEBUG = false;

    /**
     * Assigned at the very start of onCreate and returned by getContext. A static helper that
     * needs a context and runs before onCreate would get null.
     */
    public static Session instance;
    /**
     * This field and the configuration fields below it (AppName, PackageName, GenericVersion,
     * StorePlatform, AppStrings, Server) stay at their Java defaults until onCreate reads them
     * from resources.
     */
    public static String StorePlatform;
    public static ServerHub Server;
    public static String AppName;
    public static String AppVersion;
    /**
     * The literal placeholder token that ReplaceAppName swaps for AppName.
     */
    public static String AppNameReplaceValue = "$AppName$";
    public static String PackageName;
    public static int GenericVersion;
    public static AppStrings AppStrings;

    public static double credit;
    public static float highCoef;
    public static float highMTCoef;
    public static float lowCoef;
    public static float lowMTCoef;
    public static float mediumCoef;
    public static float mediumMTCoef;
    /**
     * IMEI and SimNumber are read once from the telephony service in onCreate and are not
     * refreshed afterwards.
     */
    public static String IMEI;
    public static String SimNumber;
    public static final int MaxStreams = 5;

    /**
     * Call-state flags start in the "no call" state: nothing in progress, not ringing, ended, not
     * rejected. They change only through the setters below.
     */
    protected static boolean callInProgress = false;
    protected static boolean isRinging = false;
    protected static boolean callEnded = true;
    protected static boolean callRejected = false;
    
    public static boolean contactsChanged = true;
    /**
     * The only volatile flag here, so a write on one thread becomes visible to readers on other
     * threads. The other static flags have no such guarantee.
     */
    public static volatile boolean waitingForBalance = false;
    public static boolean UsesFrozenBalance = false;
    public static boolean hasCalledActiveSubs = false;
    public static boolean DisplayDecimalPlaces = false;
    public static boolean IgnoreBalanceUpdateCheck = false;
    
    public static boolean isCallMode = true;

	/**
	 * Both patterns separate the time fields with hyphens rather than colons. Code that parses
	 * dates with these patterns must match that form exactly.
	 */
	public static final String VoicemailsDateFormat	= "dd-MM-yyyy HH-mm-ss";
	public static final String iso8601Format		= "yyyy-MM-dd HH-mm-ss";
	/**
	 * 0x80000 is 524,288 bytes, that is 512 KiB.
	 */
	public static final int DEFAULT_MAX_UPLOAD_MESSAGE_BYTES	= 0x80000;
	/**
	 * Compared against differences of System.nanoTime readings: 10,000,000,000 ns divided by
	 * 1,000,000,000 gives 10 s.
	 */
	public static final long MIN_BILLING_INTERVAL_NANO_SECONDS	= 10000000000L; // 10 seconds
    
    /**
     * Empty until SetLastNumberDialled stores a number. GetLastNumberDialled returns "" while it
     * is empty or null.
     */
    protected static String LastNumberDialled = "";
    // 1 = realtime number, 0 = non-live ('#') number
    protected static byte   LastNumberType = 1;
    /**
     * Holds a System.nanoTime reading, which only has meaning as a difference from another
     * nanoTime reading. It stays 0 until UpdateLastBillable first runs.
     */
    protected static long LastBillableTimestamp = 0;
	
	public static int PICK_CONTACT_CODE = 10001;
	
    /**
     * Derives the type from the prefix and delegates to the two-argument overload. For example,
     * "#123" gives type 0, while "##123" and "+44123" give type 1. A null number throws at
     * startsWith.
     */
    static public void SetLastNumberDialled(String num)
    {
    	byte type;

		// "##" also starts with "#", so the second test is what keeps double-hash numbers out of
		// type 0.
		if (num.startsWith("#") && !num.startsWith("##"))
		{
			type = 0;
		}
		else
		{
			type = 1;
		}
    	
		SetLastNumberDialled(num, type);
    }
    
    @Override
    public void onCreate()
    {
        // The instance is stored before anything else, so getContext already returns this
        // Application for every helper that the rest of onCreate calls.
        instance = this;
        super.onCreate();
        
        // The server address comes from a string resource, while the port comes from stored
        // preferences, so the port can differ between installs.
        String ServerIp = getResources().getString(R.string.server_ip);
        int BasePort = Preferences.getInt(Preference.BasePort);

        AppName				= getString(R.string.app_name);
        PackageName		    = getString(R.string.package_name);
        GenericVersion		= getResources().getInteger(R.integer.Preference_Generic_Version);
        UsesFrozenBalance	= getResources().getBoolean(R.bool.Preference_Frozen_Balance);
        DisplayDecimalPlaces= getResources().getBoolean(R.bool.Preference_Display_Decimal_Places);
        StorePlatform		= getResources().getString(R.string.Preference_Store_Platform);
        
        // The telephony service can return null for either identifier, for example when the SIM
        // does not expose its number. Later code reading IMEI or SimNumber sees whatever was
        // returned here.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      
        IMEI        = manager.getDeviceId();
        SimNumber   = manager.getLine1Number();
     
        PackageManager packageManager = getPackageManager();
        // If the package lookup fails, AppVersion stays null and the failure is only logged.
        try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			AppVersion = packageInfo.versionName;
		}
		catch (NameNotFoundException ex)
		{
			Session.logMessage(logTag, "Couldn't get App Version", ex);
		}
        
		// AppStrings is built here because CheckConnectivity, UpdateMessageStatusAndText and
		// AutoSendUnsentMessages read its texts. The server hub is created last, once every other
		// field is set.
		AppStrings = new AppStrings(this);
        Server = new ServerHub(ServerIp, BasePort);
    }

    /**
     * Opens the account purchase page in the in-app web view and then closes the main screen if
     * one exists. For client 123 and PIN 456, the URL is the account page, then the purchase path,
     * then "?cli=123&pin=456&red=1".
     */
    public static void ShowEnterUserDetailsPage()
	{		
		long clientId = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		String AccountUrl = getContext().getResources().getString(R.string.account_page);
		String ReloadVoucherUrl = getContext().getResources().getString(R.string.purchase_package_page);
		
		// The two resource strings are joined directly with no separator, so the account page
		// value must already end where the purchase path begins.
		String Url = AccountUrl
					+ ReloadVoucherUrl
					+ "?cli="	+ clientId
					+ "&pin="	+ pin
					+ "&red=1";
		
		OpenBrowser(Url);
		
		// getInstance may be null when the main screen is not alive. In that case only the browser
		// opens.
		if (MainActivity.getInstance() != null)
		{
			MainActivity.getInstance().finish();
		}
	}
	
	public static void OpenBrowser(String url)
	{
		Intent viewIntent = new Intent(getContext(), WebViewActivity.class);
		viewIntent.putExtra("EXTRA_URL", url);
		// The intent is started from the Application context rather than an Activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for that.
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(viewIntent);
	}

    /**
     * Null until SetNotificationClass is called. GetNotificationClass then falls back to
     * MainActivity, so notifications always have a target class.
     */
    protected static Class<?> NotificationClass;
    public static void SetNotificationClass(Class<?> notificationClass)
    {
    	NotificationClass = notificationClass;
    }
    
    public static Class<?> GetNotificationClass()
    {
    	if (NotificationClass != null)
    	{
    		return NotificationClass;
    	}
    	else
    	{
    		return MainActivity.class;
    	}
    }
    
    /**
     * Three cases. A "##" number is stored exactly as given. A number starting "+9999" is ignored
     * and the previous value is kept. Any other number goes through CallDetails.ApplyDiallingRules
     * before storing. The "##" test runs first, so such numbers never get dialling rules.
     */
    static public void SetLastNumberDialled(String num, byte type)
    {
		if (num.startsWith("##"))
		{
			LastNumberDialled = num;
			LastNumberType = type;
		}
		else if (!num.startsWith("+9999"))
		{
			// Only this branch logs. Stores of "##" numbers and skipped "+9999" numbers leave no
			// log line.
			logMessage(logTag, "LastNumberDialled set to " + num + " with type " + type);
			LastNumberDialled = CallDetails.ApplyDiallingRules(num);
			LastNumberType = type;
		}
    }

    /**
     * Strips one leading "00", "+" or "#" from the stored field itself, then adds "+" for types 0
     * and 1 and returns other types bare. For example, stored "0044123" with type 1 rewrites the
     * field to "44123" and returns "+44123". A repeat call finds no prefix and returns "+44123"
     * again.
     */
    static public String GetLastNumberDialled()
    {
    	logMessage(logTag, "Getting LastNumberDialled " + LastNumberDialled + " of type " + LastNumberType);
    	String lastNumberDialled = "";
    	
    	if (LastNumberDialled != null && !LastNumberDialled.equalsIgnoreCase(""))
		{
			if (LastNumberDialled.startsWith("##"))
			{
				lastNumberDialled = LastNumberDialled;
			}
			else
			{
				if (LastNumberDialled.startsWith("00"))
				{
					// replaceFirst takes a regular expression. "00" has no special characters, and
					// startsWith has already proved that the first match is the leading one.
					LastNumberDialled = LastNumberDialled.replaceFirst("00", "");
				}
				else if (LastNumberDialled.startsWith("+"))
				{
					// The "+" is escaped because it is a quantifier in the regular expression that
					// replaceFirst expects.
					LastNumberDialled = LastNumberDialled.replaceFirst("\\+", "");
				}
				else if (LastNumberDialled.startsWith("#"))
				{
					LastNumberDialled = LastNumberDialled.replaceFirst("#", "");
				}
				
				// Types 0 and 1 produce the same "+"-prefixed result. Only a type set through the
				// two-argument setter to some other byte returns the number without "+".
				if (LastNumberType == 1)
				{
					lastNumberDialled = "+" + LastNumberDialled;
				}
				else if (LastNumberType == 0)
				{
					lastNumberDialled = "+" + LastNumberDialled;
				}
				else
				{
					lastNumberDialled = LastNumberDialled;
				}
			}
		}
    	
    	return lastNumberDialled;
    }
    
    static public long GetLastBillable()
    {
    	return LastBillableTimestamp;
    }
    
    static public void UpdateLastBillable()
    {
    	// nanoTime is monotonic, so changing the device clock does not stretch or shrink the
    	// billing interval measured from here.
    	LastBillableTimestamp = System.nanoTime();
    }
    
    static public  boolean PastMinBillingTime()
    {
    	long now = System.nanoTime();
    	long diff = now - LastBillableTimestamp;
    	
    	// The test is strict. With the last mark at T, a call at T+10.5 s gives 10,500,000,000 >
    	// 10,000,000,000 and returns true, while exactly 10 s returns false. Before any
    	// UpdateLastBillable the difference is measured from 0.
    	boolean result = (now - LastBillableTimestamp) > MIN_BILLING_INTERVAL_NANO_SECONDS;
    	
    	// Integer division truncates the logged difference, so 9.9 s is printed as "9s".
    	Session.logMessage("Session", "Can bill? (Last timestamp is more than " + (MIN_BILLING_INTERVAL_NANO_SECONDS / 1000000000L) + " seconds old): " + result + " time diff was " + (diff / 1000000000L) + "s");
    	return result;
    }

    public static Context getContext()
    {
        return instance;
    }

    /**
     * String.replace matches literally, so the "$" in the token needs no escaping. "Welcome to
     * $AppName$" with AppName "X" becomes "Welcome to X", and every occurrence is replaced.
     */
    public static String ReplaceAppName(String string)
    {
        return string.replace(AppNameReplaceValue, AppName);
    }

    /* This method discovers if there is an Internet connection available, and if
     * the UserInfo object has been correctly initialised, meaning we should be
     * logged in. It then returns true if all criteria are met, or false if not.
     *
     */
    public static boolean CheckConnectivity(Activity parentActivity)
    {
        // Connectivity is checked first, so a user who is both offline and logged out sees only
        // the no-internet message. The login prompt appears only when the device is online.
        if (!Session.IsOnline())
        {
            MainActivity.ShowMessageWithOk(parentActivity, AppStrings.Text_No_Internet_Connection);
            return false;
        }
        // The two failures show different prompts, and each returns false right after showing its
        // prompt, so a caller never triggers both.
        if (ServerHub.userInfo == null)
        {
            MainActivity.ShowMessageLogin();
            return false;
        }
        return true;
    }

    /**
     * Setter function for the callEnded flag
     * @param isCallEnded whether the last call has ended
     */
    public static void SetCallEnded(boolean isCallEnded)
    {
        Session.callEnded = isCallEnded;
    }

    /**
     * Getter function for the callEnded flag
     * @return true if the last call has ended, or false if not
     */
    public static boolean IsCallEnded()
    {
        return Session.callEnded;
    }
    
    public static void SetCallRejected(boolean isCallRejected)
    {
    	Session.callRejected = isCallRejected;
    }
    
    public static boolean IsCallRejected()
    {
    	return Session.callRejected;
    }

    /**
     * Checks whether an active network connection of any sort is available and connected.
     *  
     * @return true or false, according to whether there is a network connection available, or not.
     */
    public static boolean IsOnline()
    {
        // getActiveNetworkInfo returns null when there is no default network. The null check comes
        // first, so that case reports offline instead of throwing.
        ConnectivityManager cm = (ConnectivityManager) Session.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // The network must be both available and connected. A network that is available but still
        // connecting counts as offline.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
        {
            Session.logMessage(logTag, "Network Available: Online");
            return true;
        }
        else
        {
            Session.logMessage(logTag, "No Network Connection: Offline");
            return false;
        }
    }
    
    /**
     * Checks whether the Terminal ID, Billing ID and user extension
     * have all been received for this customer. If any of them is
     * missing, the account is still awaiting activation.
     * 
     * In that case, if the UserInfo object exists, the UserStatus
     * flag is set to pre-activation and the status screen is updated.
     * @return true for pre-activation status or false for an activated account
     */
    public static boolean IsPreActivation()
    {
    	boolean preActivation = false;
    	String terminalID = Preferences.getString(Preference.TerminalID);
    	long billingID = Preferences.getLong(Preference.BillingID);
    	long userExt = Preferences.getLong(Preference.UserExt);
    	
    	// Any one missing value is enough: an empty or null terminal ID, or a zero billing ID or
    	// extension. For example, billing ID 0 with the other two set still gives pre-activation.
    	if (terminalID == null || terminalID.equalsIgnoreCase("") || billingID == 0 || userExt == 0)
    	{
    		logMessage("Session", "PreActivation account.");
    		if (ServerHub.userInfo != null)
    		{
    			// Status 0 is not among the values IsLoggedIn accepts, so after this call
    			// IsLoggedIn reports the user as not logged in.
    			UserInfoGeneric.SetUserStatus("Session.IsPreActivation", 0);
    			StatusActivity.UpdateScreen();
    		}
    		preActivation = true;
    	}
    	
    	return preActivation;
    }
    
    public static boolean IsCallInProgress()
    {
    	return Session.callInProgress;
    }
    
    public static void SetCallInProgress(boolean inProgress)
    {
    	Session.callInProgress = inProgress;
    }
    
    public static void SetIsRinging(boolean ringing)
    {
    	Session.isRinging = ringing;
    }
    
    public static boolean IsRinging()
    {
    	return Session.isRinging;
    }
    
    public static boolean IsLoggedIn()
    {
    	boolean logged_in = false;
    	
    	// Check UserInfo
    	if (ServerHub.userInfo == null)
    	{
    		logMessage("Session", "Userinfo was null. Not logged in.");
    		return false;
    	}
    	else
    	{
    		// Now check User Status
    		int userStatus = UserInfoGeneric.GetUserStatus();
    		// Only these four status values count as logged in. Any other value gives false,
    		// including the 0 that IsPreActivation writes.
    		if (userStatus == 200 ||
    			userStatus == 1 ||
    			userStatus == -6 ||
    			userStatus == -7)
    		{
    			logged_in = true;
    		}
    		else
    		{
    			logMessage("Session", "Not logged in. UserStatus=" + UserInfoGeneric.GetUserStatus());
    		}
    	}
    	
    	return logged_in;
    }
    
    /**
     * Adds the number to the app-user table in the form CompleteInboundPhoneNumber produces. The
     * result is true in every case; an exception is only logged.
     */
    public static boolean AddNumberToAppUsers(String number)
    {
		SQLiteDatabase userDb = null;
		AppDb appUserDb = null;
		
		try
		{
			String formattedNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			
			appUserDb = new AppDb();
			userDb = appUserDb.getWritableDatabase();
			
			String insertUser = "";
			// The insert runs only when no row already holds the number, so calling it twice with
			// the same number leaves one row. The same value is bound to both placeholders.
			insertUser = "INSERT INTO Horizon_Users (Number) " +
			"SELECT * FROM (SELECT ?) " +
			"WHERE NOT EXISTS (" +
			"SELECT Number FROM Horizon_Users " +
			"WHERE Number = ?) " + 
			"LIMIT 1;)";
			
			userDb.execSQL(insertUser, new Object[] { String.valueOf(formattedNumber), String.valueOf(formattedNumber) });
		}
		catch (Exception ex)
		{
			logMessage("Session", "AddNumberToAppUsers Exception", ex);
		}
		finally
		{
			if (userDb != null && userDb.isOpen())
			{
				userDb.close();
			}
			if (appUserDb != null)
			{
				appUserDb.close();
			}
		}
		
		return true;
    }
    
    /**
     * Removes every row from the app-user table. Until numbers are added again, IsAppUser returns
     * false for all of them.
     */
    public static void ClearHorizonUserCache()
    {
		SQLiteDatabase userDb = null;
		AppDb appUserDb = null;
		
		try
		{			
			appUserDb = new AppDb();
			userDb = appUserDb.getWritableDatabase();
			
			String clearUsers = "";
			clearUsers = "DELETE FROM Horizon_Users";
			
			userDb.execSQL(clearUsers);
		}
		catch (Exception ex)
		{
			logMessage(logTag, "Delete App Users Exception", ex);
		}
		finally
		{
			if (userDb != null && userDb.isOpen())
			{
				userDb.close();
			}
			if (appUserDb != null)
			{
				appUserDb.close();
			}
		}
    }

	/**
	 * Function to load a contact photo from a contacts database given the contact ID
	 * 
	 * @param parentActivity	The Activity this was called from
	 * @param contactId	The ID of the contact
	 * @return A Bitmap object with the photo loaded into it, or null if there isn't one, or this isn't a contact
	 */
	public static Bitmap LoadContactPhoto(Activity parentActivity, long contactId)
	{
		// Returns null for a null activity, a negative contact ID, a contact with no photo, or any
		// exception while loading.
		Bitmap photo = null;
		if ( parentActivity == null ||  contactId < 0 )
		{
			return photo;
		}
		
		try
		{
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream picStream = Contacts.openContactPhotoInputStream(parentActivity.getContentResolver(), contactUri);
			// openContactPhotoInputStream returns null when the contact has no photo. In that case
			// photo stays null and no decoding is tried.
			if (picStream != null)
			{
				Bitmap picture = BitmapFactory.decodeStream(picStream);
				// The decoded image is passed on to ImageHelper, and that rounded copy is what the
				// caller receives.
				photo = ImageHelper.GetRoundedCornerBitmap(picture);
			}
		}
		catch (Exception ex)
		{
			logMessage(logTag, "Exception loading profile picture.", ex);
		}
		return photo;
	}
    
    /**
     * Returns true only when a row in the app-user table exactly equals the normalised number.
     * Null and "##" numbers return false before the database is opened.
     */
    public static boolean IsAppUser(String number)
    {
    	boolean is_user = false;
		SQLiteDatabase userDb = null;
		AppDb appUserDb = null;
		Cursor userCursor = null;
		
		if (number == null)
		{
			return is_user;
		}
		
		if (number.startsWith("##"))
		{
			return is_user;
		}
		
		try
		{			
			appUserDb = new AppDb();
			userDb = appUserDb.getWritableDatabase();
			
			String phone = number;
			if(phone.startsWith("#") && !phone.startsWith("##"))
			{
				// A single leading "#" is turned into "+", so "#4412" becomes "+4412" before
				// dialling rules run. replace changes every "#" in the string, not only the first.
				phone = phone.replace("#", "+");
			}
			phone = CallDetails.ApplyDiallingRules(phone);
			
			String currentUserQuery = "SELECT * FROM Horizon_Users WHERE Number=?";
			userCursor = userDb.rawQuery(currentUserQuery, new String[] { String.valueOf(phone) });
			
			// moveToFirst is enough here: one matching row proves membership, and duplicates make
			// no difference to the answer.
			if (userCursor.moveToFirst())
			{
				is_user = true;
			}
		}
		catch (Exception ex)
		{
			logMessage("Session", "IsAppUser Exception", ex);
		}
		finally
		{
			if (userCursor != null && !userCursor.isClosed())
			{
				userCursor.close();
			}
			if (userDb != null && userDb.isOpen())
			{
				userDb.close();
			}
			if (appUserDb != null)
			{
				appUserDb.close();
			}
		}
		
		return is_user;
    }
    
    public static boolean SaveNumberToDb(RecentCall recentCall)
	{
		boolean result = true;
		SQLiteDatabase recentCallsDb = null;
		AppDb recentCalls = null;

		try
		{
			recentCalls = new AppDb();
			recentCallsDb = recentCalls.getWritableDatabase();
			// There is no column list, so the null (letting SQLite assign _id) and the six values
			// must follow the column order of Recent_Calls: type, number, date, duration, units,
			// data used.
			String insertRecord = "INSERT INTO Recent_Calls VALUES (null, ?, ?, ?, ?, ?, ?)";

			// Each value is bound as a string through String.valueOf. Columns are therefore filled
			// with text, and SQLite applies its column affinity rules when storing.
			recentCallsDb.execSQL(insertRecord, new Object[] {
					String.valueOf(recentCall.GetTypeString()),
					String.valueOf(recentCall.GetNumber()),
					String.valueOf(recentCall.GetDate()),
					String.valueOf(recentCall.GetDuration()),
					String.valueOf(recentCall.GetUnits()),
					String.valueOf(recentCall.GetDataUsed()) });

			// Update the screen
			RecentActivity.UpdateScreen();
		}
		catch (Exception ex)
		{
			logMessage(logTag, "SaveNumberToDb Exception", ex);
		}
		finally
		{
			if (recentCallsDb != null && recentCallsDb.isOpen())
			{
				recentCallsDb.close();
			}
			if (recentCalls != null)
			{
				recentCalls.close();
			}
		}

		return result;
	}
    
    /**
     * Records a missed call in the recent-call table and raises a notification. Both use the same
     * label: the completed inbound number, or the unknown text when completion returns null.
     */
    public static void ShowMissedCall(long missedCallNumber)
	{
		// We need to change it to a String
		String caller = String.valueOf(missedCallNumber);
		// Stored as every inbound number is (with its 00), so that calling back dials it
		String callerName = ServerHub.callDetails.CompleteInboundPhoneNumber(caller);
		
		// The number arrives as a long, so any leading zeros are already gone before completion.
		// For example, 441234 becomes "441234".
		if (callerName != null)
		{
			// Store the missed call in the Missed call table			
			// Here, we assume the duration, units and data to be zero, as we are 
			// building and saving the RecentCall class, and these figures have
			// no place in the processing of missed calls
			
			SaveNumberToDb(new RecentCall(CallType.MISSED, callerName, 0, 0, 0));
		}
		else
		{
			// We have no caller name. Replace with the "unknown" text
			callerName = Session.getContext().getResources().getString(R.string.Text_Unknown);
			// Store the missed call in the Missed call table			
			// Here, we assume the duration, units and data to be zero, as we are 
			// building and saving the RecentCall class, and these figures have
			// no place in the processing of missed calls
			SaveNumberToDb(new RecentCall(CallType.MISSED, callerName, 0, 0, 0));
		}
		
		// Runs in both branches, so a notification is raised even when no number could be
		// completed.
		UserNotification.NotifyMissedCall(getContext(), callerName);
	}

    /**
     * Deletes one recent-call row by its _id. Nothing is touched when IsLoggedIn is false, and the
     * method then returns false.
     */
    public static boolean DeleteCallFromDb(String rowID)
	{
		boolean deleted = false;

		// The login check comes before any database is opened, so a logged-out call costs no
		// database work.
		if( !IsLoggedIn() )
		{
			return deleted;
		}

		SQLiteDatabase db = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			db = appMessages.getWritableDatabase();

			String deleteCallFromDb = "DELETE FROM Recent_Calls WHERE _id=?";

			db.execSQL(deleteCallFromDb, new Object[] { rowID });

			deleted = true;
		}
		catch (Exception ex)
		{
			logMessage("Session", "DeleteCallFromDb Exception", ex);
			deleted = true;
		}
		finally
		{
			if (db != null && db.isOpen())
			{
				db.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return deleted;
	}
    
    public static boolean DeleteMessageFromDb(int rowID)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;

		try
		{
			AppDb appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();
			// rowID is an int, so the concatenated SQL can only contain digits and an optional
			// minus sign.
			String deleteEntry = "DELETE FROM Messages WHERE _id=" + rowID;
			messagesDb.execSQL(deleteEntry);
		}
		catch (Exception ex)
		{
			logMessage("Session", "DeleteMessageFromDb Exception", ex);			
			result = true;
		}
		finally
		{
			if(messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
		}

		return result;
	}
    
    /**
     * Deletes a chat together with its group row and all of that group's messages. The method
     * returns false when no chat has the given _id.
     */
    public static boolean DeleteChatFromDb(String rowID)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;

		try
		{
			AppDb appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();
			
			// The GroupID must be read before anything is deleted. Once the chat row is gone,
			// there is nothing left to find the group and its messages from.
			String getMessageId = "SELECT GroupID FROM Chats WHERE _id=?";

			Cursor msgCursor = messagesDb.rawQuery(getMessageId, new String[] { String.valueOf(rowID) });
			
			if (msgCursor.moveToFirst())
			{
				final int GroupIDIndex  	= msgCursor.getColumnIndex("GroupID");
				
				int groupId	= msgCursor.getInt(GroupIDIndex);
				
				// groupId is read as an int, so the concatenated value is digits only. The group
				// row goes first, then its messages, then the chat row itself.
				String deleteGroup = "DELETE FROM Groups WHERE _id=" + groupId;
				messagesDb.execSQL(deleteGroup);
				
				String deleteMessages = "DELETE FROM Messages WHERE GroupID=" + groupId;
				messagesDb.execSQL(deleteMessages);
				
				String deleteEntry = "DELETE FROM Chats WHERE _id=?";
				messagesDb.execSQL(deleteEntry, new Object[] { String.valueOf(rowID) });
			}
			else
			{
				// Returning from inside try still runs the finally block, so the database is
				// closed on this path too.
				return false;
			}
		}
		catch (Exception ex)
		{
			logMessage("Session", "DeleteChatFromDb Exception", ex);			
			result = true;
		}
		finally
		{
			if(messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
		}

		return result;
	}
    
    /**
     * Makes sure the local user, the Groups row for the number and its Chats row exist. The useSMS
     * flag is only written when the chat is created here; an existing chat keeps its previous
     * UseSMS value. Returns the chat's _id, or -1 on failure.
     */
    public static long CreateConversation(String number, boolean useSMS)
    {
    	long rowId = -1;
    	long groupID = -1;
    	AppDb appMessages = null;
    	SQLiteDatabase db = null;
    	
    	try
    	{
    		appMessages = new AppDb();
    		db = appMessages.getWritableDatabase();

			long fromNumber = Preferences.getLong(Preference.UserExt);

			// First Get the Local User's database ID

			String insertUser = "";
			// Makes sure a Users row exists for the local extension from the UserExt preference.
			// NOT EXISTS keeps repeated calls from inserting it twice.
			insertUser = "INSERT INTO Users (Number) " +
			"SELECT * FROM (SELECT '" + fromNumber + "') " +
			"WHERE NOT EXISTS (" +
			"SELECT Number FROM Users " +
			"WHERE Number = '" + fromNumber + "') " + 
			"LIMIT 1;)";

			db.execSQL(insertUser);

			// The _id of the local user becomes the UserID of any chat created below. It stays -1
			// if the lookup finds no row.
			String localUserQuery = "SELECT _id FROM Users WHERE Number=" + fromNumber;

			Cursor cursor = db.rawQuery(localUserQuery, null);

			long localUser = -1;
			if (cursor.moveToFirst())
			{
				localUser = cursor.getInt(0);
			}

			// Now check if the Group (destination) exists yet, and create if necessary
			String currentGroupQuery = "SELECT * FROM Groups WHERE Number=?";

			Cursor groupCursor = db.rawQuery(currentGroupQuery, new String[] { String.valueOf(number) });

			// When the group already exists, no chat row is created here. If that group has no
			// chat, the lookup below finds nothing and rowId stays -1.
			if (groupCursor.moveToFirst())
			{
				// Grab the index
				final int GroupIDIndex = groupCursor.getColumnIndex("_id");

				// Grab the data
				groupID = groupCursor.getInt(GroupIDIndex);
			}
			else
			{
				// The Groups table returned no records on a quick query with the number we're
				// sending the message to, so we'd need to create a new Group ID
				ContentValues groupData = new ContentValues();
				groupData.put("Number", number);

				// Save to database
				groupID = db.insert("Groups", null, groupData);

				// A new chat is created only together with a new group, so each group created here
				// gets exactly one chat.
				ContentValues chatdata = new ContentValues();
				chatdata.put("UserID", localUser);
				chatdata.put("GroupID", groupID);
				// ContentValues stores a boolean as the integer 1 or 0 in SQLite.
				chatdata.put("UseSMS", useSMS);

				db.insert("Chats", null, chatdata);
			}

			// The chat is found by GroupID whether it was just created or already existed. If
			// several rows match, the first is used.
			Cursor chatCursor = db.rawQuery("SELECT _id FROM Chats WHERE GroupID=?", new String[] { String.valueOf(groupID) });
			if (chatCursor.moveToFirst())
			{
				rowId = chatCursor.getLong(0);
			}
			chatCursor.close();
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "CreateConversation Exception", ex);
    	}
    	finally
    	{
    		if (db != null && db.isOpen())
    		{
    			db.close();
    		}
    		if (appMessages != null)
    		{
    			appMessages.close();
    		}
    	}
    	
    	
		return rowId;
    }

    /**
     * Stores one message under the group for its number, creating the local user, the group and a
     * chat as needed, the same way CreateConversation does. Chats created here get no UseSMS
     * value. The method returns the new Messages _id, or -1 on failure.
     */
    public static long WriteMessageToDb(DbMessage message)
    {
    	long messageID = -1;
    	AppDb appMessages = null;
    	SQLiteDatabase db = null;

    	try
    	{
    		appMessages = new AppDb();
    		db = appMessages.getWritableDatabase();

			long fromNumber = Preferences.getLong(Preference.UserExt);

			// First Get the Local User's database ID

			String insertUser = "";
			insertUser = "INSERT INTO Users (Number) " +
			"SELECT * FROM (SELECT '" + fromNumber + "') " +
			"WHERE NOT EXISTS (" +
			"SELECT Number FROM Users " +
			"WHERE Number = '" + fromNumber + "') " + 
			"LIMIT 1;)";

			db.execSQL(insertUser);

			String localUserQuery = "SELECT _id FROM Users WHERE Number=" + fromNumber;

			Cursor cursor = db.rawQuery(localUserQuery, null);

			long localUser = -1;
			if (cursor.moveToFirst())
			{
				localUser = cursor.getInt(0);
			}

			// Now check if the Group (destination) exists yet, and create if necessary
			String currentGroupQuery = "SELECT * FROM Groups WHERE Number=?";

			Cursor groupCursor = db.rawQuery(currentGroupQuery, new String[] { String.valueOf(message.GetNumber()) });

			long groupID = -1;
			if (groupCursor.moveToFirst())
			{
				// Grab the index
				final int GroupIDIndex = groupCursor.getColumnIndex("_id");

				// Grab the data
				groupID = groupCursor.getInt(GroupIDIndex);
			}
			else
			{
				// The Groups table returned no records on a quick query with the number we're
				// sending the message to, so we'd need to create a new Group ID
				ContentValues groupData = new ContentValues();
				groupData.put("Number", message.GetNumber());

				// Save to database
				groupID = db.insert("Groups", null, groupData);

				ContentValues chatdata = new ContentValues();
				chatdata.put("UserID", localUser);
				chatdata.put("GroupID", groupID);

				db.insert("Chats", null, chatdata);
			}
								
			// Direction 0 = received, 2 = status
			if (message.IsNew() && (message.GetDirection() == 0 ||
					message.GetDirection() == 2))
			{
				// Only new messages in directions 0 and 2 raise the unread count; sent messages
				// leave it unchanged. groupID is passed because UpdateChatNewTextMessages matches
				// on the GroupID column. That method opens its own connection while this one is
				// still open.
				UpdateChatNewTextMessages(groupID, 1);
			}
									
    	    // The date is read only for the log line; the column values below read it again from
    	    // the message.
    	    String messageTime = message.GetDate();
    	    logMessage("Session", "Date: " + messageTime);
    	    // Save to database
    	    ContentValues data = new ContentValues();
    	    // groupID ties the message to its conversation. GetConversationId and
    	    // AutoSendUnsentMessages later find messages through this column.
    	    data.put("GroupID", groupID);
    	    data.put("Direction", message.GetDirection());
    	    data.put("Message", message.GetMessage());
    	    data.put("Type", message.GetType());
    	    data.put("Date", message.GetDate());
    	    data.put("Data2", message.GetDate2());
    	    data.put("Status", message.GetStatus());
    	    // Is_New is stored as an integer through Convert.BooleanToInt. UpdateMessageIsNew
    	    // writes the same column the same way.
    	    data.put("Is_New", Convert.BooleanToInt(message.IsNew()));
    	    data.put("Reference", message.GetReference());
    	    data.put("Reference2", message.GetReference2());
    	    messageID = db.insert("Messages", null, data);
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "WriteMessageToDb Exception", ex);
    	}
    	finally
    	{
    		if (db != null && db.isOpen())
    		{
    			db.close();
    		}
    		if (appMessages != null)
    		{
    			appMessages.close();
    		}
    	}
    	
    	return messageID;
    }
    
    /**
     * Overwrites the Message column of one row. The result is false only when an exception is
     * thrown; an ID that matches no row still returns true.
     */
    public static boolean UpdateMessageText(long messageID, String newMessageText)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Message", newMessageText);

			String where = "_id=?";
			String[] whereArgs = { messageID + "" };

			messagesDb.update("Messages", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "WriteMessageToDb Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * A negative ID, such as the -1 that WriteMessageToDb returns on failure, is rejected before
     * any database is opened, and the method returns false.
     */
    public static boolean UpdateMessageStatus(long messageID, int status)
    {
    	boolean result = false;

    	if (messageID < 0)
    	{
    		return result;
    	}

    	SQLiteDatabase messagesDb = null;
    	AppDb appMessages = null;

    	try
    	{
    		appMessages = new AppDb();
    		messagesDb = appMessages.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put("Status", status);

    		String where = "_id=?";
    		String[] whereArgs = {messageID + ""};

    		messagesDb.update("Messages", values, where, whereArgs);
    		result = true;
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "UpdateMessageStatus Exception", ex);
    	}
    	finally
    	{
    		if (messagesDb != null && messagesDb.isOpen())
    		{
    			messagesDb.close();
    		}
			if (appMessages != null)
			{
				appMessages.close();
			}
    	}

    	return result;
    }

    public static boolean UpdateMessageStatusAndText(long messageID, int status)
    {
    	boolean result = true;
    	SQLiteDatabase messagesDb = null;
    	AppDb appMessages = null;

    	try
    	{
    		appMessages = new AppDb();
    		messagesDb = appMessages.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put("Status", status);

    		final String where = "_id=?";
    		final String[] whereArgs = {messageID + ""};

    		// The status is saved before the text is chosen. A failure inside UpdateMessageText
    		// does not undo it and does not change this method's result.
    		messagesDb.update("Messages", values, where, whereArgs);
    		
    		String newMessageText = "";
    		
    		// Status 4 and 6 map to TEXT_SEND, 5 to TEXT_SENDING, 0 to TEXT_PLAY and 3 to
    		// TEXT_RECORDING. Any other status leaves newMessageText empty, and the empty string
    		// is then written as the message text.
    		switch (status)
    		{    		
	    		case 4:
				case 6:
					newMessageText = AppStrings.TEXT_SEND;
					break;
				case 5:
					newMessageText = AppStrings.TEXT_SENDING;
					break;	
				case 0:
					newMessageText = AppStrings.TEXT_PLAY;
					break;
				case 3:
					newMessageText = AppStrings.TEXT_RECORDING;
					break;
    		}
    		
    		// Runs through its own AppDb connection, opened while this method's connection is
    		// still open.
    		UpdateMessageText(messageID, newMessageText);
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "UpdateMessageStatus Exception", ex);
    		result = false;
    	}
    	finally
    	{
    		if (messagesDb != null && messagesDb.isOpen())
    		{
    			messagesDb.close();
    		}
			if (appMessages != null)
			{
				appMessages.close();
			}
    	}

    	return result;
    }
        
    /**
     * Type and Direction are written in one update, so the row never holds one new value with the
     * other old.
     */
    public static boolean UpdateMessageType(long messageId, byte type, int direction)
    {
    	boolean result = true;
    	SQLiteDatabase messagesDb = null;
    	AppDb appMessages = null;

    	try
    	{
    		appMessages = new AppDb();
    		messagesDb = appMessages.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put("Type", type);
    		values.put("Direction", direction);

    		final String where = "_id=?";
    		final String[] whereArgs = {messageId + ""};

    		messagesDb.update("Messages", values, where, whereArgs);
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "UpdateMessageIsNew Exception", ex);
    		result = false;
    	}
    	finally
    	{
    		if (messagesDb != null && messagesDb.isOpen())
    		{
    			messagesDb.close();
    		}
			if (appMessages != null)
			{
				appMessages.close();
			}
    	}

    	return result;
    }

    /**
     * Sets the Is_New flag of one message. Unlike the unread count kept in Chats, this changes
     * only the message row.
     */
    public static boolean UpdateMessageIsNew(long messageId, boolean isNew)
    {
    	boolean result = true;
    	SQLiteDatabase messagesDb = null;
    	AppDb appMessages = null;

    	try
    	{
    		appMessages = new AppDb();
    		messagesDb = appMessages.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put("Is_New", Convert.BooleanToInt(isNew));

    		final String where = "_id=?";
    		final String[] whereArgs = {messageId + ""};

    		messagesDb.update("Messages", values, where, whereArgs);
    	}
    	catch (Exception ex)
    	{
    		logMessage("Session", "UpdateMessageIsNew Exception", ex);
    		result = false;
    	}
    	finally
    	{
    		if (messagesDb != null && messagesDb.isOpen())
    		{
    			messagesDb.close();
    		}
			if (appMessages != null)
			{
				appMessages.close();
			}
    	}

    	return result;
    }
    
    /**
     * Overwrites only the Reference column of one message. For voicemail and data messages,
     * AutoSendUnsentMessages later passes this column to the uploader as the filename.
     */
    public static boolean UpdateMessageReference(long messageID, String messageReference)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Reference", messageReference);

			String where = "_id=?";
			String[] whereArgs = { messageID + "" };

			messagesDb.update("Messages", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "WriteMessageToDb Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Starts an upload for each message with status 4 in every chat whose UnsentMessages count is
     * above 0. It returns false when the user is blocked, auto-upload is off, the device is
     * offline, no chat qualifies, or an error occurs, and true once uploads have been started.
     */
    public static boolean AutoSendUnsentMessages()
    {
    	
    	try
    	{
    		int loginStatus = UserInfoGeneric.GetUserStatus();
    		// Status -6 and -7 count as logged in for IsLoggedIn but still stop automatic sending
    		// here, together with -8.
    		if (ServerHub.userInfo == null || loginStatus == -7
    				|| loginStatus == -6 || loginStatus == -8)
    		{
    			return false;
    		}

    		// Automatic sending for every message type depends on the AutoUploadVoicemails
    		// preference, not only sending voicemails.
    		if (!Preferences.getBoolean(Preference.AutoUploadVoicemails) || !Session.IsOnline())
    		{
    			return false;
    		}

    		AppDb appMessages = null;
    		SQLiteDatabase db = null;
    		try
    		{
    			appMessages	= new AppDb();
    			db = appMessages.getWritableDatabase();

    			// Only chats marked through UpdateChatUnsentMessages with a positive count are
    			// visited. Setting the count to 0 takes a chat out of this retry pass.
    			String getUnsentGroups = "SELECT * FROM Chats WHERE UnsentMessages > 0";
    			Cursor groupsCursor = db.rawQuery(getUnsentGroups, null);
    			// moveToNext starts from the position before the first row, so the loop visits
    			// every row, including the first.
    			if (groupsCursor.getCount() > 0)
    			{
        			int groupIDIndex	= groupsCursor.getColumnIndex("GroupID");
    				
    				while(groupsCursor.moveToNext())
    				{    					
    					// The GroupID column selects this chat's messages. The join with Groups
    					// supplies the destination Number for each one.
    					long groupID	= groupsCursor.getLong(groupIDIndex);
    					// Status 4 = failed to send
    					String getUnsentMessages = "SELECT " + AppDb.GetTableColumn("Messages", "_id") +
		    					", Number, Message, Type, Reference, Reference2"
		    					+ " FROM Messages, Groups"
		    					+ " WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + 
		    					"=" + AppDb.GetTableColumn("Groups", "_id")
		    					+ " AND GroupID=" + groupID 
		    					+ " AND Status=4";

    					// _id and GroupID are qualified through AppDb.GetTableColumn because both
    					// joined tables have an _id column.
    					Cursor messagesCursor = db.rawQuery(getUnsentMessages, null);
    					
    					while(messagesCursor.moveToNext())
    					{
    						final int messageIDIndex	= messagesCursor.getColumnIndex("_id");
    	    				final int UserIndex 		= messagesCursor.getColumnIndex("Number");
    	    				final int TextIndex			= messagesCursor.getColumnIndex("Message");
    	    				final int DataTypeIndex		= messagesCursor.getColumnIndex("Type");
    	    				final int FilenameIndex		= messagesCursor.getColumnIndex("Reference");
    	    				final int FileReferenceIndex= messagesCursor.getColumnIndex("Reference2");

    	    				// _id is read with getInt and widened to long before it reaches the
    	    				// uploaders.
    	    				long rowID					= messagesCursor.getInt(messageIDIndex);
    	    				String to					= messagesCursor.getString(UserIndex);
    	    				String text					= messagesCursor.getString(TextIndex);
    	    				int dataType				= messagesCursor.getInt(DataTypeIndex);
    	    				String filename				= messagesCursor.getString(FilenameIndex);
    	    				String fileReference		= messagesCursor.getString(FileReferenceIndex);
    	    				
    	    				// Types: 0 text, 1 voicemail, 2 SMS, 3/4 image, 5 video, 9 file
        					if (dataType == 0)
    	    				{
        						// Each uploader receives the message rowID, so it can update that
        						// same row once its upload finishes.
        						MessageUploader messageUploader;
        						messageUploader = new MessageUploader(rowID, to, text, fileReference);
    	    					messageUploader.Execute();
    	    				}
    	    				else if (dataType == 1)
    	    				{
    	    					VoicemailUploader voicemailUploader;
    	    					// The stored Reference column is used as the voicemail filename,
    	    					// and the entry is rebuilt as outbound before it is handed to the
    	    					// uploader.
    	    					VoicemailEntry voicemail = new VoicemailEntry(filename, VoicemailType.OUTBOUND);
    	    					voicemailUploader = new VoicemailUploader(rowID, voicemail, fileReference);
    	    					voicemailUploader.Execute();
    	    				}
    	    				else if (dataType == 2)
    	    				{
    	    					SMSUploader smsUploader;
    	    					smsUploader = new SMSUploader(rowID, to, text, fileReference);
    	    					smsUploader.Execute();
    	    				}
    	    				else if (dataType == 3 || dataType == 4)
    	    				{
    	    					// Types 3 and 4 share the image label, but the original type byte
    	    					// is passed through so the uploader can still tell them apart.
    	    					// Types not listed here are skipped without any log.
    	    					DataMessageUploader dataMsgUploader = new DataMessageUploader(rowID, to, AppStrings.TEXT_IMAGE, (byte)dataType, filename, null);
    	    					dataMsgUploader.Execute();
    	    				}
							else if (dataType == 5)
							{
								DataMessageUploader dataMsgUploader = new DataMessageUploader(rowID, to, AppStrings.TEXT_VIDEO, (byte)dataType, filename, null);
								dataMsgUploader.Execute();
							}
							else if (dataType == 9)
							{
								DataMessageUploader dataMsgUploader = new DataMessageUploader(rowID, to, AppStrings.TEXT_FILE, (byte)dataType, filename, null);
								dataMsgUploader.Execute();
							}
    					}
    				}
    			}
    			else
    			{
    				return false;
    			}
    		}
    		catch (Exception ex)
    		{
    			logMessage("Session", "GetUnsentMessages Exception", ex);
    			return false;
    		}
    		finally
    		{
    			if (db != null && db.isOpen())
    			{
    				db.close();
    			}
    			if (appMessages != null)
    			{
    				appMessages.close();
    			}
    		}
    	}
    	catch (Exception ex)
        {
        	logMessage("Session", "GetUnsentMessages Exception", ex);
    		return false;
        }
    	
    	return true;
    }
    
    /**
     * Returns the Chats _id for a number, or -1 when none is found or an error occurs. The number
     * is first passed through CompleteInboundPhoneNumber, so it is matched in the same form
     * WriteMessageToDb stores for inbound numbers.
     */
    public static long GetConversationId(String number)
    {
    	AppDb appMessages = new AppDb();
		SQLiteDatabase messagesDb = appMessages.getWritableDatabase();
		long conversationId = -1;
		Cursor chatQuery = null;
		
		try
		{
			// The completed form must exactly equal Groups.Number. A number stored in any other
			// form is not found, and the method returns -1.
			String destinationNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(number);				    	    			
	    			
			String getConversationID = "SELECT Chats._id" +
			" FROM Chats, Groups" +
			" WHERE Groups.Number=?" +
			" AND Chats.GroupID=Groups._id";
			
			// The join links Chats to Groups through GroupID. If the same number is in several
			// groups, the first matching chat wins.
			chatQuery = messagesDb.rawQuery(getConversationID, new String[] { String.valueOf(destinationNumber) });
			
    		if (chatQuery.moveToFirst())
    		{
    			// Grab the data
    			conversationId	= chatQuery.getInt(0);
    			chatQuery.close();
    		}
    		else
    		{
    			// GroupID not in DB yet
    			logMessage(logTag, "GroupID not found");
    		}
		}
		catch (Exception ex)
		{
			logMessage(logTag, "Messages Table error!", ex);
			return -1;
		}
		finally
		{
			if (chatQuery != null)
			{
				chatQuery.close();
			}
			if (messagesDb != null && messagesDb.isOpen())
    		{
				messagesDb.close();
    		}
		}
		
		return conversationId;
    }
    
    public static String GetConversationFrom(String number)
    {
    	String from = null;
    	// Uses its own connection through GetConversationId. When that returns -1, the query below
    	// matches no row and the result is null.
    	long conversationID = GetConversationId(number);
    	
    	AppDb appMessages = new AppDb();
		SQLiteDatabase messagesDb = appMessages.getWritableDatabase();
		Cursor chatCursor = null;
		
		try
		{
			ServerHub.callDetails.CompleteInboundPhoneNumber(number);				    	    			
	    			
			// conversationID is a long, so the concatenated value holds only digits and an
			// optional minus sign.
			String getFrom = "SELECT Chats.FromLabel FROM Chats WHERE Chats._id=" + conversationID;
			chatCursor = messagesDb.rawQuery(getFrom, null);
			
    		if (chatCursor.moveToFirst())
    		{
    			// Grab the data
    			from = chatCursor.getString(0);
    		}
    		else
    		{
    			// GroupID not in DB yet
    			logMessage(logTag, "GroupID not found");
    		}
		}
		catch (Exception ex)
		{
			logMessage(logTag, "Messages Table error!", ex);
		}
		finally
		{
			if (chatCursor != null && !chatCursor.isClosed())
			{
				chatCursor.close();
			}
			if (messagesDb != null && messagesDb.isOpen())
    		{
				messagesDb.close();
    		}
		}
		
		return from;
    }
    
    /**
     * Writes the FromLabel that GetConversationFrom reads back. The row is selected by Chats _id,
     * not by GroupID.
     */
    public static boolean UpdateChatFromField(long rowID, String from)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("FromLabel", from);

			String where = "_id=?";
			String[] whereArgs = { rowID + "" };

			messagesDb.update("Chats", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatUnsentMessages Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Sets UnsentMessages to the given value rather than adding to it, and writes UseSMS in the
     * same update. A positive value puts the chat back into AutoSendUnsentMessages.
     */
    public static boolean UpdateChatUnsentMessages(long rowID, int value, boolean useSMS)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("UnsentMessages", value);
			values.put("UseSMS", useSMS);

			String where = "_id=?";
			String[] whereArgs = { rowID + "" };

			messagesDb.update("Chats", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatUnsentMessages Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Sets only the IsSMS column of one chat, selected by its _id.
     * UpdateChatLatestMessageDateAndIsSMS writes the same column together with the date.
     */
    public static boolean UpdateChatIsSMSField(long rowID, boolean isSMS)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("IsSMS", isSMS);

			String where = "_id=?";
			String[] whereArgs = { rowID + "" };

			messagesDb.update("Chats", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatUnsentMessages Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Adjusts the chat's unread text count. A value of 0 resets the count to zero, and any other
     * value is added. For example, a count of 3 with value 1 becomes 4, and a count of 3 with
     * value 0 becomes 0. The row is read and written by GroupID equal to rowID. The method returns false when
     * no chat row matches.
     */
    public static boolean UpdateChatNewTextMessages(long rowID, int value)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			// Grab the current value 
			String readQuery = "SELECT * FROM Chats WHERE GroupID=" + rowID;
			// The row is read and later written by GroupID. The rowID passed in must therefore be
			// a group's _id, as WriteMessageToDb passes it, and not a chat's _id.
			Cursor groupsCursor = messagesDb.rawQuery(readQuery, null);
			
			if (groupsCursor.moveToFirst())
			{
				// Grab existing value
				final int newTextMessagesIndex  = groupsCursor.getColumnIndex("NewTextMessages");

				// Grab the data
				int newTextMessages	= groupsCursor.getInt(newTextMessagesIndex);
			
				if (groupsCursor != null)
				{
					// Zero is a reset rather than a no-op. A caller that wants to leave the count
					// unchanged must not call this method at all.
					if (value == 0)
					{
						newTextMessages = 0;
					}
					else
					{
						newTextMessages += value;
					}
					
					ContentValues values = new ContentValues();
					values.put("NewTextMessages", newTextMessages);

					String where = "GroupID=?";
					String[] whereArgs = { rowID + "" };

					messagesDb.update("Chats", values, where, whereArgs);
				}
			}
			else
			{
				result = false;
			}
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatNewTextMessages Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Adds value to the chat's unread voicemail count, matched by GroupID, and clamps the result
     * at zero. Unlike the text counter, 0 adds nothing. It returns true only when a matching row
     * was updated.
     */
    public static boolean UpdateChatNewVoicemails(long rowID, int value)
	{
		boolean result = false;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			// Grab the current value 
			String readQuery = "SELECT NewVoicemails FROM Chats WHERE GroupID=" + rowID;
			Cursor groupsCursor = messagesDb.rawQuery(readQuery, null);

			if (groupsCursor.moveToFirst())
			{
				// Grab existing value
				final int newVoicemailsIndex  = groupsCursor.getColumnIndex("NewVoicemails");

				// Grab the data
				int newVoicemails	= groupsCursor.getInt(newVoicemailsIndex);

				if (groupsCursor != null)
				{
					// A negative value decrements. For example, a count of 2 with value -5 gives
					// -3, which is clamped to 0 below.
					newVoicemails += value;
					
					if (newVoicemails < 0)
					{
						newVoicemails = 0;
					}

					ContentValues values = new ContentValues();
					values.put("NewVoicemails", newVoicemails);

					String where = "GroupID=?";
					String[] whereArgs = { rowID + "" };

					messagesDb.update("Chats", values, where, whereArgs);
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatNewVoicemails Exception", ex);
			result = false;
		}
		finally
		{
			if(messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * Unlike the unread counters, this update selects the chat by its own _id rather than by
     * GroupID.
     */
    public static boolean UpdateChatLatestMessageDate(long rowID, String latestMessageDate)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Date", latestMessageDate);

			String where = "_id=?";
			String[] whereArgs = { rowID + "" };

			messagesDb.update("Chats", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatLatestMessageDate Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}
    
    /**
     * The date and the IsSMS flag are written in one update, so the chat row never holds one new
     * value with the other old.
     */
    public static boolean UpdateChatLatestMessageDateAndIsSMS(long rowID, String latestMessageDate, boolean latestMessageIsSMS)
	{
		boolean result = true;
		SQLiteDatabase messagesDb = null;
		AppDb appMessages = null;

		try
		{
			appMessages = new AppDb();
			messagesDb = appMessages.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Date", latestMessageDate);
			values.put("IsSMS", latestMessageIsSMS);

			String where = "_id=?";
			String[] whereArgs = { rowID + "" };

			messagesDb.update("Chats", values, where,
					whereArgs);
		}
		catch (Exception ex)
		{
			logMessage("Session", "UpdateChatLatestMessageDate Exception", ex);
			result = false;
		}
		finally
		{
			if (messagesDb != null && messagesDb.isOpen())
			{
				messagesDb.close();
			}
			if (appMessages != null)
			{
				appMessages.close();
			}
		}

		return result;
	}

    /**
     * SCO audio is started only when an AudioManager is given and the device has a Bluetooth
     * adapter that is switched on. getDefaultAdapter returns null on devices without Bluetooth.
     */
    public static void ActivateBluetooth(AudioManager audio)
    {
    	BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (audio != null && defaultAdapter != null && defaultAdapter.isEnabled())
    	{
    		try
    		{
    			audio.startBluetoothSco();
    		}
    		catch(NullPointerException ex)
    		{
    		}
    	}
    }
    
    /**
     * Stops SCO audio without checking the adapter. A null AudioManager is only logged.
     */
    public static void DeactivateBluetooth(AudioManager audio)
    {
    	if (audio != null)
    	{
    		try
    		{
    			audio.stopBluetoothSco();
    		}
    		catch(NullPointerException ex)
    		{
    		}
    	}
    	else
    	{
    		logMessage(logTag, "Bluetooth was not enabled when trying to disable?");
    	}
    }
    
    /**
     * Maps the levels 0, 1 and 2 to the stored CallQuality1, 2 and 3 preferences. Any other value
     * is returned unchanged. For example, 1 returns the CallQuality2 preference and 7 returns 7.
     */
    public static int GetRelativeQuality(int quality)
	{
		int relativeQuality		= quality;
		
		switch (quality)
		{
			case 0:
				relativeQuality		= Preferences.getInt(Preference.CallQuality1);
				break;
				
			case 1:
				relativeQuality		= Preferences.getInt(Preference.CallQuality2);
				break;
				
			case 2:
				relativeQuality		= Preferences.getInt(Preference.CallQuality3);
				break;
				
			default:
				relativeQuality		= quality;
				break;	
		}
		
		return relativeQuality;
	}
    
    /**
     * Removes every "#" and "*" character anywhere in the number, so "#12*3" becomes "123".
     */
    public static String RemoveInvalidLongDigits(String num)
    {
		return num.replace("#", "").replace("*", "");
    }
    
    public static String ReplaceInvalidDigits(String phoneNumber) throws IllegalArgumentException 
    {
        String newPhoneNumber = phoneNumber;
        if (newPhoneNumber == null) 
        {        	
        	throw new IllegalArgumentException("Phone number cannot be null.");
        }

        // A leading "+" becomes "00" only when the number does not already start with "00". This
        // runs before "%2B" is decoded, so "%2B4412" ends up as "+4412", not "004412".
        if (!newPhoneNumber.startsWith("00")) 
        {
            if (newPhoneNumber.startsWith("+")) 
            {
                newPhoneNumber = newPhoneNumber.replaceFirst("\\+", "00");
            }
        }
        // "+44 (20) 1234-5678" becomes "0044 (20) 1234-5678" above. The hyphen, space and bracket
        // removals then turn it into "00442012345678".
        newPhoneNumber = newPhoneNumber.replace("-", "");
        newPhoneNumber = newPhoneNumber.replace(" ", "");
        newPhoneNumber = newPhoneNumber.replace(",", "");
        newPhoneNumber = newPhoneNumber.replace("/", "");
        newPhoneNumber = newPhoneNumber.replace("N", "");
        newPhoneNumber = newPhoneNumber.replace("(", "");
		newPhoneNumber = newPhoneNumber.replace(")", "");
		newPhoneNumber = newPhoneNumber.replace(";", "");
		// The percent-encoded sequences contain letters, so they must be removed before the
		// letter-stripping regex runs. Otherwise "%3B" would leave "%3" behind.
		newPhoneNumber = newPhoneNumber.replace("%3B", "");
		newPhoneNumber = newPhoneNumber.replace("%23", "");
		newPhoneNumber = newPhoneNumber.replace("%2C", "");
		newPhoneNumber = newPhoneNumber.replace("%20", "");
		newPhoneNumber = newPhoneNumber.replace("%2B", "+");
		// Strips every letter and dot still left. This also removes letters in encoded sequences
		// not handled above.
		String regExp = "[A-Za-z.]+";
		newPhoneNumber = newPhoneNumber.replaceAll(regExp, "");			
        
        return newPhoneNumber;
    }
    
    public static String RemoveLeadingZeroes(String number)
    {
    	// The lookahead stops the match from reaching the end of the string, so at least one
    	// character survives. "00123" becomes "123", and "000" becomes "0".
    	String regExp = "^0+(?!$)"; 
    	return number.replaceFirst(regExp,  "");
    }
    
    /**
     * Finds a contact name by trying the number with "+", "00", "#" and "##" prefixes in that
     * order. The first match is cut to 18 characters. With no match, or after an exception, it
     * returns alternativeNumber, the input with a leading "00" changed to "+".
     */
    public static String GetNameFromPhoneNumber(String phoneNumber)
	{
		// Now Grab the name
		ContentResolver contactResolver = getContext().getContentResolver();
		// For "0044123", alternativeNumber becomes "+44123" and shortNumber "44123". The four
		// lookups then try "+44123", "0044123", "#44123" and "##44123".
		String matchingContactUserName = "";

		String alternativeNumber = phoneNumber;
		String shortNumber = phoneNumber;
		
		// A "+" input keeps its "+" in alternativeNumber, so a failed lookup returns it unchanged.
		if (shortNumber.startsWith("+"))
		{
			shortNumber = shortNumber.replaceFirst("\\+", "");
		}
		else if (shortNumber.startsWith("00"))
		{
			alternativeNumber = phoneNumber.replaceFirst("00", "+");
			shortNumber = shortNumber.replaceFirst("00", "");
		}
		else if (shortNumber.startsWith("##"))
		{
			// This test must come before the single "#" test. Otherwise "##12" would lose only one
			// "#" and leave "#12".
			shortNumber = shortNumber.replaceFirst("##", "");
		}
		else if (shortNumber.startsWith("#"))
		{
			shortNumber = shortNumber.replaceFirst("#", "");
		}

		// This check returns before any contact query runs, so no lookup is made for these
		// numbers.
		if (alternativeNumber.startsWith("009991") || alternativeNumber.startsWith("+9991"))
		{
			// If it is a conference room, just return empty string
			return "";
		}
		
		// Set up all combinations of potential numbers
		Uri plusLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + shortNumber));
		// Uri.encode keeps "+" and "#" from being read as URI syntax inside the lookup path.
		Uri zeroZeroLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("00" + shortNumber));
		Uri hashLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("#" + shortNumber));
		Uri doubleHashLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("##" + shortNumber));

		// Try a search for a formatted number with the + sign
		Cursor contactCursor1 = contactResolver.query(plusLookupUri, new String[] { Contacts.DISPLAY_NAME, Contacts._ID }, null, null, null);
		Cursor contactCursor2 = null;
		Cursor contactCursor3 = null;
		Cursor contactCursor4 = null;
		
		int nameColumnIndex;
		
		try
		{			
			// Each later query runs only when the one before found nothing, so a "+" match costs a
			// single query.
			if(contactCursor1.moveToNext())
	    	{
	    		nameColumnIndex = contactCursor1.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
	    		matchingContactUserName = contactCursor1.getString(nameColumnIndex);
	    		// TrimToFit adds "..." after the cut, so a matched name can be up to 21 characters
	    		// long.
	    		matchingContactUserName = Session.TrimToFit(matchingContactUserName, 18);
	    		logMessage(logTag, alternativeNumber + " matched with +");
	    	}
			else
			{
				// If we had no success with the + sign, try the international dialling prefix matching
				contactCursor2 = contactResolver.query(zeroZeroLookupUri, new String[] { Contacts.DISPLAY_NAME, Contacts._ID }, null, null, null);
		    			    			
		    	if(contactCursor2.moveToNext())
				{
					nameColumnIndex = contactCursor2.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
					matchingContactUserName = contactCursor2.getString(nameColumnIndex);
					matchingContactUserName = Session.TrimToFit(matchingContactUserName, 18);
					logMessage(logTag, alternativeNumber + " matched with 00");
				}
		    	else
		    	{
		    		// If we had no success with that either, try the '#' prefix matching
		    		contactCursor3 = contactResolver.query(hashLookupUri, new String[] { Contacts.DISPLAY_NAME, Contacts._ID }, null, null, null);
			    	
			    	if(contactCursor3.moveToNext())
					{
						nameColumnIndex = contactCursor3.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
						matchingContactUserName = contactCursor3.getString(nameColumnIndex);
						matchingContactUserName = Session.TrimToFit(matchingContactUserName, 18);
						logMessage(logTag, alternativeNumber + " matched with #");
					}
			    	else
			    	{
			    		// If we had no success with that either, try the '##' prefix matching
			    		contactCursor4 = contactResolver.query(doubleHashLookupUri, new String[] { Contacts.DISPLAY_NAME, Contacts._ID }, null, null, null);
			    	
			    		if(contactCursor4.moveToNext())
			    		{
			    			nameColumnIndex = contactCursor4.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
			    			matchingContactUserName = contactCursor4.getString(nameColumnIndex);
			    			matchingContactUserName = Session.TrimToFit(matchingContactUserName, 18);
			    			logMessage(logTag, alternativeNumber + " matched with ##");
			    		}
			    		else
			    		{
        					// With no contact for any prefix, the caller gets the number itself,
        					// in its "+" form if it had a "00" prefix.
        					matchingContactUserName = alternativeNumber;
        				}
	    			}
    			}
	    	}
		}
		catch (Exception ex)
		{
			logMessage("Name Lookup", "Exception:", ex);		
			// If a query returns a null cursor, moveToNext throws inside this try, and the number
			// is returned instead of a name.
			matchingContactUserName = alternativeNumber;
		}
		finally
		{
			if (contactCursor1 != null && !contactCursor1.isClosed())
			{
				contactCursor1.close();
			}
			if (contactCursor2 != null && !contactCursor2.isClosed())
			{
				contactCursor2.close();
			}
			if (contactCursor3 != null && !contactCursor3.isClosed())
			{
				contactCursor3.close();
			}
			if (contactCursor4 != null && !contactCursor4.isClosed())
			{
				contactCursor4.close();
			}
		}
				
		return matchingContactUserName;
	}

    /**
	 * Function to log a message to LogCat
	 * 
	 * @param logTag The location which has posted a message to the log
	 * @param message The message which should be logged
	 */
	public static void logMessage(String logTag, String message) 
	{
		// Messages go to Logcat at error level and to the SD-card log. A null message logs a fixed
		// placeholder to Logcat only.
		if (Session.DEBUG == true) {
			if (message == null) 
			{
				Log.e(logTag, "Logger message was null.");
			}
			else 
			{
				Log.e(logTag, message);
				FileSystem.LogMessageToSDCard(logTag, message);
			}
		}
	}
	
	/**
	 * A string longer than max_length keeps its first max_length characters plus "...". For
	 * example, a 20-character name with max 18 becomes 21 characters. Shorter strings are returned
	 * as they are.
	 */
	public static String TrimToFit(String default_name, int max_length)
	{
		if (default_name.length() > max_length)
		{
			default_name = default_name.substring(0, max_length) + "...";
		}
		return default_name;
	}
	
	/**
	 * Function to log a message to LogCat
	 * 
	 * @param logTag The location which has posted a message to the log
	 * @param message The message which should be logged
	 * @param ex The exception that needs to be logged
	 */
	public static void logMessage(String logTag, String message, Exception ex) 
	{
		// Both the placeholder test and the normal path match the two-argument overload.
		// ex.getMessage is evaluated only when message is null, because of the short-circuit.
		if (Session.DEBUG == true) {
			if (message == null && ex.getMessage() == null) 
			{
				Log.e(logTag, "Logger exception message was null");
			}
			else
			{
				Log.e(logTag, message, ex);
				FileSystem.LogMessageToSDCard(logTag, message, ex);
			}
		}
	}

	/**
	 * Java picks the Exception overload for Exception arguments, because it is the more specific
	 * one. This overload receives other Throwables, such as Errors, and handles them the same way.
	 */
	public static void logMessage(String logTag, String message, Throwable ex)
	{
		if (Session.DEBUG )
		{
			if (message == null && ex.getMessage() == null)
			{
				Log.e(logTag, "Logger exception message was null");
			}
			else
			{
				Log.e(logTag, message, ex);
				FileSystem.LogMessageToSDCard(logTag, message, ex);
			}
		}
	}
}
