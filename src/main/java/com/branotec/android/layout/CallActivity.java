/*
 * Runs the in-call screen. onCreate binds the views and copies localized strings into static
 * fields. When the Session reports no call in progress and the last call ended, onResume reads the
 * intent extras into ServerHub and Session state and then either places an outgoing call or
 * accepts an incoming one through a new IpPhone. Widgets, the sound pool and the IpPhone live in
 * static fields, so static methods such as SetCallTime, UpdateUnitCounter and SetErrorMessage can
 * update the screen from other classes; these need onCreate to have run first. onPause undoes the
 * keep-screen-on flag, the sensor listener and the sound pool that onResume sets up.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.IpPhone;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.MetaCommand;
import com.branotec.android.support.Convert;
import com.branotec.android.support.PhoneModel;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Registers itself as the proximity listener in onResume and unregisters in onPause, so readings
 * arrive only while the screen is in the foreground.
 */
public class CallActivity extends Activity implements SensorEventListener {

	// Extra parameters which can be passed in when initiating the call activity.
	public static final String ExtraPhoneNumber = "PhoneNumber";

	// If true, create a call. Otherwise, expect the ServerHub to already
	// contain the call details which will be used to establish the call.
	public static final String ExtraCreateCall = "CreateCall";

	// Allow transmutation.
	public static final String ExtraAllowTransmutation = "AllowTransmutation";

	// Call initiated via Local Trunk.
	public static final String ExtraLocalCall = "LocalCall";

	private static final String logTag = CallActivity.class.getName();

	/**
	 * Like the other Text_ and Error_ fields, this is null until onCreate fills it from resources.
	 */
	public static String Text_Call_Ended;

	private static String Text_Units;
	private static String Text_Data;

	private static String Text_CHARGES;
	private static String Text_FREE;
	private static String Text_ON_NET;
	private static String Text_OFF_NET;
	private static String Text_LOCAL;
	public static String Text_On_Hold;

	/**
	 * GetErrorMessage chooses among these strings by server reply code.
	 */
	private static String Error_Cancelled;
	private static String Error_Wrong_Request;
	private static String Error_Wrong_Instruction;
	private static String Error_Wrong_Session;
	private static String Error_Wrong_IP;
	private static String Error_No_Route;
	private static String Error_Terminal_Not_Registered;
	private static String Error_Phone_Not_Registered;
	private static String Error_Not_Allowed;
	private static String Error_Not_Trusted;
	private static String Error_Terminal_Offline;
	private static String Error_Account_In_Use;
	private static String Error_Unable_To_Join;
	private static String Error_Cannot_Connect;
	private static String Error_Busy;
	private static String Error_No_Progress;
	private static String Error_No_UDP_Received;
	private static String Error_Out_Of_Credit;
	private static String Error_Unknown_Error;
	private static String Error_Not_Available;

	public static String Error_Audio_Error;

	private static SensorManager sensorManager;
	private static Sensor proximitySensor;

	protected static TextView textViewNumber;
	protected static TextView textViewDurationValue;
	protected static TextView textViewCharges;
	protected static TextView textViewChargeType;
	protected static TextView textViewUnitsLabel;
	protected static TextView textViewUnitsValue;
	protected static Button keypadKeypad;
	protected static Button keypadLow;
	protected static Button keypadMedium;
	protected static Button keypadHigh;

	/**
	 * A new pool is built on each onResume and released on each onPause; busyTone is the sample id
	 * loaded into it.
	 */
	protected static SoundPool sounds;
	protected static int busyTone;

	protected static int soundPriority = 1;
	/**
	 * Stream id returned by the last play call; StopBusyTone stops this stream.
	 */
	protected static int busyToneStream;

	protected static boolean isCallSetup = false;
	protected static boolean isCallHeld = false;
	/**
	 * Passed to IpPhone by MakeCall; reset to true on a resume whose extras lack the flag.
	 */
	protected static boolean allowTransmutation = true;
	/**
	 * Static, so it keeps its last value when a later intent lacks the extra. It decides between
	 * MakeCall and AcceptCall, whether the quality buttons stay enabled, and which units label is
	 * shown.
	 */
	protected static boolean createCall = false;

	/**
	 * Set by ShowKeypad so that onPause does not mark the call ended when the screen closes only
	 * to switch tabs.
	 */
	protected static boolean userClosedScreen = false;

	/**
	 * Most recently created screen; lets the static Close finish it.
	 */
	private static CallActivity instance;

	protected Button keypadSpeaker;
	protected Button keypadMute;
	protected FrameLayout frameLayoutCallScreen;

	/**
	 * The no-argument Handler binds to the Looper of the thread that initialises the class, so
	 * counter text posted from other threads is applied there.
	 */
	protected static final Handler updateCounterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Always a String, built by UpdateDataCounter or UpdateUnitCounter.
			String counterValue = (String) msg.obj;
			textViewUnitsValue.setText(counterValue);
		}
	};

	protected AudioManager audioManager = null;
	/**
	 * Replaced by each MakeCall or AcceptCall, and read by the static charge, quality and DTMF
	 * helpers.
	 */
	private static IpPhone ipPhone = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);

		instance = this;

		textViewNumber = (TextView) findViewById(R.id.numberTextView);
		textViewDurationValue = (TextView) findViewById(R.id.textViewDurationValue);
		textViewCharges = (TextView) findViewById(R.id.textViewCharges);
		textViewChargeType = (TextView) findViewById(R.id.textViewChargeType);
		textViewUnitsLabel = (TextView) findViewById(R.id.textViewUnitsLabel);
		textViewUnitsValue = (TextView) findViewById(R.id.textViewUnits);
		frameLayoutCallScreen = (FrameLayout) findViewById(R.id.frameLayoutCallScreen);

		keypadSpeaker = (Button) findViewById(R.id.buttonSpeaker);
		keypadKeypad = (Button) findViewById(R.id.buttonKeypad);
		keypadMute = (Button) findViewById(R.id.buttonMute);

		keypadLow = (Button) findViewById(R.id.buttonLow);
		keypadMedium = (Button) findViewById(R.id.buttonMedium);
		keypadHigh = (Button) findViewById(R.id.buttonHigh);

		// The strings are held statically so static helpers can use them without a Context.
		Text_Units = getResources().getString(R.string.Text_Units);
		Text_Data = getResources().getString(R.string.Text_DATA);

		Text_CHARGES = getResources().getString(R.string.Text_CHARGES);
		Text_FREE = getResources().getString(R.string.Text_FREE);
		Text_ON_NET = getResources().getString(R.string.Text_ON_NET);
		Text_OFF_NET = getResources().getString(R.string.Text_OFF_NET);
		Text_LOCAL = getResources().getString(R.string.Text_LOCAL);
		Text_On_Hold = getString(R.string.Text_On_Hold);
		Text_Call_Ended = getString(R.string.Text_Call_Ended);

		Error_Busy = getResources().getString(R.string.Error_Busy);
		Error_Wrong_Request = getResources().getString(R.string.Error_Wrong_Request);
		Error_Wrong_Instruction = getResources().getString(R.string.Error_Wrong_Instruction);
		Error_Wrong_Session = getResources().getString(R.string.Error_Wrong_Session);
		Error_Wrong_IP = getResources().getString(R.string.Error_Wrong_IP);
		Error_No_Route = getResources().getString(R.string.Error_No_Route);
		Error_Terminal_Not_Registered = getResources().getString(R.string.Error_Terminal_Not_Registered);
		Error_Phone_Not_Registered = getResources().getString(R.string.Error_Phone_Not_Registered);
		Error_Not_Allowed = getResources().getString(R.string.Error_Not_Allowed);
		Error_Not_Trusted = getResources().getString(R.string.Error_Not_Trusted);
		Error_Terminal_Offline = getResources().getString(R.string.Error_Terminal_Offline);
		Error_Account_In_Use = getResources().getString(R.string.Error_Account_In_Use);
		Error_Unable_To_Join = getResources().getString(R.string.Error_Unable_To_Join);
		Error_Cannot_Connect = getResources().getString(R.string.Error_Cannot_Connect);
		Error_No_Progress = getResources().getString(R.string.Error_No_Progress);
		Error_No_UDP_Received = getResources().getString(R.string.Error_No_UDP_Received);
		Error_Cancelled = getResources().getString(R.string.Error_Cancelled);
		Error_Out_Of_Credit = getResources().getString(R.string.Error_Out_Of_Credit);
		Error_Not_Available = getResources().getString(R.string.Error_Not_Available);
		Error_Unknown_Error = getResources().getString(R.string.Error_Unknown_Error);
		Error_Audio_Error = getResources().getString(R.string.Error_Audio_Error);
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean localCall = false;

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (getIntent().hasExtra(ExtraPhoneNumber)) {
				String phoneNumber = extras.getString(ExtraPhoneNumber);
				// InitialiseDisplay later reads this number back from ServerHub.callDetails.
				ServerHub.callDetails.SetPhoneNumber(phoneNumber);
			}

			if (getIntent().hasExtra(ExtraCreateCall)) {
				Session.logMessage(logTag, "Defunct extra was sent.");
				// Although logged as defunct, the value is still obeyed below.
				createCall = extras.getBoolean(ExtraCreateCall);
			}

			if (getIntent().hasExtra(ExtraAllowTransmutation)) {
				allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
			} else {
				// With no extras at all this branch is skipped and the earlier value is kept.
				allowTransmutation = true;// default to true
			}

			if (getIntent().hasExtra(ExtraLocalCall)) {
				localCall = extras.getBoolean(ExtraLocalCall);
			}
		}

		userClosedScreen = false;

		if (Session.IsCallInProgress()) {
			// When returning to a running call, the charge label is refreshed.
			UpdateChargeRate();
		}

		// A call starts only from the idle state. The flags are flipped before dialling so that
		// another resume does not start a second call.
		if (!Session.IsCallInProgress() && Session.IsCallEnded()) {
			Session.SetCallEnded(false);
			Session.SetCallInProgress(true);

			if (createCall) {
				Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber());
				boolean noConnection = MakeCall(allowTransmutation);
				// Offline: no call is in progress, so a later resume dials again; the rest of the
				// resume is skipped, so the proximity listener, sounds, audio and keep-screen-on
				// flag are not set up for this visit.
				if (noConnection) {
					Session.SetCallInProgress(false);
					Session.SetCallEnded(true);
					return;
				}
			} else {
				// Uses the address, port and quality that ServerHub already holds for the incoming
				// call.
				AcceptCall(localCall);
			}
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (sensorManager != null) {
			// Uses UI-rate delivery; onSensorChanged receives the readings.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_UI);
		}

		// Stops any tone on the previous pool before this field is replaced.
		StopBusyTone();
		// At most five streams, played on the music stream.
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		busyTone = sounds.load(this, R.raw.busy, soundPriority);

		InitialiseAudio();

		UpdateQualityDisplay(ipPhone.GetQuality());

		InitialiseDisplay(ServerHub.callDetails.GetPhoneNumber());

		if (!createCall) {
			keypadLow.setEnabled(false);
			keypadMedium.setEnabled(false);
			keypadHigh.setEnabled(false);
		}

		// Returning to a live call: the IpPhone is resumed and the quality buttons resynced.
		if (!Session.IsCallRejected() && !Session.IsCallEnded() && Session.IsCallInProgress() && ipPhone != null) {
			ipPhone.ResumeCall();
			UpdateQualityDisplay(ipPhone.GetQuality());
		}
	}

	/**
	 * Shows the data label when IpPhone.IsCountingData(createCall) is true, otherwise the units
	 * text upper-cased in the default locale.
	 */
	protected static void SetUnitsLabel() {

		if (IpPhone.IsCountingData(createCall)) {
			textViewUnitsLabel.setText(Text_Data);
		} else {
			textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Does nothing until an IpPhone exists. Prepaid users see LOCAL, FREE or a per-minute rate;
	 * other users see OFF_NET when ipPhone.lineCall is set, else ON_NET.
	 */
	public static void UpdateChargeRate() {
		if (ipPhone != null) {
			SetUnitsLabel();

			if (ServerHub.userInfo.isPrepaid) {
				float chargeRate = ipPhone.GetChargeRate();

				if (IpPhone.IsLocalCall()) {
					textViewChargeType.setText(Text_LOCAL);
				} else {
					if (chargeRate == 0) {
						textViewChargeType.setText(Text_FREE);
					} else {
						String chargeRateText = Convert.RoundUpFloat(chargeRate);
						// A nonzero rate that Convert.RoundUpFloat renders as "0.00" is shown as
						// "0.01/min", so it never reads as zero.
						if (chargeRateText.equalsIgnoreCase("0.00")) {
							chargeRateText = "0.01";
						}
						textViewChargeType.setText(chargeRateText + "/min");
					}
				}
			} else {
				if (ipPhone.lineCall) {
					textViewChargeType.setText(Text_OFF_NET);
				} else {
					textViewChargeType.setText(Text_ON_NET);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		StopBusyTone();

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		// The sample is unloaded before the pool is released; onResume builds a new pool.
		if (sounds != null) {
			sounds.unload(busyTone);
			sounds.release();
		}

		// Finishing by any route other than ShowKeypad marks the call ended, so the next resume
		// may start a new call. A pause without finishing leaves the call flags alone.
		if (isFinishing() && !userClosedScreen) {
			Session.SetCallEnded(true);
		}

	    super.onPause();
	}

	public static void Close() {
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public static void CallConnected()
	{
		isCallSetup = false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Ends the call, then still lets the superclass handle the long press.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			EndCall();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The three hang-up keys end the call and are consumed.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			EndCall();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void InitialiseAudio() {
		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Volume keys then adjust the voice-call stream.
		CallActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		Session.ActivateBluetooth(audioManager);
	}

	/**
	 * Mute and speaker are system audio settings that outlast this screen, so the buttons are set
	 * from the AudioManager's current state.
	 */
	protected void InitialiseDisplay(String PhoneNumber) {
		SetPhoneNumber(PhoneNumber);

		if (audioManager != null) {
			if (audioManager.isMicrophoneMute()) {
				keypadMute.setBackgroundResource(R.drawable.bt_mute_selected);
			} else {
				keypadMute.setBackgroundResource(R.drawable.bt_mute);
			}

			if (audioManager.isSpeakerphoneOn()) {
				keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker_selected);
			} else {
				keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker);
			}
		}

		SetUnitsLabel();
		textViewCharges.setText(Text_CHARGES);
	}

	public static void SetCallTime(String time) {
		textViewDurationValue.setText(time);
	}

	public static void SetPhoneNumber(String PhoneNumber) {
		// Shows whatever Session resolves for the number, for example a contact name.
		textViewNumber.setText(Session.GetNameFromPhoneNumber(PhoneNumber));
	}

	public static void ShowMessage(String message) {
		textViewNumber.setText(message);
	}

	public static void ShowOutOfCreditMessage() {
		SetErrorMessage(Error_Out_Of_Credit);
	}

	/**
	 * The message replaces the number text, disables the keypad button and plays the busy tone
	 * once. A message matching Error_Wrong_Session, ignoring case, also starts session-expiry
	 * handling in MainActivity.
	 */
	public static void SetErrorMessage(String message) {
		textViewNumber.setText(message);

		if (message != Error_Busy && message.equalsIgnoreCase(Error_Wrong_Session)) {
			MainActivity.HandleSessionExpired(MainActivity.getInstance());
		}

		keypadKeypad.setEnabled(false);
		PlayBusyTone(false);
	}

	/**
	 * A loop count of -1 repeats until StopBusyTone; 0 plays once. Both use full left and right
	 * volume, priority 1 and normal rate. Any exception is logged, not thrown.
	 */
	protected static void PlayBusyTone(boolean looping) {
		try {
			if (sounds == null) {
				sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			}

			if (looping) {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, -1, 1);
			} else {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, 0, 1);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "PlayBusyTone Exception", ex);
		}
	}

	public static void StopBusyTone() {
		if (sounds != null) {
			sounds.stop(busyToneStream);
		}
	}

	public static void UpdateDataCounter(int bytes) {
		// Integer division truncates, so 1999 bytes becomes 1 and is shown as "1kB".
		DecimalFormat format = new DecimalFormat("#");
		Message msg = new Message();
		msg.obj = format.format(bytes / 1000) + "kB";
		updateCounterHandler.sendMessage(msg);
	}

	public static void UpdateUnitCounter(double runningBalance) {
		Message msg = new Message();
		// Formats with two decimals in the default locale; 3.5 becomes "3.50".
		msg.obj = String.format("%.2f", (runningBalance));
		updateCounterHandler.sendMessage(msg);
	}

	/**
	 * Returns true only when offline; then no IpPhone is created and onResume rolls the call flags
	 * back. The stored quality is applied to the buttons before dialling.
	 */
	protected boolean MakeCall(boolean allowTransmutation) {
		boolean result = false;

		int quality = Preferences.getInt(Preference.CallQuality);

		SetQuality(quality);
		Session.SetCallRejected(false);

		if (Session.IsOnline()) {
			ipPhone = new IpPhone(CallActivity.this, allowTransmutation);
			ipPhone.Execute();
		} else {
			result = true;
		}

		return result;
	}

	private void AcceptCall(boolean localCall) {
		UpdateQualityDisplay(ServerHub.callDetails.quality);
		// Builds the IpPhone for an incoming call from the UDP address, port and quality in
		// ServerHub.callDetails.
		ipPhone = new IpPhone(CallActivity.this, ServerHub.callDetails.udpIp, ServerHub.callDetails.udpPort, ServerHub.callDetails.quality, localCall);
		ipPhone.Execute();
	}

	/**
	 * View-argument form for a layout click handler.
	 */
	public void EndCall(View view) {
		EndCall();
	}

	/**
	 * Stops the IpPhone, clears in-progress, stops the tone, cancels client calling on the server,
	 * then finishes with RESULT_OK. Finishing reaches onPause with userClosedScreen false, which
	 * marks the call ended.
	 */
	protected void EndCall() {

		if (ipPhone != null) {
			ipPhone.EndCall();
		}

		Session.SetCallInProgress(false);

		StopBusyTone();

		Session.Server.CancelClientCalling();

		Intent data = new Intent();
		CallActivity.this.setResult(Activity.RESULT_OK, data);
		CallActivity.this.finish();
	}

	/**
	 * Toggles the speakerphone and swaps the button image to match.
	 */
	public void LoudspeakerOnOff(View view) {
		if (audioManager != null) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);

				if (keypadSpeaker != null) {
					keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker);
				}

			} else {
				audioManager.setSpeakerphoneOn(true);

				if (keypadSpeaker != null) {
					keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker_selected);
				}
			}
		}
	}

	public void ShowKeypad(View view) {
		// Leaves the call running: onPause will not mark it ended.
		userClosedScreen = true;
		// Tab index of the keypad.
		MainActivity.SwitchTab(2);
		CallActivity.this.finish();
	}

	/**
	 * Toggles the microphone mute, with the button image tracking the new state.
	 */
	public void MuteCall(View view) {
		if (audioManager == null) {
			return;
		}
		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
			keypadMute.setBackgroundResource(R.drawable.bt_mute);
		} else {
			audioManager.setMicrophoneMute(true);
			keypadMute.setBackgroundResource(R.drawable.bt_mute_selected);
		}
	}

	public static void SendDTMF(int key) {
		if (ipPhone != null) {
			ipPhone.SendDTMF(key);
		}
	}

	/**
	 * The three quality buttons map to 0, 1 and 2, and act only while a call is in progress.
	 */
	public void LowQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(0);
		}
	}

	public void MediumQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(1);
		}
	}

	public void HighQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(2);
		}
	}

	/**
	 * The quality command reaches the IpPhone only while it is talking; otherwise only the buttons
	 * change.
	 */
	private static void SetLowQuality() {
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_0);
		}
	}

	private static void SetMediumQuality() {
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_1);
		}
	}

	private static void SetHighQuality() {
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_2);
		}
	}

	/**
	 * Exactly one button is selected for 0 to 2; any other value deselects all three.
	 */
	public static void UpdateQualityDisplay(int quality) {

		keypadLow.setSelected(quality == 0);
		keypadMedium.setSelected(quality == 1);
		keypadHigh.setSelected(quality == 2);
	}

	/**
	 * Values outside 0 to 2 only clear the button selection.
	 */
	public static void SetQuality(int quality) {

		UpdateQualityDisplay(quality);

		if (quality == 0) {
			SetLowQuality();
		} else if (quality == 1) {
			SetMediumQuality();
		} else if (quality == 2) {
			SetHighQuality();
		}
	}

	public void replaceContentView(String id, Intent newIntent) {
		// Requires the parent to be an ActivityGroup, or the cast throws. Starts the target with
		// CLEAR_TOP in the parent's LocalActivityManager and shows its decor view here.
		View view = ((ActivityGroup) getParent()).getLocalActivityManager().startActivity(id, newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		this.setContentView(view);
	}

	public void screenOn(boolean screenOn) {
		if (screenOn) {
			frameLayoutCallScreen.setVisibility(View.VISIBLE);
		} else {
			// Hiding also adds the fullscreen flag, and showing the screen again does not clear
			// it.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			frameLayoutCallScreen.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// With no call in progress the screen is always shown.
		if (!Session.IsCallInProgress()) {
			screenOn(true);
		} else {
			float currValue = event.values[0];
			// The threshold is the maximum range minus the resolution. For example, with range 5
			// and resolution 1 the threshold is 4: a reading of 5 shows the screen and 0 hides it.
			float maxValue = proximitySensor.getMaximumRange();
			float tolerance = proximitySensor.getResolution();

			// The two device-specific branches show the screen at the threshold or above. The
			// default branch shows it only above, so a reading of exactly 4 hides it there.
			if (PhoneModel.IsZTE()) {
				if (currValue < maxValue - tolerance) {
					screenOn(false);
				} else {
					screenOn(true);
				}
			} else if (PhoneModel.IsNexus5()) {
				if (currValue >= maxValue - tolerance) {
					screenOn(true);
				} else {
					screenOn(false);
				}
			} else {
				if (currValue > maxValue - tolerance) {
					screenOn(true);
				} else {
					screenOn(false);
				}
			}
		}
	}

	public static String GetErrorMessage(int errorNumber) {
		// Codes 4 and 5 both mean busy, and 6 and 255 both mean cancelled. Code 22 and any
		// unlisted code give the unknown-error text.
		String result = Error_Unknown_Error;

		// Maps server reply codes to the error text shown to the user.
		switch (errorNumber) {

		case 4:
			result = Error_Busy;
			break;

		case 5:
			result = Error_Busy;
			break;

		case 6:
			result = Error_Cancelled;
			break;

		case 7:
			result = Error_Wrong_Request;
			break;

		case 8:
			result = Error_Wrong_Instruction;
			break;

		case 9:
			result = Error_Wrong_Session;
			break;

		case 10:
			result = Error_Wrong_IP;
			break;

		case 11:
			result = Error_No_Route;
			break;

		case 12:
			result = Error_Terminal_Not_Registered;
			break;

		case 13:
			result = Error_Phone_Not_Registered;
			break;

		case 14:
			result = Error_Not_Allowed;
			break;

		case 15:
			result = Error_Not_Trusted;
			break;

		case 16:
			result = Error_Terminal_Offline;
			break;

		case 17:
			result = Error_Account_In_Use;
			break;

		case 18:
			result = Error_Unable_To_Join;
			break;

		case 19:
			result = Error_Cannot_Connect;
			break;

		case 20:
			result = Error_No_Progress;
			break;

		case 21:
			result = Error_No_UDP_Received;
			break;

		case 23:
			result = Error_Out_Of_Credit;
			break;

		case 24:
			result = Error_Not_Available;
			break;

		case 255:
			result = Error_Cancelled;
			break;
		}
		return result;
	}
}
