/*
 * Shows the signed-in user's registration status, number, caller ID and credit or package details,
 * and lets the user go online, log in, sync, top up or open account pages. onCreate looks up the
 * views and strings into static fields, so static methods called from elsewhere can refresh the
 * screen. Refresh requests go through UpdateScreen, which posts to updateHandler so that
 * PopulateScreen reads ServerHub.userInfo and the saved preferences later. Login, register and
 * unregister calls go to callManagerService, which is replaced by the bound CallManager once
 * onResume's binding connects. The sync button spins while a StatusSyncTask runs and turns red
 * while a frozen balance is awaited.
 */
package com.branotec.android.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserInfoGeneric;

public class StatusActivity extends Activity {

	/**
	 * Instance field, unlike the views below, so each activity instance keeps its own focus
	 * target.
	 */
	protected LinearLayout linearLayoutDummyFocus;

	/**
	 * The view and text fields below are static and filled by onCreate, so they point at the views
	 * of the most recently created instance and stay null until one has been created.
	 */
	protected static ToggleButton toggleButtonOnline;

	protected static LinearLayout linearLayoutUserStatus;

	protected static LinearLayout linearLayoutPackage;
	protected static TextView textViewPackageExpiry;

	protected static Button buttonTopUp;
	protected static RelativeLayout relativeLayoutTopUp;
	protected static Button buttonBuyPackage;

	protected static ImageButton buttonSync;

	/**
	 * Drawables for the button background sync normal
	 */
	protected static Drawable SyncButtonNormal;

	/**
	 * Drawables for the button background sync red
	 */
	protected static Drawable SyncButtonRed;

	protected static TextView textViewUserExtension;
	protected static TextView textViewUserStatus;
	protected static TextView textViewCallerId;
	protected static TextView textViewCreditBalance;
	protected static TextView textViewTimestamp;
	protected static TextView textViewNewMessages;

	/**
	 * Label for the user extension field (may be "App Number")
	 */
	protected static TextView textViewUserExtensionLabel;

	/**
	 * Black colour
	 */
	protected static int colourBlack;

	protected static String AccountPage;

	/**
	 * Page URL of the Purchase Package page
	 */
	protected static String PurchasePackagePage;

	protected static String Text_No_Connection;
	protected static String Text_Not_Connected;
	protected static String Text_Invalid_Session;
	protected static String Text_PreActivation;
	protected static String Text_Active;
	protected static String Text_Wrong_PIN;
	protected static String Text_Registered;
	protected static String Text_Not_Registered;
	public static String Text_Registering;
	protected static String Text_Expired;

	protected static String Text_Status_Grace;
	protected static String Text_Status_Suspended;
	protected static String Text_Status_Terminated;

	protected static String Text_Sync;
	protected static String Text_Syncing;

	protected static String Text_App_Number;

	/**
	 * Determines if the credit balance is shown, or if the "package expires"
	 * message is displayed
	 */
	protected static boolean UseWalletCredit = false;

	private final static String logTag = SettingsActivity.class.getName();

	/**
	 * Starts as a directly constructed CallManager; onServiceConnected swaps in the bound service,
	 * and onServiceDisconnected sets it to null until the next connection.
	 */
	private static CallManager callManagerService = new CallManager();

	/**
	 * Switches the online toggle off
	 */
	protected final static Handler DisableNotDisturbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (toggleButtonOnline != null) {
					toggleButtonOnline.setChecked(false);
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception changing Do Not Disturb",
						ex);
			}
		}
	};

	/**
	 * UpdateStatus calls handleMessage directly rather than sending, so the new text is set on the
	 * calling thread before UpdateStatus returns; msg.obj must hold a String.
	 */
	protected final static Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String newStatus = (String) msg.obj;
				textViewUserStatus.setText(newStatus);

			} catch (Exception ex) {
				Session.logMessage(logTag,
						"UpdateScreen from handler failed.", ex);
			}
		}
	};

	/**
	 * Reached only through sendMessage from UpdateScreen, so PopulateScreen runs on the handler's
	 * thread even when UpdateScreen is called from the worker thread that ToggleOnline uses.
	 */
	protected final static Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PopulateScreen();
		}
	};

	protected final static Handler showVoicemailTabHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Switches to tab 3 only when user info has arrived and reports a message; otherwise
			// the message is ignored.
			if (ServerHub.userInfo != null && ServerHub.userInfo.HasMessage()) {
				MainActivity.SwitchTab(3);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every lookup sits inside one try, so an exception part way through skips the remaining
		// assignments and is only logged, leaving later static fields null.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.status);

			relativeLayoutTopUp = (RelativeLayout) findViewById(R.id.relativeLayoutTopUp);
			linearLayoutUserStatus = (LinearLayout) findViewById(R.id.linearLayoutUserStatus);
			linearLayoutPackage = (LinearLayout) findViewById(R.id.linearLayoutPackage);

			buttonBuyPackage = (Button) findViewById(R.id.buttonBuyPackage);
			textViewPackageExpiry = (TextView) findViewById(R.id.textViewPackageExpiry);

			buttonBuyPackage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final long number = Preferences
							.getLong(Preference.UserExt);
					final long pin = Preferences.getLong(Preference.UserPIN);
					// With extension 100 and PIN 4567 this gives AccountPage followed by
					// PurchasePackagePage and "?cli=100&pin=4567".
					String url = AccountPage + PurchasePackagePage + "?cli="
							+ number + "&pin=" + pin;
					OpenBrowser(url);
				}
			});

			toggleButtonOnline = (ToggleButton) findViewById(R.id.toggleButtonOnline);
			buttonSync = (ImageButton) findViewById(R.id.buttonSync);
			buttonTopUp = (Button) findViewById(R.id.buttonTopUp);

			SyncButtonNormal = getResources().getDrawable(
					R.layout.button_default);
			SyncButtonRed = getResources().getDrawable(
					R.layout.button_inprogress);

			textViewUserExtension = (TextView) findViewById(R.id.textViewUserExtension);
			textViewUserStatus = (TextView) findViewById(R.id.textViewUserStatus);
			textViewCallerId = (TextView) findViewById(R.id.textViewCallerId);
			textViewNewMessages = (TextView) findViewById(R.id.textViewNewMessages);
			textViewCreditBalance = (TextView) findViewById(R.id.textViewCreditBalance);

			colourBlack = getResources().getColor(R.color.Black);

			AccountPage = getResources().getString(R.string.account_page);
			PurchasePackagePage = this.getResources().getString(
					R.string.purchase_package_page);

			Text_No_Connection = getResources().getString(
					R.string.Text_No_Connection);
			Text_Not_Connected = getResources().getString(
					R.string.Text_Not_Connected);
			Text_Invalid_Session = getResources().getString(
					R.string.Text_Invalid_Session);
			Text_PreActivation = getResources().getString(
					R.string.Text_PreActivation);
			Text_Active = getResources().getString(R.string.Text_Active);
			Text_Registered = getResources()
					.getString(R.string.Text_Registered);
			Text_Not_Registered = getResources().getString(
					R.string.Text_Not_Registered);
			Text_Registering = getResources().getString(
					R.string.Text_Registering);
			Text_Wrong_PIN = getResources().getString(R.string.Text_Wrong_PIN);

			Text_Expired = getResources().getString(R.string.Text_Expired);

			Text_Status_Grace = getResources().getString(
					R.string.Text_Status_Grace);
			Text_Status_Suspended = getResources().getString(
					R.string.Text_Status_Suspended);
			Text_Status_Terminated = getResources().getString(
					R.string.Text_Status_Terminated);

			Text_Sync = getResources().getString(R.string.Text_Sync);
			Text_Syncing = getResources().getString(R.string.Text_Syncing);

			Text_App_Number = getResources()
					.getString(R.string.Text_App_Number);

			// Read from resources, so the wallet mode is fixed per build rather than per user.
			UseWalletCredit = getResources().getBoolean(
					R.bool.Preference_Uses_Wallet);

			textViewTimestamp = (TextView) findViewById(R.id.textViewTimestamp);

			textViewUserExtensionLabel = (TextView) findViewById(R.id.textViewUserExtensionLabel);
			textViewUserExtensionLabel.setText(Text_App_Number);

			toggleButtonOnline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TryToggleOnline();
				}
			});

			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusSettings);

			// Queues the first PopulateScreen now that the status text view is set, so its null
			// check passes.
			LoadDetails();
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding comes before PopulateScreen; the connection is asynchronous, so this refresh can
		// still run against the previous callManagerService.
		bindService();
		PopulateScreen();
		linearLayoutDummyFocus.requestFocus();
	}

	@Override
	protected void onPause() {
		// onPause unbinds and clears isBound, so the unbind in onDestroy normally does nothing;
		// the flag keeps unbindService from being called twice on one connection.
		unbindService();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService();
		super.onDestroy();
	}

	/**
	 * True only when an active network exists and is both available and connected; with no active
	 * network it returns false rather than throwing.
	 */
	public boolean IsOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo active = conMgr.getActiveNetworkInfo();

		return active != null && active.isAvailable() && active.isConnected();
	}

	/**
	 * Help Account page
	 * 
	 * @param view
	 */
	public void ShowHelp(View view) {
		// The help action opens the same account page as LoginUser.
		LoginUser();
	}

	/**
	 * Opens the account page for the current user
	 */
	public void LoginUser() {
		final long number = Preferences.getLong(Preference.UserExt);
		final long pin = Preferences.getLong(Preference.UserPIN);

		// Same query format as the purchase package link, but addressed to the account page alone.
		String url = AccountPage + "?cli=" + number + "&pin=" + pin;
		OpenBrowser(url);
	}

	/**
	 * Opens a browser to a url
	 * 
	 * @param url
	 */
	public void OpenBrowser(String url) {
		Intent configureIntent = new Intent(this, WebViewActivity.class);
		configureIntent.putExtra("EXTRA_URL", url);
		startActivity(configureIntent);
	}

	/**
	 * Wraps UpdateScreen so callers outside the activity can request a refresh without handling
	 * exceptions.
	 */
	public static void LoadDetails() {
		try {
			UpdateScreen();
		} catch (Exception ex) {
			Session.logMessage(logTag, "LoadDetails", ex);
		}
	}

	/**
	 * Opens the top up activity
	 * 
	 * @param view
	 */
	public void CreditTopUp(View view) {
		Intent topupIntent = new Intent(view.getContext(), TopUpActivity.class);
		startActivity(topupIntent);
	}

	/**
	 * Opens the advanced settings activity
	 * 
	 * @param view
	 */
	public void ShowAdvanced(View view) {
		Intent advancedSettings = new Intent(view.getContext(),
				SettingsActivity.class);
		startActivity(advancedSettings);
	}

	public static void LoginAfterSessionExpired() {
		TryLogin();
	}

	protected boolean IsNullOrEmpty(String value) {
		// An empty-string test written with equalsIgnoreCase; it matches only "" and null.
		if (value == null || value.equalsIgnoreCase("")) {
			return true;
		}

		return false;
	}

	/**
	 * Triggers a UI registration
	 * 
	 * @param view
	 */
	public void LoginPress(View view) {
		// Saving AutoRegister before logging in means the next PopulateScreen shows the online
		// toggle as checked.
		Preferences.setBoolean(Preference.AutoRegister, true);

		TryLogin();
	}

	/**
	 * Attempts to register
	 */
	public static void TryLogin() {
		// Nothing happens during a call. Offline, the user is told and the status is set to not
		// connected; online, the status shows registering, the toggle is unchecked through a
		// queued message, and Login runs.
		try {
			if (!Session.IsCallInProgress()) {
				if (!Session.IsOnline()) {
					MainActivity
							.ShowMessageWithOk(Session.AppStrings.Text_No_Internet_Connection);
					UpdateStatus(Text_Not_Connected);
				} else {
					UpdateStatus(Text_Registering);
					DisableNotDisturbHandler.sendMessage(new Message());

					Login();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Login thread exception", ex);
		}
	}

	public static void LoginAndReregister() {
		// Calls CallManager.SetShouldRegister(false) before logging in; unlike TryLogin, this path
		// does not check for a call in progress or connectivity.
		CallManager.SetShouldRegister(false);

		Login();
	}

	/**
	 * Logs into the server
	 */
	protected static void Login() {
		Session.logMessage("Session", "Login pressed");
		// Clearing userInfo before the login means a PopulateScreen run before new info arrives
		// takes the no-user branch and hides the top-up layout.
		ServerHub.userInfo = null;
		callManagerService.Login();
	}

	public void TryToggleOnline() {
		// When offline the toggle is unchecked at once; when online ToggleOnline runs on a new
		// thread, so the service calls stay off the caller's thread.
		if (!Session.IsCallInProgress()) {
			if (!Session.IsOnline()) {
				DisableNotDisturbHandler.handleMessage(new Message());
			} else {
				try {
					Thread registerThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ToggleOnline();
							} catch (Exception ex) {
								Session.logMessage(logTag, "TryRegister", ex);
							}
						}
					});
					registerThread.start();
				} catch (Exception ex) {
					Session.logMessage(logTag, "TryRegister", ex);
				}
			}
		}
	}

	/**
	 * Toggles between Do Not Disturb & Available
	 */
	public void ToggleOnline() {
		try {
			// The toggle already holds its new state when its click listener fires, so checked
			// means the user has just asked to go online.
			final boolean checked = toggleButtonOnline.isChecked();

			if (checked) {
				Preferences.setBoolean(Preference.AutoRegister, true);
				LoginAndReregister();
			} else {
				Preferences.setBoolean(Preference.AutoRegister, false);
				callManagerService.Unregister();
			}

			// The refresh is queued through updateHandler, so it reaches the views on the
			// handler's thread and not on this worker thread.
			LoadDetails();
		} catch (Exception ex) {
			Session.logMessage(logTag, "ToggleDoNotDisturb", ex);
		}
	}

	/**
	 * Always sets AutoRegister to true and asks the service to register, whatever value is passed
	 * in.
	 */
	protected void TryRegister(boolean checked) {
		try {
			Preferences.setBoolean(Preference.AutoRegister, true);
			callManagerService.Register();
		} catch (Exception ex) {
			Session.logMessage(logTag, "TryRegister", ex);
		}
	}

	public void TrySync(View v) {
		if (!Session.IsCallInProgress()) {
			// Connectivity is checked through Session here, while TryLogin uses Session.IsOnline.
			if (!Session.CheckConnectivity(StatusActivity.this)) {
				UpdateStatus(Text_Not_Connected);
			} else {
				try {
					StatusSyncTask syncTask = new StatusSyncTask(true);
					syncTask.Execute(SyncTask.FORCE_SYNC);
				} catch (Exception ex) {
					Session.logMessage(logTag, "TrySync", ex);
				}
			}
		}
	}

	public static void ChangeSyncNormal() {
		// Both sync-colour methods do nothing unless the session uses a frozen balance; they keep
		// Session.waitingForBalance in step with the button colour.
		if (Session.UsesFrozenBalance) {
			Session.waitingForBalance = false;
			ChangeBackground(SyncButtonNormal);
		}
	}

	public static void ChangeSyncRed() {
		if (Session.UsesFrozenBalance) {
			Session.waitingForBalance = true;
			ChangeBackground(SyncButtonRed);
		}
	}

	@SuppressLint("NewApi")
	protected static void ChangeBackground(Drawable d) {
		if (buttonSync != null) {
			// setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				buttonSync.setBackground(d);
			} else {
				buttonSync.setBackgroundDrawable(d);
			}
		}
	}

	public static void UpdateStatus(String status) {
		try {
			Message msg = new Message();
			msg.obj = status;

			// Skipped until onCreate has set the status view, so early calls from elsewhere are
			// dropped.
			if (textViewUserStatus != null) {
				statusHandler.handleMessage(msg);
			}

		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}
	}

	/**
	 * Populates the registration screen
	 */
	public static void UpdateScreen() {

		try {
			Message msg = new Message();

			updateHandler.sendMessage(msg);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen.", ex);
		}
	}

	protected static void PopulateScreen() {
		try {
			// Nothing is drawn until onCreate has set the views; the later view fields are assumed
			// set whenever this one is.
			if (textViewUserStatus != null) {
				textViewTimestamp.setText(CallManager.GetTimestamp());

				final boolean autoRegisterEnabled = Preferences
						.getBoolean(Preference.AutoRegister);
				toggleButtonOnline.setChecked(autoRegisterEnabled);
				// Saves the current server address from ServerHub into preferences on each
				// refresh.
				Preferences.setString(Preference.ServerIP,
						ServerHub.ServerIP);

				if (ServerHub.userInfo != null) {

					int connectionStatus = UserInfoGeneric.GetUserStatus();

					// These are the codes that SetHumanReadableStatus shows as registered, active,
					// grace and suspended; only for them can a prepaid user see the top-up
					// controls.
					if (connectionStatus == 200 || connectionStatus == 1
							|| connectionStatus == -6 || connectionStatus == -7) {
						if (ServerHub.userInfo.isPrepaid) {
							// Show the credit balance button
							relativeLayoutTopUp.setVisibility(View.VISIBLE);

							if (UseWalletCredit) {
								linearLayoutPackage.setVisibility(View.VISIBLE);
							}
						} else {
							// Hide the credit button
							relativeLayoutTopUp.setVisibility(View.GONE);

							if (UseWalletCredit) {
								linearLayoutPackage.setVisibility(View.GONE);
							}
						}
					} else {
						// Hide credit button
						relativeLayoutTopUp.setVisibility(View.GONE);
						if (UseWalletCredit) {
							linearLayoutPackage.setVisibility(View.GONE);
						}
					}

					// Set the current users extension
					textViewUserExtension.setText("+"
							+ ServerHub.userInfo.GetUserExt());

					// Set the current callerId
					if (ServerHub.userInfo.cid == 0) {
						textViewCallerId.setText("+"
								+ ServerHub.userInfo.GetUserExt());
					} else {
						textViewCallerId.setText(ServerHub.userInfo.cid + "");
					}

					// Set the current credit balance
					final String balance = ServerHub.userInfo
							.GetFormattedCreditDisplay();
					textViewPackageExpiry.setVisibility(View.VISIBLE);
					if (UseWalletCredit) {
						textViewPackageExpiry.setText(UserInfoGeneric
								.GetPackageExpiryString());
						textViewCreditBalance.setText(balance);
					} else {
						textViewPackageExpiry.setText(balance);
						textViewCreditBalance.setText(balance);
					}
				} else {
					// Hide the credit button
					relativeLayoutTopUp.setVisibility(View.INVISIBLE);
					if (UseWalletCredit) {
						linearLayoutPackage.setVisibility(View.INVISIBLE);
					}
				}

				textViewUserStatus.setText(SetHumanReadableStatus());

				// If we're not syncing, set the button to be normal
				if (!Session.waitingForBalance) {
					ChangeSyncNormal();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Unable to update screen.", ex);
		}
	}

	protected static void ShowVoicemailTab() {
		Message msg = new Message();

		showVoicemailTabHandler.sendMessage(msg);
	}

	/**
	 * Instance field, so each activity has its own connection object, while the service it yields
	 * goes into the shared static field.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			callManagerService = ((CallManager.LocalBinder) service)
					.getService();

			Session.logMessage(logTag, "Call Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			callManagerService = null;

			Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};

	private boolean isBound;

	/**
	 * The flag is set straight after the request, before the connection is made, so a second call
	 * during connection does not bind again.
	 */
	void bindService() {
		if (!isBound) {
			bindService(new Intent(StatusActivity.this, CallManager.class),
					connection, Context.BIND_AUTO_CREATE);

			isBound = true;
		}
	}

	void unbindService() {
		if (isBound) {
			unbindService(connection);

			isBound = false;
		}
	}

	public void SaveSettingsButtonClick(View view) {
		// Returns an empty RESULT_OK intent and then switches the main activity to tab 2.
		Intent resultData = new Intent();
		// Push the preferences back to the main activity
		setResult(Activity.RESULT_OK, resultData);
		MainActivity.SwitchTab(2);
	}

	/**
	 * Besides returning the text, it resets the status view's colour to black, so
	 * textViewUserStatus must already be set. The default branch means any unlisted code, and 254,
	 * read as not connected, and the initial Text_Not_Registered value is always overwritten.
	 */
	protected static String SetHumanReadableStatus() {

		String textToShow = Text_Not_Registered;
		textViewUserStatus.setTextColor(colourBlack);

		int connectionStatus = UserInfoGeneric.GetUserStatus();

		switch (connectionStatus) {
		case 200:
			textToShow = Text_Registered;
			break;
		case 1:
			textToShow = Text_Active;
			break;
		case 2:
			textToShow = Text_Expired;
			break;
		case 255:
			textToShow = Text_Not_Registered;
			break;
		case -1:
			textToShow = Text_No_Connection;
			break;
		case -2:
			textToShow = Text_Not_Connected;
			break;
		case -3:
			textToShow = Text_Invalid_Session;
			break;
		case 3:
			textToShow = Text_Wrong_PIN;
			break;
		case 0:
			textToShow = Text_PreActivation;
			break;

		case -6:
			textToShow = Text_Status_Grace;
			break;
		case -7:
			textToShow = Text_Status_Suspended;
			break;
		case -8:
			textToShow = Text_Status_Terminated;
			break;

		case 253:
			textToShow = Text_Invalid_Session;
			break;
		case 254:
			textToShow = Text_Not_Connected;
			break;
		default:
			textToShow = Text_Not_Connected;
		}

		return textToShow;
	}

	/**
	 * Inner, non-static class, so an instance needs an enclosing StatusActivity, as TrySync
	 * provides.
	 */
	public class StatusSyncTask extends SyncTask {

		/**
		 * Animates the rotation
		 */
		protected float ROTATE_FROM = 0.0f;
		/**
		 * Five full turns, 1800 degrees, every 3000 ms around the button's centre; the animation
		 * repeats without end until onPostExecute clears it.
		 */
		protected float ROTATE_TO = 5.0f * 360.0f;
		protected long ANIMATION_DURATION = 3000;

		protected RotateAnimation rotateAnimation = new RotateAnimation(
				ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		public StatusSyncTask(boolean syncIfWifi) {
			super(syncIfWifi);
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The spin starts before the background work begins and stops in onPostExecute whether
			// or not the sync succeeded.
			buttonSync.startAnimation(rotateAnimation);
		}

		@Override
		protected void onPostExecute(Boolean hasSynced) {
			super.onPostExecute(hasSynced);

			buttonSync.clearAnimation();
		}
	}

}
