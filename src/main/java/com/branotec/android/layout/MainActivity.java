/*
 * Runs the app's tabbed main screen and the static helpers that other screens call for dialogs,
 * tab changes and call or message set-up. onCreate caches resource strings into static fields,
 * seeds or repairs preferences, starts CallManager, loads a sound and builds five tabs, starting
 * on the keypad. onResume feeds the launching intent through onNewIntent, which handles dialler
 * calls, web links that carry a provisioning token, and notification taps. It then checks for
 * account termination, blocking and registration. The static instance, tabHost and dialog fields
 * are shared by every helper, so most helpers first check getInstance() for null, and onPause can
 * dismiss whatever dialog is open.
 */
package com.branotec.android.layout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.GetActiveSubsInfoTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.dialogs.AlertDialogConfirmCancel;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.ExceptionHandler;
import com.branotec.android.support.FileSystem;

/**
 * TabActivity and TabHost are deprecated in the Android SDK; the annotation only silences those
 * warnings.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity
{
	/**
	 * Both RegisterActivity and ProvisioningActivity are started with this same request code, so a
	 * result cannot be told apart by code alone.
	 */
	protected static final int AutoProvisionCode = 1;
	
	public static final String ACTION_CREATE_CALL = "ACTION_CREATE_CALL";
	/**
	 * Carried by missed-call and message notification intents; onNewIntent reads it as the contact
	 * whose counters are reset.
	 */
	public static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	/**
	 * InterceptCall reads the number to dial from this extra.
	 */
	public static final String EXTRA_CREATE_CALL = "EXTRA_CREATE_CALL";
	/**
	 * onResume reads this as an int tab index and passes it to SwitchTab; indexes follow the order
	 * used in AddTabs.
	 */
	public static final String EXTRA_GOTOTAB = "EXTRA_GO_TO_TAB";
	public static final String EXTRA_TOKEN = "EXTRA_TOKEN";
	
	/**
	 * These static texts stay null until the first onCreate fills them, so a static dialog helper
	 * called earlier would show null text.
	 */
	public static String Error_Login;
	public static String Error_Session_Expired;
	public static String Error_Wrong_PIN;
	public static String Error_Wrong_Version;
	
	public static String AccountPage;
	public static String PurchasePackagePage;
	
	public static String Text_App_Out_Of_Date;
	public static String Text_Application_Out_Of_Date_Message;
	public static String Text_Expired;
	public static String Text_Terminated;
	public static String Text_Update;
	public static String Text_Close;
	
	public static String Text_Auto_Registration;
	public static String Text_Cancel;
	public static String Text_Disable;
	public static String Text_Login;
	public static String Text_Yes;
	public static String Text_No;
	public static String Text_Enable;
	public static String Text_OK;
	public static String Text_Set_Country_Code;
	public static String Text_CountryCodePrompt;
	public static String Text_CountryAreaCodePrompt;

	/**
	 * onNewIntent matches this action, ignoring case, together with the plain CALL and DIAL
	 * actions, and sends all three to HandleCallFromDialler.
	 */
	public static final String ExternalCallMessage = "android.intent.action.CALL_PRIVILEGED";
	/**
	 * For this action onNewIntent parses the link data, and ShowRegistration finishes the activity
	 * instead of opening registration.
	 */
	public static final String OpenAppFromWebLink = "android.intent.action.VIEW"; 

	//Operation Types
	public static final int OperationCreateCall = 1;
	public static final int OperationCreateMessage = 2;

	public static String MainClassName = "";
	/**
	 * onNewIntent removes these fragments from web-link data in turn; for example
	 * "provision?webtoken=abc" loses "provision" and then "?webtoken=", leaving "abc" as the
	 * token.
	 */
	protected static final String webtoken = "?webtoken=";
	protected static final String provision = "provision";
	protected static final String userdetails = "userdetails";

	/**
	 * Reused for each tab in AddTabs; it only holds the spec most recently added.
	 */
	protected TabHost.TabSpec spec;

	/**
	 * Tab tags; AddTabs fixes their indexes as 0 recents, 1 contacts, 2 keypad, 3 messages, 4
	 * status.
	 */
	protected static final String TabStatus = "TabStatus";
	protected static final String TabKeypad = "TabKeypad";
	protected static final String TabContacts = "TabContacts";
	protected static final String TabRecents = "TabRecents";
	protected static final String TabMessages = "TabMessages";

	/**
	 * Created in onCreate and released in onDestroy; registerSound is the id that load returned.
	 * They are static so that PlayRegistrationSound can be static.
	 */
	protected static SoundPool sounds = null;
	protected static int registerSound = 0;
	protected static int soundPriority = 1;

	/**
	 * Shared dialog references: each new dialog of a kind replaces the older one, which lets the
	 * show helpers check isShowing and lets DismissDialogs close them on pause.
	 */
	protected static GetActiveSubsInfoTask getActiveSubsInfoTask;
	protected static AlertDialog mainAlertDialog;
	protected static TabHost tabHost;
	protected static AlertDialog loginDialog;
	protected static Dialog dialog = null;

	/**
	 * Set in onCreate and read by every static helper through getInstance.
	 */
	private static MainActivity instance;
	
	/**
	 * Written by SetDefaultSettings on first run; VerifySettings also restores MinPackets when the
	 * stored value is 0.
	 */
	protected static int DEFAULT_MIN_PACKETS_TO_PLAY = 1;
	protected static int DEFAULT_MIN_PACKETS = 2;

	/**
	 * Returns the activity most recently created, or null before the first onCreate.
	 */
	public static MainActivity getInstance()
	{
		return instance;
	}

	private final String logTag = MainActivity.class.getName();

	/**
	 * Returns the same class that onCreate registers with Session.SetNotificationClass.
	 */
	public Class<?> GetNotificationClass()
	{
		return MainActivity.class;
	}

	/**
	 * Order matters here: the static strings and instance must be set before any helper runs, and
	 * the tabs must exist before tab indexes are used.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Session.SetNotificationClass(MainActivity.class);

		//Cache Some Data from resources
		Text_Login = getResources().getString(R.string.Text_Login);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Yes = getResources().getString(R.string.Text_Yes);
		Text_No = getResources().getString(R.string.Text_No);
		Text_OK = getResources().getString(R.string.Text_OK);
		Text_Enable = getResources().getString(R.string.Text_Enable);
		Text_Disable = getResources().getString(R.string.Text_Disable);
		Text_Auto_Registration = getResources().getString(R.string.Text_Auto_Registration);
		Text_Set_Country_Code = getResources().getString(R.string.Text_Set_Country_Code);
		Text_CountryCodePrompt = getResources().getString(R.string.Text_CountryCodePrompt);
		Text_CountryAreaCodePrompt = getResources().getString(R.string.Text_CountryAreaCodePrompt);
		AccountPage = getResources().getString(R.string.account_page);
		PurchasePackagePage = getResources().getString(R.string.purchase_package_page);
		Error_Login = getResources().getString(R.string.Error_Login);
		Error_Session_Expired = getResources().getString(R.string.Error_Session_Expired);
		Text_Expired = getResources().getString(R.string.Text_Expired);
		Text_App_Out_Of_Date = getResources().getString(R.string.Text_ApplicationOutOfDate);
		Text_Application_Out_Of_Date_Message = getResources().getString(R.string.Text_ApplicationOutOfDateMessage);
		Text_Update = getResources().getString(R.string.Text_Update);
		Text_Close = getResources().getString(R.string.Text_Close);

		Text_Terminated = getResources().getString(R.string.Text_Terminated);
		Error_Wrong_Version = getResources().getString(R.string.Error_Wrong_Version);
		Error_Wrong_PIN = getResources().getString(R.string.Text_Wrong_PIN);

		MainClassName = getResources().getString(R.string.Preference_Main_Class_Name);

		// These resource values are copied into preferences on every launch, so the bundled
		// resources always override what was stored.
		int lVersion = this.getResources().getInteger(R.integer.Preference_L_Version);
		Preferences.setInt(Preference.LVersion, lVersion);

		boolean isVirtualSIMOperator = this.getResources().getBoolean(R.bool.Preference_Virtual_SIM);
		Preferences.setBoolean(Preference.VirtualSIM, isVirtualSIMOperator);

		//Enabling Active Subscriptions Info capabilities to the logged client
		boolean shouldGetActiveSubsInfo = this.getResources().getBoolean(R.bool.Preference_Get_Active_Subs_Info);
		Preferences.setBoolean(Preference.GetActiveSubsInfo, shouldGetActiveSubsInfo);
		
		//Setting Frozen Balance if the operator uses the frozen balance feature
		boolean usesFrozenBalance = this.getResources().getBoolean(R.bool.Preference_Frozen_Balance);
		Preferences.setBoolean(Preference.FrozenBalance, usesFrozenBalance);
		
		// If any step in this block throws, the later steps are skipped, so sounds may stay null;
		// PlayRegistrationSound checks for that.
		try
		{
			//Cache instance
			instance = this;

			//Here we declare a exception handler to Handle thread exceptions outside of this
			//activity.  This really is a catch all, but if it triggers something has gone very wrong.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(FileSystem.LogFileDir, null));

			// FirstRun is false until defaults have been written once; afterwards each launch runs
			// VerifySettings instead of overwriting the user's settings.
			if(!Preferences.getBoolean(Preference.FirstRun))
			{
				SetDefaultSettings();
				Preferences.setBoolean(Preference.FirstRun, true);
			}
			else
				VerifySettings();

			//Start the CallManager service if it is not running
			if(!CallManager.IsStarted())
			{
				Session.logMessage(logTag, "Warning Starting CallManager!");
				Intent callManager = new Intent(this, CallManager.class);
				startService(callManager);
			}

			//Load sounds for this application
			sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			registerSound = sounds.load(this, R.raw.signal_recover, soundPriority);
		}
		catch (Exception e)
		{
			SwitchTab(4);
		}

		// The static tabHost is assigned only here, so ShowTabs, ShowTabbar and IsTabbarVisible
		// need onCreate to have run first.
		tabHost = getTabHost();
		int colourTabBackground = getResources().getColor(R.color.TabBackground);
		tabHost.getTabWidget().setBackgroundColor(colourTabBackground); 

		AddTabs();	

		//Start on the dial page
		tabHost.setCurrentTab(2);

		// When the messages tab (3) is already selected, lifting a finger on it clears the back
		// stack and shows the conversation list; returning false lets the widget still handle the
		// touch as a normal tab press.
		tabHost.getTabWidget().getChildAt(3).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					if(tabHost.getCurrentTab() == 3)
					{
						MessageContactsFragmentActivity.ClearBackStack();
						MessageContactsFragmentActivity.ShowConversationsFragment();
					}
				}

				return false;
			}
		});

		// TabHost ignores setCurrentTab for the index already shown, so going through the keypad
		// (2) makes the switch back to messages (3) a real tab change.
		tabHost.getTabWidget().getChildAt(3).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				SwitchTab(2);
				SwitchTab(3);

				return false;
			}
		});

		tabHost.getTabWidget().setDividerDrawable(null);
	}

	protected void FirstRunActions()
	{
	}

	/**
	 * The target URL is handed to WebViewActivity in the EXTRA_URL extra.
	 */
	public void OpenBrowser(String URL)
	{
		Intent appFrame = new Intent(this, WebViewActivity.class);

		appFrame.putExtra("EXTRA_URL", URL);

		startActivity(appFrame);
	}

	/**
	 * The order of addTab calls sets each tab's index, and the backgrounds below are applied by
	 * child index, so both orders must change together. The indicators have empty text and no
	 * icon, so each tab's look comes only from its background resource.
	 */
	public void AddTabs()
	{
		Intent intent;

		intent = new Intent().setClass(this, RecentActivity.class);
		spec = tabHost.newTabSpec(TabRecents).setIndicator("", null).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ContactsFragmentActivity.class);
		spec = tabHost.newTabSpec(TabContacts).setIndicator("", null).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, KeypadActivity.class);
		spec = tabHost.newTabSpec(TabKeypad).setIndicator("", null).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MessageContactsFragmentActivity.class);
		spec = tabHost.newTabSpec(TabMessages).setIndicator("", null).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, StatusActivity.class);
		spec = tabHost.newTabSpec(TabStatus).setIndicator("", null).setContent(intent);
		tabHost.addTab(spec);

		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.layout.tab_recent);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.layout.tab_contacts);
		tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.layout.tab_keypad);
		tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.layout.tab_voicemail);
		tabHost.getTabWidget().getChildAt(4).setBackgroundResource(R.layout.tab_about);
	}

	//Static functions

	public static void PlayRegistrationSound()
	{
		if(Preferences.getBoolean(Preference.RegistrationSound) && sounds != null)
			sounds.play(registerSound, 1, 1, 1, 0, 1);
	}

	/**
	 * When the BlockUser preference is set, every resume redirects to the web account page until
	 * onNewIntent clears the flag for a userdetails link.
	 */
	protected void ShouldBlockUserPage()
	{
		if(Preferences.getBoolean(Preference.BlockUser))
			ShowEnterUserDetailsPage();
	}


	/**
	 * Builds the URL by plain concatenation; with UserExt 12345 and PIN 6789 the query is
	 * "?cli=12345&pin=6789&red=1" appended to AccountPage + PurchasePackagePage.
	 */
	protected void ShowEnterUserDetailsPage()
	{
		long number =  Preferences.getLong(Preference.UserExt);
		long pin =  Preferences.getLong(Preference.UserPIN);

		OpenBrowser((AccountPage + PurchasePackagePage + "?cli=" + number + "&pin=" + pin + "&red=1"));

		// The main activity is finished after the browser starts, so the tabs close while the page
		// is shown.
		if(MainActivity.getInstance() != null)
			MainActivity.getInstance().finish();
	}

	protected void ShowRegistrationIntent()
	{
		//Load the registration activity
		Intent registeringIntent = new Intent(this, RegisterActivity.class);
		startActivityForResult(registeringIntent, AutoProvisionCode);
	}

	/**
	 * Static, but it needs a live instance to build the intent and start it. CLEAR_TOP with
	 * SINGLE_TOP reuses an existing ProvisioningActivity in the task instead of stacking a new
	 * one.
	 */
	public static void ShowRegistrationIntentWithToken(String token)
	{
		//Load the provisioning activity
		Intent provisioningIntent = new Intent(MainActivity.getInstance(), ProvisioningActivity.class);
		provisioningIntent.putExtra(EXTRA_TOKEN, token);
		provisioningIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		MainActivity.getInstance().startActivityForResult(provisioningIntent, AutoProvisionCode);
	}

	/**
	 * Tracking ends up enabled only when the user allowed it and at least one of the network or
	 * GPS providers is on; otherwise EnableTracking is written false.
	 */
	protected void EnableTracking()
	{
		if(!Preferences.getBoolean(Preference.TrackingAllowed))
			Preferences.setBoolean(Preference.EnableTracking, false);
		else
		{
			LocationManager service = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(service == null)
				Preferences.setBoolean(Preference.EnableTracking, false);

			boolean enabledNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if(!enabledNetwork && !enabledGPS)
				Preferences.setBoolean(Preference.EnableTracking, false);
			else
				Preferences.setBoolean(Preference.EnableTracking, true);
		}
	}

	/**
	 * The whole dispatch is skipped while a call is in progress. onResume also passes getIntent()
	 * through here, so launch intents and re-delivered intents follow the same path.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(!Session.IsCallInProgress())
		{
			String action = intent.getAction();
			if(action != null)
			{
				if(action.equalsIgnoreCase(MainActivity.ExternalCallMessage) || action.equalsIgnoreCase("android.intent.action.CALL") || action.equalsIgnoreCase("android.intent.action.DIAL"))
					HandleCallFromDialler(intent);
				else if(action.equalsIgnoreCase(OpenAppFromWebLink))
				{
					// The app link prefix is removed first, and "userdetails" is tested before
					// "provision", so data containing both only unblocks the user.
					String data = intent.getDataString();
					if(data.contains(Session.AppStrings.AppProtocolLink))
					{
						data = data.replace(Session.AppStrings.AppProtocolLink, "");
						// Clearing BlockUser stops ShouldBlockUserPage from redirecting on the
						// next resume.
						if(data.contains(userdetails))
							Preferences.setBoolean(Preference.BlockUser, false);
						else if(data.contains(provision))
						{
							data = data.replace(provision, "");
							if(data.contains(webtoken))
							{
								data = data.replace(webtoken, "");
								ShowRegistrationIntentWithToken(data);
								
								// A short pause after starting the provisioning activity and
								// before this activity finishes.
								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException ex)
								{
									Session.logMessage(logTag, "100ms Sleep failed in RegistrationThread.", ex);
								}
								
								this.finish();
							}
						}

					}
				}
				else if(action.equalsIgnoreCase("IMissedCallNotify"))
				{
					if(intent.hasExtra(EXTRA_CONTACT_USEREXT))
					{
						String newContact = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);
						UserNotification.ResetMissedCalls(newContact);
					}

					SwitchTab(0);
				}
				else if(action.equalsIgnoreCase("INewTextMessageNotify") || action.equalsIgnoreCase("INewVoicemailNotify") || action.equalsIgnoreCase("INewDataMessageNotify"))
				{
					// userext stays "" when the extra is missing, so ResetNewMessages is still
					// called, with an empty string.
					String userext = "";

					if(intent.hasExtra(EXTRA_CONTACT_USEREXT))
					{
						userext = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);
						// The stored extension is expanded by CompleteInboundPhoneNumber before it
						// is used to open the conversation.
						String newContact = ServerHub.callDetails.CompleteInboundPhoneNumber(userext);

						MessagesFragment.SetContactUserext(newContact);
						ShowMessageScreen(newContact);
					}	

					UserNotification.ResetNewMessages(userext);
				}
				else if(action.equalsIgnoreCase(ACTION_CREATE_CALL))
				{

				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Marks the app visible, which lets the message helpers show dialogs again after onPause
		// hid them.
		CallManager.SetIsAppHidden(false);

		Intent intent = getIntent();
		// Defaults to "" so that ShowRegistration can call equalsIgnoreCase without a null check.
		String action = "";

		if(intent != null)
		{
			if(intent.getAction() != null)
				action = intent.getAction();
			Bundle extras = intent.getExtras();

			if(extras != null)
			{
				//Change selected tab	
				if(getIntent().hasExtra(EXTRA_GOTOTAB))
				{
					int tab = extras.getInt(EXTRA_GOTOTAB);
					SwitchTab(tab);
				}
			}

			onNewIntent(intent);
			// Clearing the intent after handling it keeps a later resume from replaying the same
			// tab switch, call or link.
			setIntent(null);
		}	

		//Check if the account has been terminated
		if(Preferences.getBoolean(Preference.TerminateApp))
			ShowAccountTerminated();
		else
		{
			//Block User
			ShouldBlockUserPage();
			ShowRegistration(action);

			// The query runs only when the feature is enabled, has not yet run this session and
			// the account is configured; it is sent with an empty query string.
			if(Preferences.getBoolean(Preference.GetActiveSubsInfo)&&!Session.hasCalledActiveSubs&&Preferences.getBoolean(Preference.AlreadyConfigured))
			{
				String query = "";

				getActiveSubsInfoTask = new GetActiveSubsInfoTask(this, query);
				getActiveSubsInfoTask.Execute();
			}
		}
	}

	/**
	 * Runs only while the account is not configured. A VIEW action means onNewIntent may already
	 * have started provisioning with a token, so this activity just closes; otherwise
	 * RegisterActivity opens for a result.
	 */
	protected void ShowRegistration(String action)
	{
		//Check if it is first run, show the authentication form
		if(!Preferences.getBoolean(Preference.AlreadyConfigured))
		{
			if(action.equalsIgnoreCase(OpenAppFromWebLink))
				this.finish(); //A token is suspected will start a auto provision	
			else
				ShowRegistrationIntent();
		}
	}

	@Override
	protected void onPause()
	{
		// While hidden, ShowMessageWithOk(String), ShowMessageLogin and ShowTitleMessageWithOk
		// return false without showing anything.
		CallManager.SetIsAppHidden(true);

		//Make all fragments reload & rebind
		Session.contactsChanged = true;

		// Dialogs are dismissed before super.onPause so none stays attached to a paused window.
		DismissDialogs();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The pool is set to null after release so that PlayRegistrationSound skips it from then
		// on.
		if(sounds != null)
		{
			sounds.unload(registerSound);
			sounds.release();
			sounds = null;
		}
		super.onDestroy();
	}

	/**
	 * True when either the extension or the PIN is 0, which is also the value
	 * ShowAccountTerminated writes when it clears the account.
	 */
	public static boolean HasNoSettings()
	{
		long userExt =  Preferences.getLong(Preference.UserExt);
		long userPin =  Preferences.getLong(Preference.UserPIN);

		return(userExt == 0||userPin == 0);
	}

	/**
	 * The message is the invite text with the app name put in, a space, then the invite URL; it
	 * goes through in-app messaging when the user supports SMS, and otherwise through an external
	 * sms: intent.
	 */
	public static void InviteUser(String number)
	{
		String Text_SMS_Invite = GetString(R.string.Text_SMSInvite);
		Text_SMS_Invite = Session.ReplaceAppName(Text_SMS_Invite);

		String message = (Text_SMS_Invite + " " + GetString(R.string.Text_SMSInvite_Url));

		if(ServerHub.userInfo.SupportsSMS())
			InviteUserInternal(number, message);
		else
			InviteUserExternal(number, message);
	}

	protected static void InviteUserInternal(String number, String message)
	{
		MessageContactsFragmentActivity.ShowMessagesFragmentWithMessage(number, message, true);
	}	

	protected static void InviteUserExternal(String number, String message)
	{
		if(MainActivity.getInstance() != null)
		{
			// An sms: URI with the body in the "sms_body" extra; it is started only when some
			// activity can resolve it.
			Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
			send.putExtra("sms_body", message);

			if(CanHandleIntent(send))			
				MainActivity.getInstance().startActivity(send);
		}
	}

	/**
	 * Resolves with MATCH_DEFAULT_ONLY; when nothing matches it shows an error dialog as a side
	 * effect and returns false. Needs a live instance.
	 */
	public static boolean CanHandleIntent(Intent intent)
	{
		boolean result = false;

		ResolveInfo info = MainActivity.getInstance().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(info != null)
			result = true;
		else
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Not_Available);

		return result;
	}

	/**
	 * A missing country-code resource falls back to 0, which makes PromptForCountryCode ask the
	 * user at the first call; echo cancel falls back to false.
	 */
	protected void SetDefaultSettings()
	{
		//Get default configuration of application

		try
		{
			int defaultCountryCode = getResources().getInteger(R.integer.Preference_Default_Country_Code);
			Preferences.setInt(Preference.CountryCode, defaultCountryCode);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error loading Default Country Code", ex);
			Preferences.setInt(Preference.CountryCode, 0);
		}

		try
		{
			boolean useEchoCancel = getResources().getBoolean(R.bool.Preference_Default_Echo_Cancel);
			Preferences.setBoolean(Preference.EchoCancel, useEchoCancel);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error Loading Echo Cancel value", ex);
			Preferences.setBoolean(Preference.EchoCancel, false);
		}

		//Decide if tracking is enabled
		EnableTracking();

		// This read is not guarded, so a failure here skips the defaults below and reaches the
		// caller's catch in onCreate.
		int defaultDTXSkip = getResources().getInteger(R.integer.Preference_Default_DTX_Skip);

		//For first run set the following default values.
		Preferences.setInt(Preference.CallQuality, 2);
		Preferences.setBoolean(Preference.AutoRegister, true);
		Preferences.setInt(Preference.DtxSkip, defaultDTXSkip);
		Preferences.setBoolean(Preference.RealTimeVoicemail, true);
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, true);
		Preferences.setBoolean(Preference.AutoUploadVoicemails, true);
		Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
		Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);

		Preferences.setBoolean(Preference.ShowTopupButton, true);
		
		Preferences.setInt(Preference.MinPacketsToPlay, DEFAULT_MIN_PACKETS_TO_PLAY);
		Preferences.setInt(Preference.MinPackets, DEFAULT_MIN_PACKETS);
	}

	/**
	 * Repairs values that a zero or negative stored value would break, without overwriting valid
	 * user settings.
	 */
	private void VerifySettings()
	{
		//Restore defaults for missing or invalid preferences
		if(Preferences.getInt(Preference.EchoTailLength) <= 0)
			Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);

		if(Preferences.getInt(Preference.EchoDelayBufferSize) <= 0)
			Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);

		// The SendSyncPacketSet marker makes SendSyncPacket be forced true only once, so a later
		// change by the user is kept.
		if(!Preferences.getBoolean(Preference.SendSyncPacketSet))
		{ 
			Preferences.setBoolean(Preference.SendSyncPacket, true);
			Preferences.setBoolean(Preference.SendSyncPacketSet, true);
		}
		
		int minPackets = Preferences.getInt(Preference.MinPackets);
		if(minPackets == 0)
			Preferences.setInt(Preference.MinPackets, DEFAULT_MIN_PACKETS);
	}

	//Main Class Handling Functions	
	public void HandleCallFromDialler(Intent intent)
	{
		try
		{
			String phoneNumber;
			
			if(!Session.IsLoggedIn())
			{
				ShowMessageWithOk(MainActivity.Error_Login);
				SwitchTab(4);
			}
			else
			{	
				if(ServerHub.userInfo.IsOutOfCallCredit())
					MainActivity.ShowMessageWithOk(this, Session.AppStrings.Error_Out_Of_Credit);

				// The scheme prefix is removed from the data string; for "tel:0123" the scheme
				// gives "tel:" and the number becomes "0123".
				String scheme = intent.getScheme() + ":";
				phoneNumber = intent.getDataString().replace(scheme, "");

				//Replace Invalid Numbers
				phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);

				// When PromptForCountryCode returns true, the number waits in
				// ServerHub.callDetails and the country-code dialog starts the call later.
				if(!PromptForCountryCode(phoneNumber, OperationCreateCall))
				{
					Intent callIntent = new Intent(this, CallActivity.class);
					callIntent.putExtra("PhoneNumber", phoneNumber);
					// The createCall flag is set before the activity starts so that CallActivity
					// sees it when it is created.
					CallActivity.createCall = true;
					this.startActivity(callIntent);
				}

			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "HandleCallFromDialler", ex);
		}
	}

	//////////////////////////////////////////////////////
	//////////// Call intent handling ///////////////////
	////////////////////////////////////////////////////

	public void InterceptCall(Intent intent)
	{		
		try
		{
			if(!Session.IsLoggedIn())
			{
				ShowMessageWithOk(MainActivity.Error_Login);
				SwitchTab(4);
			}
			else
			{			
				if(intent.hasExtra(EXTRA_CREATE_CALL))
				{
					Bundle extras = intent.getExtras();
					String dialledNumber = extras.getString(MainActivity.EXTRA_CREATE_CALL);

					//Replace invalid digits in the dialled number
					dialledNumber = Session.ReplaceInvalidDigits(dialledNumber);
					if(!PromptForCountryCode(dialledNumber, OperationCreateCall))
					{
						//Let the user pick how to complete the call
						PickAppOrPhoneDialler(dialledNumber);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "InterceptCall", ex);	
		}
	}
	
	/**
	 * The positive button starts an in-app call through CallActivity; the negative one sends
	 * ACTION_CALL with a tel: URI to the system dialler. Does nothing when no instance exists.
	 */
	public void PickAppOrPhoneDialler(String dialledNumber)
	{
		if(MainActivity.getInstance() != null)
		{
			final String completePhoneNumber = dialledNumber;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE: //From Intent
						Intent callIntent = new Intent(MainActivity.getInstance(), CallActivity.class);
						callIntent.putExtra("PhoneNumber", completePhoneNumber);	
						CallActivity.createCall = true;
						MainActivity.this.startActivity(callIntent);
						break;

					case DialogInterface.BUTTON_NEGATIVE: //Just the android dialler
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + completePhoneNumber));
						startActivity(intent);
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Complete call using Nimbus?").setPositiveButton(Text_Yes, dialogClickListener)
			.setNegativeButton(Text_No, dialogClickListener).show();
		}
	}
	
	/**
	 * Returns true after opening the country-code dialog and storing the number for its Set
	 * button, when no country code (0) is stored; false tells the caller to go ahead at once.
	 */
	public static boolean PromptForCountryCode(String numberDialled, int operation)
	{
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if(countryCode == 0)
		{
			MainActivity.ShowMessageAskForCountryCode(operation);
			ServerHub.callDetails.SetPhoneNumber(numberDialled);

			return true;
		}

		return false;
	}

	///////////////////////////////////////////////////////////
	//////////// Existing Main Class Functions ///////////////
	////////////////////////////////////////////////////////

	public static void ShowTabs(boolean visibility)
	{
		if(visibility)
			tabHost.setVisibility(View.VISIBLE);
		else
			tabHost.setVisibility(View.GONE);
	}

	public static void ShowTabbar(boolean visibility)
	{
		if(visibility)	
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
		else
			tabHost.getTabWidget().setVisibility(View.GONE);
	}

	public static boolean IsTabbarVisible()
	{
		return tabHost.getTabWidget().getVisibility() == View.VISIBLE;
	}

	/**
	 * The account data is cleared and the DB cleaned even when no instance exists; the return
	 * value only reports whether the dialog was shown. Clearing TerminateApp makes this run once,
	 * and clearing AlreadyConfigured sends the next resume to registration. The dialog can't be
	 * cancelled, and OK finishes the activity.
	 */
	public static boolean ShowAccountTerminated()
	{
		boolean ShownMessage = false;

		//Reset account details
		Preferences.setLong(Preference.UserExt, 0);
		Preferences.setLong(Preference.UserPIN, 0);
		Preferences.setString(Preference.TerminalID, "");
		Preferences.setLong(Preference.BillingID, 0);
		Preferences.setLong(Preference.TerminalPin1, 0);
		Preferences.setLong(Preference.TerminalPin2, 0);
		Preferences.setLong(Preference.TerminalPin3, 0);

		Preferences.setBoolean(Preference.TerminateApp, false);
		Preferences.setBoolean(Preference.AutoRegister, false);
		Preferences.setBoolean(Preference.AlreadyConfigured, false);


		AppDb.CleanDb();

		if(MainActivity.getInstance() != null)
		{
			ShownMessage = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
			builder.setMessage(Text_Terminated);
			builder.setCancelable(false);
			builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if(MainActivity.getInstance() != null)
						MainActivity.getInstance().finish();
				}
			});

			mainAlertDialog = builder.create();
			mainAlertDialog.show();
		}

		return ShownMessage;
	}

	/**
	 * Shows the message as the dialog title. Unlike the one-argument overload, it shows even while
	 * the app is hidden or another dialog is up, and it replaces the mainAlertDialog reference.
	 */
	public static boolean ShowMessageWithOk(Context context , String message)
	{
		if(context == null)
			return false;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(message);
		builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});

		mainAlertDialog = builder.create();
		mainAlertDialog.show();

		return true;
	}

	/**
	 * Uses its own loginDialog field so login errors never stack and do not block the general
	 * dialog; returns false when hidden, without an instance or already showing.
	 */
	public static boolean ShowMessageLogin()
	{
		boolean ShownMessage = false;

		//Don't show anything if the app is in the background
		if(CallManager.IsAppHidden())
			return false;

		if(MainActivity.getInstance() != null && !(loginDialog != null && loginDialog.isShowing()) )
		{
			ShownMessage = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
			builder.setTitle(Error_Login);
			builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					return;
				}
			});

			loginDialog = builder.create();
			loginDialog.show();
		}

		return ShownMessage;
	}

	/**
	 * When hidden or while mainAlertDialog is showing, the message is dropped, not queued, and
	 * false is returned.
	 */
	public static boolean ShowMessageWithOk(String message)
	{
		//Don't show anything if the app is in the background
		if(CallManager.IsAppHidden())
			return false;

		if(mainAlertDialog != null && mainAlertDialog.isShowing())
			return false;

		return ShowMessageWithOk(MainActivity.getInstance() , message);
	}

	/**
	 * Also asks the active-subscriptions task to close its dialog; any exception is logged with an
	 * empty message.
	 */
	protected void DismissDialogs()
	{
		try
		{
			if(mainAlertDialog != null && mainAlertDialog.isShowing() )
				mainAlertDialog.dismiss();

			if(loginDialog != null && loginDialog.isShowing() )
				loginDialog.dismiss();

			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
			
			if(getActiveSubsInfoTask != null)
				getActiveSubsInfoTask.DismissDialog();
		}
		catch (Exception ex) 
		{
			Session.logMessage(logTag,"" , ex);
		}
	}

	/**
	 * The message goes in a centred TextView set as the custom view, and the title goes on the
	 * title bar.
	 */
	public static boolean ShowTitleMessageWithOk(String title, String message)
	{
		if(mainAlertDialog != null && mainAlertDialog.isShowing())
			return false;

		if(MainActivity.getInstance() == null)
			return false;

		//Don't show anything if the app is in the background
		if(CallManager.IsAppHidden())
			return false;

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		TextView view = new TextView(MainActivity.getInstance());
		builder.setTitle(title);
		view.setText(message);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(view);
		builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});

		mainAlertDialog = builder.create();
		mainAlertDialog.show();

		return true;
	}

	/**
	 * The dialog can't be cancelled, so only the Set button closes it. Both the first check and
	 * the text watcher show the area-code field only when the country code parses to exactly 1;
	 * empty or non-numeric input throws, which is caught and hides the field.
	 */
	public static boolean ShowMessageAskForCountryCode(final int operation)
	{
		LayoutInflater inflater = LayoutInflater.from(MainActivity.getInstance());
		View view = inflater.inflate(R.layout.country_code_prompt, null, false);

		dialog = new Dialog(MainActivity.getInstance());
		dialog.setContentView(view);
		dialog.setTitle(Text_Set_Country_Code);
		dialog.setCancelable(false);

		final TextView textViewPromptText = (TextView)view.findViewById(R.id.textViewPromptText);
		final EditText editTextAreaCode = (EditText)view.findViewById(R.id.editTextAreaCode);
		final EditText editTextCountryCode = (EditText)view.findViewById(R.id.editTextCountryCode);
		Button buttonSetCountryCode = (Button)view.findViewById(R.id.buttonSetCountryCode);

		try
		{
			if(Long.parseLong(editTextCountryCode.getText().toString()) == 1)
			{
				textViewPromptText.setText(MainActivity.Text_CountryAreaCodePrompt);
				editTextAreaCode.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewPromptText.setText(MainActivity.Text_CountryCodePrompt);
				editTextAreaCode.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
			textViewPromptText.setText(MainActivity.Text_CountryCodePrompt);
			editTextAreaCode.setVisibility(View.GONE);
		}

		editTextCountryCode.addTextChangedListener(new TextWatcher()
		{
			//Do Nothing
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}

			//Do Nothing
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			//Modify Editbox as required
			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					if(Long.parseLong(editTextCountryCode.getText().toString()) == 1)
					{
						textViewPromptText.setText(MainActivity.Text_CountryAreaCodePrompt);
						editTextAreaCode.setVisibility(View.VISIBLE);
					}
					else
					{
						textViewPromptText.setText(MainActivity.Text_CountryCodePrompt);
						editTextAreaCode.setVisibility(View.GONE);
					}
				}
				catch (Exception ex)
				{
					Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
					textViewPromptText.setText(MainActivity.Text_CountryCodePrompt);
					editTextAreaCode.setVisibility(View.GONE);
				}
			}
		});

		buttonSetCountryCode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					String countryCodeString = editTextCountryCode.getText().toString();

					//Country code exists check and not 0
					if(countryCodeString.equalsIgnoreCase("")||countryCodeString.equalsIgnoreCase("0"))
						return;

					// Leading zeroes are removed before parsing; a parse failure stores 0, so the
					// next call prompts again.
					int countryCode = Integer.parseInt(Session.RemoveLeadingZeroes(countryCodeString));
					Preferences.setInt(Preference.CountryCode, countryCode);
				}
				catch (Exception ex)
				{
					Preferences.setInt(Preference.CountryCode, 0);
				}

				try
				{
					// A hidden or empty area-code field fails to parse and stores 0.
					int areaCode = Integer.parseInt(Session.RemoveLeadingZeroes(editTextAreaCode.getText().toString()));
					Preferences.setInt(Preference.AreaCode, areaCode);
				}
				catch (Exception ex)
				{
					Preferences.setInt(Preference.AreaCode, 0);
				}


				// The number saved by PromptForCountryCode in ServerHub.callDetails completes the
				// deferred call or opens the deferred message on tab 3.
				switch(operation)
				{
					case OperationCreateCall:
						Intent callIntent = new Intent(MainActivity.getInstance(), CallActivity.class);
						callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());	
						CallActivity.createCall = true;
						MainActivity.getInstance().startActivity(callIntent);
						break;

					case OperationCreateMessage:
						SwitchTab(3);
						MessageContactsFragmentActivity.ShowMessagesFragment(ServerHub.callDetails.GetPhoneNumber());
						break;
				}

				dialog.dismiss();
			}
		});

		dialog.show();

		//Show keyboard
		InputMethodManager inputManager = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the soft keyboard for the country-code field at once.
		inputManager.toggleSoftInputFromWindow(editTextCountryCode.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

		return true;
	}

	/**
	 * Enable turns AutoRegister on and tries to log in; Disable only closes the dialog and leaves
	 * the preference unchanged.
	 */
	public static boolean ShowContinueAutoRegister()
	{
		if(MainActivity.getInstance() == null)
			return false;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					Preferences.setBoolean(Preference.AutoRegister, true);

					StatusActivity.TryLogin();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setMessage(Text_Auto_Registration).setPositiveButton(Text_Enable, dialogClickListener)
		.setNegativeButton(Text_Disable, dialogClickListener).show();


		return true;
	}

	/**
	 * Shares the static dialog field with the country-code prompt, so the newer dialog replaces
	 * the reference held there.
	 */
	public static boolean ShowMessageWithInvite(final String destinationExt)
	{
		if(MainActivity.getInstance() == null)
			return false;

		LayoutInflater inflater = LayoutInflater.from(MainActivity.getInstance());
		View view = inflater.inflate(R.layout.popup_invite, null, false);

		dialog = new Dialog(MainActivity.getInstance());
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setTitle(Session.AppStrings.Error_Invalid_Voicemail_Title);

		TextView textViewNumber = (TextView)view.findViewById(R.id.textViewNumber);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		Button buttonInvite = (Button)view.findViewById(R.id.buttonInvite);
		Button buttonOk = (Button)view.findViewById(R.id.buttonOk);

		// replaceFirst changes only the first "00" in the string; "0044123" becomes "+44123", and
		// that display form is the one passed to InviteUser.
		final String displayNumber = destinationExt.replaceFirst("00", "+");
		textViewNumber.setText(displayNumber);
		textViewMessage.setText(Session.AppStrings.Text_Invalid_Number);

		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		buttonInvite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InviteUser(displayNumber);
				dialog.dismiss();
			}
		});

		dialog.show();

		return true;
	}

	public static void ShowToast(Activity activity, int resourceID)
	{
		// Created with LENGTH_LONG, then given a duration of 4000.
		Toast message = Toast.makeText(activity, resourceID, Toast.LENGTH_LONG);
		message.setDuration(4000);
		message.show();
	}

	/**
	 * Starts a login again through StatusActivity, then shows the toast on the main instance.
	 */
	public static void HandleSessionExpired(Activity activity)
	{
		//Log Back in
		StatusActivity.LoginAfterSessionExpired();

		//Show Session Expired Message
		ShowToast(MainActivity.getInstance(), R.string.Text_Session_Expired_Message);
	}

	/**
	 * Can't be cancelled: Update opens the store page for Session.PackageName through a market:
	 * URI, and Close finishes the activity.
	 */
	public static boolean ShowWrongVersion()
	{
		if(MainActivity.getInstance() == null)
			return false;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE: //Update button
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + Session.PackageName));
					MainActivity.getInstance().startActivity(intent);
					break;
				case DialogInterface.BUTTON_NEGATIVE: //Close button
					MainActivity.getInstance().finish();
					break;	
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setMessage(Text_Application_Out_Of_Date_Message).setPositiveButton(Text_Update, dialogClickListener)
		.setNegativeButton(Text_Close, dialogClickListener).setCancelable(false)
		.setTitle(Session.AppName + " " + Text_App_Out_Of_Date).setIcon(R.drawable.icon_app).show();

		return true;
	}

	//Used when reporting out of date version where an url is included
	public static void ShowWrongVersionWithUrl(Activity activity, String message, String url)
	{
		if(activity == null)
			return;

		String title = Session.AppName + " " + Text_App_Out_Of_Date;

		AlertDialogWrongVersionWithUrl alertDialog = new AlertDialogWrongVersionWithUrl(activity, title, message, url);
		alertDialog.Show();
	}

	public boolean ShowMessageWithYesNo(String message)
	{
		if(MainActivity.getInstance() == null)
			return false;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(Text_Yes, dialogClickListener)
		.setNegativeButton(Text_No, dialogClickListener).show();

		return true;
	}

	//For Messages
	public static void ShowMessageScreen(String contactExt)
	{
		MessageContactsFragmentActivity.ShowMessagesFragment(contactExt);
	}

	/**
	 * Does nothing without an instance; indexes follow the order used in AddTabs.
	 */
	public static void SwitchTab(int tabIndex)
	{
		if(MainActivity.getInstance() != null)
			MainActivity.getInstance().getTabHost().setCurrentTab(tabIndex);
	}

	/**
	 * Returns -1 when no instance exists.
	 */
	public static int GetCurrentTab()
	{
		if(MainActivity.getInstance() == null)
			return -1;

		return MainActivity.getInstance().getTabHost().getCurrentTab();
	}

	/**
	 * Needs a live instance; it is used by InviteUser to build the invite text.
	 */
	public static String GetString(int resID)
	{
		return MainActivity.getInstance().getString(resID);
	}

	/**
	 * Relabels the base confirm/cancel buttons as Update and Close. Confirm runs the base
	 * behaviour and then opens the given URL, and Cancel finishes the main activity.
	 */
	protected static class AlertDialogWrongVersionWithUrl extends AlertDialogConfirmCancel
	{
		protected String url;

		public AlertDialogWrongVersionWithUrl(Activity activity, String title, String message, String url)
		{
			super(activity, title, message);

			this.url = url;

			buttonOk.setText(MainActivity.Text_Update);
			buttonCancel.setText(MainActivity.Text_Close);
		}

		@Override
		public void Confirm()
		{
			super.Confirm();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			MainActivity.getInstance().startActivity(intent);
		}

		@Override
		public void Cancel()
		{
			super.Cancel();
			MainActivity.getInstance().finish();
		}
	}
}
