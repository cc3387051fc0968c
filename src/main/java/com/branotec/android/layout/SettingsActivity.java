/*
 * A settings screen that shows the stored app preferences, lets the user change them and writes
 * them back. onCreate binds every view and attaches listeners. Each onResume calls LoadSettings to
 * copy preferences into the views, and each onPause calls SaveSettings to parse the text fields
 * back, clamping or falling back to defaults. Toggle switches and the stepper buttons write their
 * preference at once, and nothing is written while a call is in progress. Two inner tasks work in
 * the background: one checks the phone's contacts against the server, the other fetches GPS
 * coordinates into the location fields.
 */
package com.branotec.android.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.FetchCoordinatesTask;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Many views are held in static fields, so static methods such as UpdateGPSCoords can reach them
 * without an instance. After a second activity is created, those fields point at the newest
 * activity's views.
 */
public class SettingsActivity extends Activity {
	protected Button buttonSettings;
    public static String Error_Server_Error;
    public static String Error_Network_Error;

    public static String Error_Wrong_PIN;
    public static String Error_Invalid_Token;
    public static String Error_Token_Expired;
    protected static String Text_Country_Code;
    protected static String Text_Country_Area_Code;

	/**
	 * Bounds for the stepper that changes Preference.MinPacketsToPlay, shown in
	 * textViewSilenceFrames. Both stepper buttons clamp the stored value into 0..2.
	 */
	public static final int MIN_PACKETS_TO_PLAY = 0;
	public static final int MAX_PACKETS_TO_PLAY = 2;
	/**
	 * Bounds for the stepper that changes Preference.MinPackets, shown in textViewMinPackets. Both
	 * stepper buttons clamp the stored value into 1..3.
	 */
	public static final int MIN_MIN_PACKETS = 1;
	public static final int MAX_MIN_PACKETS = 3;

	/**
	 * Request code passed to startActivityForResult for the system location screen.
	 * onActivityResult reacts only to this code.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;
	/**
	 * Defaults used by the reset button. SaveSettings also stores them when the matching field
	 * does not parse as an integer.
	 */
	public static final int DefaultEchoTailLength = 800;
    public static final int DefaultEchoDelayBufferSize = 24;

	protected TextView textViewSilenceFrames;
	protected TextView textViewMinPackets;
	protected Button buttonDecreaseSilenceFrames;
	protected Button buttonIncreaseSilenceFrames;
	protected Button buttonDecreaseMinPackets;
	protected Button buttonIncreaseMinPackets;
	protected Button buttonReset;

	protected static TextView editTextServerIP;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;
	protected static EditText editTextGPSLatitude;
	protected static EditText editTextGPSLongitude;
	protected static EditText editTextWebToken;

	protected static EditText editTextRecordingBuffer;
	protected static EditText editTextPlaybackBuffer;
	protected static EditText editTextCountryCode;
	protected static EditText editTextAreaCode;

	protected static TextView textViewVersion;
	protected static TextView textViewCountryCode;

	protected ToggleButton toggleButtonAutoRegister;
	protected ToggleButton toggleButtonForceUnmuteMic;
	protected ToggleButton toggleButtonRegistrationSound;
    protected ToggleButton toggleButtonEchoCancel;
	protected ToggleButton toggleButtonHideKeyboardOnSendMessage;
    protected ToggleButton toggleButtonUseNewMessagingType;
    protected ToggleButton toggleButtonRegisterForVoicemail;
    protected ToggleButton toggleButtonAutoDownloadVoicemails;
    protected ToggleButton toggleButtonAutoUploadVoicemails;
    protected ToggleButton toggleButtonAutoSync;
    protected ToggleButton toggleButtonEnableTracking;
    protected Button buttonFindUsers;
	protected Button buttonAbout;
	/**
	 * The location prompt is kept here so onPause can dismiss it if it is still showing when the
	 * screen goes away.
	 */
	protected static AlertDialog alert;

	protected LinearLayout linearLayoutDummyFocus;
	protected RelativeLayout relativeLayoutEnableTracking;

	/**
	 * The RealTimeVoicemail value captured by LoadSettings. onPause compares it with the toggle to
	 * decide whether a new login is needed.
	 */
	protected Boolean initialRegisterForVoicemailValue;

	/**
	 * Both are filled in onCreate. version is later shown with a "v" prefix, and FaqPage is the
	 * page the help button opens.
	 */
	protected static String version;
	protected static String FaqPage;
	private static final String logTag = SettingsActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and the activity finishes, so a missing view never
		// leaves a half-built screen open.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.settings);
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            FaqPage = getResources().getString(R.string.faq_page);

            // finish() goes through onPause, so the screen's values are saved on the way out.
            buttonSettings = (Button) this.findViewById(R.id.buttonSettings);
			buttonSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});

            buttonReset = (Button) this.findViewById(R.id.buttonReset);
			buttonReset.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Reset only rewrites the two text fields. The defaults reach the preferences
					// when SaveSettings runs on pause.
					editTextEchoTailLength.setText("" + DefaultEchoTailLength);
                    editTextEchoDelayBufferSize.setText("" + DefaultEchoDelayBufferSize);
				}
			});

			// Localized strings are copied into static fields. SetCountryCodeLayout uses the two
			// country-code texts, and the error texts are public for use outside this class.
			Error_Server_Error = getString(R.string.Error_Server_Error);
			Error_Network_Error = getString(R.string.Error_Network_Error);
			Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
            Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
            Error_Token_Expired = getString(R.string.Error_Token_Expired);
			Text_Country_Code = getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = getString(R.string.Text_Country_Area_Code);

			textViewSilenceFrames = (TextView) this.findViewById(R.id.textViewSilenceFrames);
			textViewMinPackets = (TextView) this.findViewById(R.id.textViewMinPackets);
			buttonDecreaseSilenceFrames = (Button) this.findViewById(R.id.buttonDecreaseSilenceFrames);
			buttonIncreaseSilenceFrames = (Button) this.findViewById(R.id.buttonIncreaseSilenceFrames);
			buttonDecreaseMinPackets = (Button) this.findViewById(R.id.buttonDecreaseMinPackets);
			buttonIncreaseMinPackets = (Button) this.findViewById(R.id.buttonIncreaseMinPackets);
			toggleButtonAutoRegister = (ToggleButton) findViewById(R.id.toggleButtonAutoRegister); 
			toggleButtonRegistrationSound = (ToggleButton) findViewById(R.id.toggleButtonRegistrationSound); 
			toggleButtonRegisterForVoicemail = (ToggleButton) findViewById(R.id.toggleButtonRegisterForVoicemail);
            toggleButtonAutoDownloadVoicemails = (ToggleButton) findViewById(R.id.toggleButtonAutoDownloadVoicemails);
            toggleButtonAutoUploadVoicemails = (ToggleButton) findViewById(R.id.toggleButtonAutoUploadVoicemails);
            toggleButtonAutoSync = (ToggleButton) findViewById(R.id.toggleButtonAutoSync);
            toggleButtonEchoCancel = (ToggleButton) findViewById(R.id.toggleButtonEchoCancel);
            toggleButtonForceUnmuteMic = (ToggleButton) findViewById(R.id.toggleButtonForceUnmuteMic);
			toggleButtonHideKeyboardOnSendMessage = (ToggleButton) findViewById(R.id.toggleButtonHideKeyboardOnSendMessage);
            toggleButtonUseNewMessagingType = (ToggleButton) findViewById(R.id.toggleButtonUseNewMessagingType);
            toggleButtonEnableTracking = (ToggleButton) findViewById(R.id.toggleButtonEnableTracking);
			buttonFindUsers = (Button) this.findViewById(R.id.buttonFindUsers);
			buttonAbout = (Button) this.findViewById(R.id.buttonHelp);
			editTextRecordingBuffer = (EditText) findViewById(R.id.editTextRecordingBuffer);
			editTextPlaybackBuffer = (EditText) findViewById(R.id.editTextPlaybackBuffer);
			textViewCountryCode = (TextView) findViewById(R.id.textViewCountryCode);
			editTextServerIP = (TextView) findViewById(R.id.editTextServerIp);
            editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
            editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
            editTextGPSLatitude = (EditText) findViewById(R.id.editTextGPSLatitude);
            editTextGPSLongitude = (EditText) findViewById(R.id.editTextGPSLongitude);
            editTextCountryCode = (EditText) findViewById(R.id.editTextCountryCode);
			editTextAreaCode = (EditText) findViewById(R.id.editTextAreaCode);
			editTextWebToken = (EditText) findViewById(R.id.editTextWebToken);
			textViewVersion = (TextView)findViewById(R.id.textViewVersion);

            // Runs on a user tap, after the toggle has flipped. Turning tracking on starts the
            // trackers only if tracking is allowed and a location provider is on; otherwise the
            // user is asked to open location settings. The EnableTracking preference is not
            // written here: SaveSettings writes it on pause, and onActivityResult writes it after
            // the settings screen returns.
            toggleButtonEnableTracking.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    boolean trackingEnabled = toggleButtonEnableTracking.isChecked();
                    
                    if (trackingEnabled) { // Tracking enabled
                    	if (IsTrackingEnabled()) { // Tracking allowed
	                    	CallManager.RegisterTrackers(); // Start trackers
                    	} else { // Location services disabled
                    		ShowEnableLocationSettings();
                    	}
                    } else { // Tracking disabled
                    	CallManager.UnregisterTrackers(); // Stop trackers
                    }
                }
            });
            
            // One listener is shared by all toggles and picks the preference by view id, so each
            // flip is stored at once. During a call nothing is written and only the view changes.
            // LoadSettings' setChecked calls also fire it whenever they change the state, which
            // writes back the value just read.
            CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
					if(!Session.IsCallInProgress()){
						int id = toggle.getId();
						if(id == R.id.toggleButtonAutoRegister){
							Preferences.setBoolean(Preference.AutoRegister, isChecked);
						}else if(id == R.id.toggleButtonRegistrationSound){
							Preferences.setBoolean(Preference.RegistrationSound, isChecked);
						}else if(id == R.id.toggleButtonRegisterForVoicemail){
							Preferences.setBoolean(Preference.RealTimeVoicemail, isChecked);
                        }else if(id == R.id.toggleButtonAutoDownloadVoicemails){
                            Preferences.setBoolean(Preference.AutoDownloadVoicemails, isChecked);
                        }else if(id == R.id.toggleButtonAutoUploadVoicemails){
                            Preferences.setBoolean(Preference.AutoUploadVoicemails, isChecked);
                        }else if(id == R.id.toggleButtonAutoSync){
                            Preferences.setBoolean(Preference.SendSyncPacket, isChecked);
                        }else if(id == R.id.toggleButtonEchoCancel){
                            Preferences.setBoolean(Preference.EchoCancel, isChecked);
                        }else if(id == R.id.toggleButtonForceUnmuteMic){
							Preferences.setBoolean(Preference.ForceUnmutedMic, isChecked);
						}else if(id == R.id.toggleButtonHideKeyboardOnSendMessage){
							Preferences.setBoolean(Preference.HideKeyboardOnSendMessage, isChecked);
						}else if(id == R.id.toggleButtonUseNewMessagingType){
                            Preferences.setBoolean(Preference.UseNewMessagingType, isChecked);
                        }else if(id == R.id.toggleButtonEnableTracking){
                        }
					}
				}
        	};
        	
        	// The help button opens the FAQ page from resources inside WebViewActivity.
        	buttonAbout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenBrowser(FaqPage);
                }
            });
        	
        	// A new task is created per click, because an AsyncTask instance can only be run once.
        	buttonFindUsers.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FindUsersTask findUsersTask = new FindUsersTask();
					findUsersTask.Execute();
				}
        	});
            
            // Every edit to the country code refreshes the label and the visibility of the
            // area-code field.
            this.editTextCountryCode.addTextChangedListener(new TextWatcher(){
            	@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					SetCountryCodeLayout();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
            });
            
            // The step starts from the stored preference, not the displayed text. For example, a
            // stored 1 becomes 0, while a stored 0 or any lower value is set to 0. The result is
            // shown and stored at once.
            buttonDecreaseSilenceFrames.setOnClickListener(new OnClickListener() {
            	@Override
				public void onClick(View v) {
					int minPacketsToPlay = Preferences.getInt(Preference.MinPacketsToPlay);
					if (minPacketsToPlay <= MIN_PACKETS_TO_PLAY) {
						minPacketsToPlay = MIN_PACKETS_TO_PLAY;
					} else {
						minPacketsToPlay--;
					}
					textViewSilenceFrames.setText("" + minPacketsToPlay);
					Preferences.setInt(Preference.MinPacketsToPlay, minPacketsToPlay);
				}
			});
            
            // Upward step with the same rules: a stored 1 becomes 2, and a stored 2 or anything
            // above it is set to 2.
            buttonIncreaseSilenceFrames.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int minPacketsToPlay = Preferences.getInt(Preference.MinPacketsToPlay);
					if (minPacketsToPlay >= MAX_PACKETS_TO_PLAY) {
						minPacketsToPlay = MAX_PACKETS_TO_PLAY;
					} else {
						minPacketsToPlay++;
					}
					textViewSilenceFrames.setText("" + minPacketsToPlay);
					Preferences.setInt(Preference.MinPacketsToPlay, minPacketsToPlay);
				}
			});
            
            // Steps MinPackets down but never below 1. For example, a stored 3 becomes 2, and a
            // stored 1 or 0 becomes 1.
            buttonDecreaseMinPackets.setOnClickListener(new OnClickListener() {
            	@Override
				public void onClick(View v) {
					int minPackets = Preferences.getInt(Preference.MinPackets);
					if (minPackets <= MIN_MIN_PACKETS) {
						minPackets = MIN_MIN_PACKETS;
					} else {
						minPackets--;
					}
					textViewMinPackets.setText("" + minPackets);
					Preferences.setInt(Preference.MinPackets, minPackets);
				}
			});
            
            // Steps MinPackets up but never above 3. For example, a stored 2 becomes 3, and a
            // stored 5 becomes 3.
            buttonIncreaseMinPackets.setOnClickListener(new OnClickListener() {
            	@Override
				public void onClick(View v) {
					int minPackets = Preferences.getInt(Preference.MinPackets);
					if (minPackets >= MAX_MIN_PACKETS) {
						minPackets = MAX_MIN_PACKETS;
					} else {
						minPackets++;
					}
					textViewMinPackets.setText("" + minPackets);
					Preferences.setInt(Preference.MinPackets, minPackets);
				}
			});
            
            // The server field is display only. SaveSettings never reads it.
            editTextServerIP.setEnabled(false);
			
			// The tracking toggle gets both this listener and the click listener above. This
			// shared listener has an empty branch for its id, so only the click listener acts on
			// tracking.
			toggleButtonAutoRegister.setOnCheckedChangeListener(checkListener);
			toggleButtonRegistrationSound.setOnCheckedChangeListener(checkListener);
			toggleButtonRegisterForVoicemail.setOnCheckedChangeListener(checkListener);
            toggleButtonAutoDownloadVoicemails.setOnCheckedChangeListener(checkListener);
            toggleButtonAutoUploadVoicemails.setOnCheckedChangeListener(checkListener);
            toggleButtonAutoSync.setOnCheckedChangeListener(checkListener);
            toggleButtonEchoCancel.setOnCheckedChangeListener(checkListener);
			toggleButtonForceUnmuteMic.setOnCheckedChangeListener(checkListener);
			toggleButtonHideKeyboardOnSendMessage.setOnCheckedChangeListener(checkListener);
            toggleButtonUseNewMessagingType.setOnCheckedChangeListener(checkListener);
            toggleButtonEnableTracking.setOnCheckedChangeListener(checkListener);
			
			// onResume gives focus to this layout, so no input field starts focused.
			linearLayoutDummyFocus = (LinearLayout) this.findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			relativeLayoutEnableTracking = (RelativeLayout) this.findViewById(R.id.relativeLayoutEnableTracking);
			
		}catch(Exception ex){
			Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
			finish();
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // After the system location settings screen returns, the tracking toggle, preference and
        // trackers follow whether a provider is now enabled. resultCode is ignored.
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
        	if (!IsTrackingEnabled()) {
        		toggleButtonEnableTracking.setChecked(false);
        		Preferences.setBoolean(Preference.EnableTracking, false);
        	} else {
        		toggleButtonEnableTracking.setChecked(true);
        		Preferences.setBoolean(Preference.EnableTracking, true);
        		CallManager.RegisterTrackers();
        	}
        }
    }
    
    /**
     * Builds a prompt the user cannot dismiss by tapping outside or pressing back, so one of its
     * two buttons must be chosen.
     */
    protected void ShowEnableLocationSettings() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(Session.AppStrings.Text_Enable_Tracking_Message).setCancelable(false)
			.setPositiveButton(Session.AppStrings.Text_Enable, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The settings screen is started for a result with LOCATION_SETTINGS_REQUEST,
					// so onActivityResult can re-check the providers when the user comes back.
					Intent callGPSSettingIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(callGPSSettingIntent, LOCATION_SETTINGS_REQUEST);
				}
			});
		alertDialogBuilder.setNegativeButton(Session.AppStrings.Text_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Declining leaves tracking off. The trackers were never started on this path, so
				// there is nothing to stop.
				toggleButtonEnableTracking.setChecked(false);
			}
		});
		alert = alertDialogBuilder.create();
		alert.show();
    }
    
    /**
     * Returns true only when three things hold: the TrackingAllowed preference is set, a
     * LocationManager is available, and either the network or the GPS provider is enabled. It
     * returns false in every other case.
     */
    protected boolean IsTrackingEnabled() {
    	boolean isTrackingEnabled = false;
    	boolean trackingAllowed = Preferences.getBoolean(Preference.TrackingAllowed);
    	
    	if (trackingAllowed) {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            
            if (manager != null) {    	    
            	boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            	boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	    	
            	if (networkEnabled || gpsEnabled) { // Tracking connectable
            		isTrackingEnabled = true;
            	}
            }
    	}
    	
    	return isTrackingEnabled;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// LoadSettings runs on every resume, so values changed elsewhere, such as the GPS
		// coordinates, show up when the screen returns.
		linearLayoutDummyFocus.requestFocus();
		LoadSettings();
	}
    
	@Override
	protected void onPause() {
		try{
			// Saving comes before the voicemail check below. The check itself reads the toggle,
			// not the saved preferences.
			SaveSettings();
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			
			// If the voicemail toggle now differs from its value at load time, the preference is
			// written and StatusActivity.TryLogin is called. This step is skipped during a call.
			if(!Session.IsCallInProgress()){
				Boolean currentValue = this.toggleButtonRegisterForVoicemail.isChecked();
				if(this.initialRegisterForVoicemailValue != currentValue){
					Preferences.setBoolean(Preference.RealTimeVoicemail, currentValue);	
					StatusActivity.TryLogin();
				}
			}
			super.onPause();
		}catch(Exception ex){
			Session.logMessage(logTag, "", ex);
		}
	}
	
	/**
	 * Opens the URL inside the app's own WebViewActivity, passing it in the "EXTRA_URL" extra, not
	 * in an external browser.
	 */
	public void OpenBrowser(String url) {
		Intent webViewIntent = new Intent(this, WebViewActivity.class);
		webViewIntent.putExtra("EXTRA_URL", url);
		startActivity(webViewIntent);
	}
	
	/**
	 * True when either the user extension or the PIN is 0. For example, extension 1234 with PIN 0
	 * gives true.
	 */
	public static boolean HasNoSettings(){
		boolean noSettings = false;
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPin = Preferences.getLong(Preference.UserPIN);

		if (userExt == 0 || userPin == 0){
			noSettings = true;
		}
		
		return noSettings;
	}
	protected void LoadSettings(){
		try{
			// Captured before the toggles are set, so onPause can tell whether the user changed
			// the voicemail setting during this visit.
			initialRegisterForVoicemailValue = Preferences.getBoolean(Preference.RealTimeVoicemail);
			this.textViewVersion.setText("v" + version);
			
			toggleButtonAutoRegister.setChecked(Preferences.getBoolean(Preference.AutoRegister));  
			toggleButtonRegistrationSound.setChecked(Preferences.getBoolean(Preference.RegistrationSound));
			toggleButtonRegisterForVoicemail.setChecked(Preferences.getBoolean(Preference.RealTimeVoicemail));
            toggleButtonAutoDownloadVoicemails.setChecked(Preferences.getBoolean(Preference.AutoDownloadVoicemails));
            toggleButtonAutoUploadVoicemails.setChecked(Preferences.getBoolean(Preference.AutoUploadVoicemails));
            toggleButtonAutoSync.setChecked(Preferences.getBoolean(Preference.SendSyncPacket));
			toggleButtonHideKeyboardOnSendMessage.setChecked(Preferences.getBoolean(Preference.HideKeyboardOnSendMessage));
            toggleButtonUseNewMessagingType.setChecked(Preferences.getBoolean(Preference.UseNewMessagingType));
            toggleButtonEnableTracking.setChecked(Preferences.getBoolean(Preference.EnableTracking));
			editTextServerIP.setText("xxx.xxx.xxx.xxx");
			editTextGPSLatitude.setText("" + Preferences.getFloat(Preference.GPSLatitude));
			editTextGPSLongitude.setText("" + Preferences.getFloat(Preference.GPSLongitude));
			editTextEchoTailLength.setText("" + Preferences.getInt(Preference.EchoTailLength));
			editTextEchoDelayBufferSize.setText("" + Preferences.getInt(Preference.EchoDelayBufferSize));
			
			// The buffer field shows the larger of the stored size and the device minimum for 8
			// kHz mono 16-bit recording. For example, a device minimum of 1024 and a stored 0 show
			// 1024, while a stored 4096 shows 4096. getMinBufferSize reports errors as negative
			// numbers, in which case the stored value wins.
			int recordingMinBufferSize = AudioRecord.getMinBufferSize(
					8000,
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);

			int userRecordingSize = Preferences.getInt(Preference.RecordingBufferSize);
			
			int recordingBuffersize = Math.max(recordingMinBufferSize, userRecordingSize);
			
			editTextRecordingBuffer.setText("" + recordingBuffersize);
			
			// Playback follows the same rule with the AudioTrack minimum for 8 kHz mono 16-bit
			// output.
			int trackMinBufferSize = AudioTrack.getMinBufferSize(
					8000, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);

			int userPlaybackSize = Preferences.getInt(Preference.PlaybackBufferSize);
			
			int trackBufferSize = Math.max(trackMinBufferSize, userPlaybackSize);
			
			editTextPlaybackBuffer.setText("" + trackBufferSize);
			
			// A stored 0 is shown as an empty field. On save, SaveSettings ignores an empty or
			// zero country code, so the old value is kept.
			int countryCode = Preferences.getInt(Preference.CountryCode);
			if(countryCode != 0){
				editTextCountryCode.setText("" + countryCode);
			}else{
				editTextCountryCode.setText("");
			}
			
			// An area code of 0 is shown as empty. On save, an empty area code field stores 0
			// again.
			int areaCode = Preferences.getInt(Preference.AreaCode);
			if(areaCode != 0){
				editTextAreaCode.setText("" + areaCode);
			}else{
				editTextAreaCode.setText("");
			}
			
			// The whole tracking row is hidden unless tracking is allowed.
			boolean trackingAllowed = Preferences.getBoolean(Preference.TrackingAllowed);
			
			if (trackingAllowed) {
				relativeLayoutEnableTracking.setVisibility(View.VISIBLE);
			} else {
				relativeLayoutEnableTracking.setVisibility(View.GONE);
			}
			
			toggleButtonEchoCancel.setChecked(Preferences.getBoolean(Preference.EchoCancel));
			toggleButtonForceUnmuteMic.setChecked(Preferences.getBoolean(Preference.ForceUnmutedMic));
			textViewSilenceFrames.setText("" + Preferences.getInt(Preference.MinPacketsToPlay));
			textViewMinPackets.setText("" + Preferences.getInt(Preference.MinPackets));

			// Brings the label and the area-code visibility in line with the country code just
			// loaded.
			SetCountryCodeLayout();
		}catch(Exception ex){
			Session.logMessage(logTag, "Exception loading advanced settings", ex);
		}
	}
	
	/**
	 * Does nothing until onCreate has bound the latitude field. After that, it rewrites both
	 * fields from the stored coordinates.
	 */
	public static void UpdateGPSCoords() {
		if (editTextGPSLatitude != null) {
			editTextGPSLatitude.setText("" + Preferences.getFloat(Preference.GPSLatitude));
			editTextGPSLongitude.setText("" + Preferences.getFloat(Preference.GPSLongitude));
		}
	}
	
	/**
	 * A country code of 1 shows the combined country-and-area label and reveals the area-code
	 * field. Any other number shows the plain label and hides that field. Text that is not a
	 * number, such as "4a", is treated like another number and logged. An empty field changes
	 * nothing.
	 */
	public void SetCountryCodeLayout(){
		try{
			if(editTextCountryCode.getText().length() > 0){
				if(Integer.parseInt(editTextCountryCode.getText().toString()) == 1){
					textViewCountryCode.setText(Text_Country_Area_Code);
					editTextAreaCode.setVisibility(View.VISIBLE);
				}else{
					textViewCountryCode.setText(Text_Country_Code);
					editTextAreaCode.setVisibility(View.GONE);
				}
			}
		}catch(Exception ex){
			textViewCountryCode.setText(Text_Country_Code);
			editTextAreaCode.setVisibility(View.GONE);
			Session.logMessage(logTag, "Country Code was not a number.", ex);
		}
	}
	
	
	/**
	 * Takes a View so it can serve as a click handler. The view itself is ignored.
	 */
	public void GetGPS(View view) {
		GetGPS();
	}
	
	
	
	/**
	 * The fetch runs in the task below, whose onPostExecute fills the coordinate fields.
	 */
	private void GetGPS() {
		SettingsFetchCoordinatesTask fetchCoordinates = new SettingsFetchCoordinatesTask(this);
		fetchCoordinates.Execute();
	}

	private void SaveSettings(){
        // Nothing is saved during a call, so edits made then are lost when the screen pauses.
        if(!Session.IsCallInProgress()){
            try {
                // The text is first reduced to two decimals by Convert.SetFloatPrecision. Input
                // that does not parse stores 0 rather than keeping the old coordinate.
                String locationLat = Convert.SetFloatPrecision(editTextGPSLatitude.getText().toString(), 2);
                float locationLatFloat = Float.parseFloat(locationLat);
                Preferences.setFloat(Preference.GPSLatitude, locationLatFloat);
            } catch (NumberFormatException e) {
                Preferences.setFloat(Preference.GPSLatitude, 0);
            }

            try {
                String locationLong = Convert.SetFloatPrecision(editTextGPSLongitude.getText().toString(), 2);
                float locationLongFloat = Float.parseFloat(locationLong);
                Preferences.setFloat(Preference.GPSLongitude, locationLongFloat);
            } catch (NumberFormatException e) {
                Preferences.setFloat(Preference.GPSLongitude, 0);
            }

            // A positive value is stored as is. Zero or a negative value keeps the old preference.
            // Text that is not a number stores 800. For example, "0" keeps the old value and "abc"
            // stores 800.
            try{
                String echoTailLengthString = editTextEchoTailLength.getText().toString();
                int echoTailLength = Integer.parseInt(echoTailLengthString);
                if (echoTailLength > 0) {
                    Preferences.setInt(Preference.EchoTailLength, echoTailLength);
                }
            }catch(NumberFormatException e){
                Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
            }

            // Same rules as the tail length, with 24 as the fallback for text that is not a
            // number.
            try{
                int echoDelayBufferSize = Integer.parseInt(editTextEchoDelayBufferSize.getText().toString());
                if (echoDelayBufferSize > 0) {
                    Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
                }
            }catch(NumberFormatException e){
                Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
            }

            // A zero or unparsable country code is ignored, so clearing the field never erases the
            // stored code.
            try{
                int countryCode = Integer.parseInt(editTextCountryCode.getText().toString());
                if(countryCode != 0){
                    Preferences.setInt(Preference.CountryCode, countryCode);
                }
            }catch(NumberFormatException e){}

            // Unlike the country code, an area code that does not parse, including an empty field,
            // stores 0.
            try{
                int areaCode = Integer.parseInt(editTextAreaCode.getText().toString());
                Preferences.setInt(Preference.AreaCode, areaCode);
            }catch(NumberFormatException e){
                Preferences.setInt(Preference.AreaCode, 0);
            }

            // The saved size is never below the device minimum. For example, an entry of 100 with
            // a minimum of 1024 saves 1024. Text that is not a number saves the minimum itself.
            try{
                int recordingMinBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int userRecordingSize = Integer.parseInt(editTextRecordingBuffer.getText().toString());
                int recordingBuffersize = Math.max(recordingMinBufferSize, userRecordingSize);
                Preferences.setInt(Preference.RecordingBufferSize, recordingBuffersize);
            }catch(NumberFormatException e){
                int recordingMinBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Preferences.setInt(Preference.RecordingBufferSize, recordingMinBufferSize);
            }

            // Playback size follows the same rule against the AudioTrack minimum.
            try{
                int trackMinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int playbackBufferSize = Integer.parseInt(editTextPlaybackBuffer.getText().toString());
                int trackBufferSize = Math.max(trackMinBufferSize, playbackBufferSize);
                Preferences.setInt(Preference.PlaybackBufferSize, trackBufferSize);
            }catch(NumberFormatException e){
                int trackMinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Preferences.setInt(Preference.PlaybackBufferSize, trackMinBufferSize);
            }
            
            // Tracking is stored from the toggle, even when the click listener showed the location
            // prompt and the user has not answered yet.
            boolean enableTracking = toggleButtonEnableTracking.isChecked();
            Preferences.setBoolean(Preference.EnableTracking, enableTracking);
        }
	}

	/**
	 * Saves and reports RESULT_OK with an empty intent, but leaves the screen open.
	 */
	public void SaveSettingsButtonClick(View view) {
		SaveSettings();
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
	}
	
	/**
	 * Refreshes the coordinate fields, but only when ServerHub.userInfo is set. The message is
	 * handled by calling handleMessage directly, not by posting it.
	 */
	public static void UpdateScreenFromThread() {
		Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
        		if (ServerHub.userInfo != null) {
        			UpdateGPSCoords();
        		}
            }
        };
        handler.handleMessage(new Message());
	}
	
	/**
	 * Walks the phone's visible contacts in the background and asks the server about each
	 * contact's phone numbers. The counters are used only in log messages.
	 */
	public class FindUsersTask extends AsyncTask<Void, Void, Void> {
		int totalContacts = 0;
		int contactsChecked = 0;
		int newUsersFound = 0;
		
	    @SuppressLint("NewApi")
		public void Execute(Void...params){
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	} else {
	    		super.execute(params);
	    	}
	    }
	    
		/**
		 * The contact walk runs off the main thread because it makes a query per contact and calls
		 * the server.
		 */
		protected Void doInBackground(Void... values) {
	        CheckContacts();
			return null;
		}
		
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * First queries all visible contacts, then queries the phone rows of each contact in turn.
		 * A null phone cursor ends the whole walk early, not just the current contact.
		 */
		protected void CheckContacts() {
			Cursor pCur = null;

	        try{
	        	int contact_ID = 0;
	        
		        String columnName;
		        String[] projection;
		        // On API level 7 the name column is only used in the filter, and the projection
		        // holds only _ID. Otherwise the sort key column is also projected. In both cases
		        // column 0 is the contact id.
		        if (Build.VERSION.SDK_INT == 7) {
		        	columnName = ContactsContract.Contacts.DISPLAY_NAME;
		        	projection = new String[] {ContactsContract.Contacts._ID};
		        } else {
		        	columnName = ContactsContract.Contacts.SORT_KEY_PRIMARY;
		        	projection = new String[] {ContactsContract.Contacts._ID, columnName};
		        }
		        // The filter keeps contacts in a visible group whose lowered name column matches
		        // LIKE '%', which matches any non-null value.
		        String selection = new StringBuilder()
					.append(ContactsContract.Contacts.IN_VISIBLE_GROUP)
					.append("='")
					.append("1")
					.append("'")
					.append(" AND ")
					.append("lower(")
					.append(columnName)
					.append(")")
					.append(" LIKE ")
					.append("lower(")
					.append("'")
					.append("%")
					.append("'")
					.append(")").toString();
				String[] selectionArgs = null;
				String sortOrder = null;
				


			    Cursor subCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection,
			    		selectionArgs, sortOrder);
			    
			    totalContacts = subCursor.getCount();
			    
			    while (subCursor.moveToNext()) {		
			    	Session.logMessage(logTag, "Checking ID: " + contact_ID);
					Session.logMessage(logTag, "Checked " + contactsChecked + " of " + totalContacts);
					
					// Column 0 is _ID in both projections, so this is the contact whose phone rows
					// are read next.
					contact_ID = subCursor.getInt(0);
			    	
					String contact_idStr = String.valueOf(contact_ID);
							
					pCur = getContentResolver().query(
		    	        // Retrieve phone number details from the Phone content URI.
		    	        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		    	 
		    	        // Return all columns.
		    	        null,
		    	 
		    	        // Selection criteria for the query.
		    	        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_idStr,
		    	 
		    	        // Selection criteria doesn't require arguments.
		    	        null,
		    	 
		    	        // Sort order.
		    	        null
		    	);
					
			    	if(pCur == null){
			    		subCursor.close();
			    		return;
			    	}
			    	
			    	// The terminal id and billing id are sent with every server check.
			    	String token = Preferences.getString(Preference.TerminalID);
			    	long billingID = Preferences.getLong(Preference.BillingID);
			    	long number = 0;
			    	ArrayList<Long> numbers = new ArrayList<Long>();
				    while (pCur.moveToNext()) {

				    	String digitString = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				    	Session.logMessage(logTag, "Checking Number: " + digitString);
				    	
				        // Numbers are cleaned by Session.ReplaceInvalidDigits before parsing. Any
				        // that still do not fit a long are logged and skipped, so a contact may
				        // end up with no numbers and no server call.
				        digitString = Session.ReplaceInvalidDigits(digitString);
				        
				        try {
				        	number = Long.parseLong(digitString);
				        	numbers.add(number);
				        } catch (Exception ex) {
				        	Session.logMessage(logTag, "Unable to convert " + digitString + " to type long.", ex);
				        }
				    }
				    pCur.close();
				    
				    // The server is asked about each contact: several numbers in one request, which
				    // needs at least two, and a single number on its own.
				    if (numbers.size() > 1) {
				    	Session.Server.CheckUserExts(token, billingID, numbers);
				    } else if (numbers.size() == 1) {
				    	Session.Server.CheckUserExt(token, billingID, numbers.get(0));
				    }
				    
				    contactsChecked++;
			    }
			    subCursor.close();
	        }catch(Exception ex){
		    	Session.logMessage(logTag, "Failed to get contact numbers.", ex);
		    }finally{
		    	if(pCur != null && !pCur.isClosed()){
		    		pCur.close();
		    	}
		    }
		}
	}
	
	/**
	 * Fetches coordinates with the base task and then copies them into this screen's latitude and
	 * longitude fields.
	 */
	public class SettingsFetchCoordinatesTask extends FetchCoordinatesTask {
		public SettingsFetchCoordinatesTask(Activity activityIn){
			super(activityIn, true);
		}
		
		@Override
		protected void onPostExecute(final Integer success) {
			// The base class handles its own completion first. The fields are filled afterwards,
			// and SaveSettings stores them on the next pause.
			super.onPostExecute(success);
			
			// Only SUCCESS updates the fields. The coordinates are rounded to at most two
			// decimals, for example 51.5074 becomes "51.51", which matches the precision
			// SaveSettings keeps.
			if (success == SUCCESS) {
				double currentLatitude = this.latitude;
				double currentLongitude = this.longitude;
				
				DecimalFormat formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)); // the point SaveSettings reads
				
				editTextGPSLatitude.setText(formatter.format(currentLatitude));
				editTextGPSLongitude.setText(formatter.format(currentLongitude));
			}
		}
	}
}
