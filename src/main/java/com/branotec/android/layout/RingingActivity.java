/*
 * Shows an incoming-call screen that turns the display on over the lock screen, rings and vibrates
 * according to the ringer mode, and waits on a background thread for the caller to cancel. The
 * user answers with the accept button or a headset or call key, or rejects with the reject button.
 * Accepting tells the server the call is being taken and opens CallActivity. Rejecting sends busy
 * and saves a missed call, as does a cancel from the caller. The player and vibrator are static,
 * so the cancel path and CleanUp act on the same objects, and Session ringing flags are kept in
 * step throughout.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.protocol.Reply;
import com.branotec.android.support.CallType;
import com.branotec.android.support.RecentCall;

import java.io.IOException;

public class RingingActivity extends Activity {
	
	private String logTag = RingingActivity.class.getName(); 
	protected TextView textViewDisplayNumber;
	protected String phoneNumber;
	protected Button buttonAcceptCall;
	protected Button buttonRejectCall;
	/**
	 * Passed to vibrate with repeat index 0, so the pattern waits 0 ms, vibrates 1000 ms, pauses
	 * 1000 ms, and repeats from the start until cancel is called.
	 */
	public static long[] vibratePattern = { 0, 1000, 1000 };
	public static Vibrator vibrator;
	protected AudioManager audioManager;
	/**
	 * Set only when the ringer mode is normal; CleanUp releases it and resets it to null, so later
	 * CleanUp calls skip it.
	 */
	protected static MediaPlayer ringing = null;
	protected boolean isLocalCall = false;
	protected KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	public void onBackPressed() {
		// Disabled backPress so the ringing dialog will not be dismissed without an answer action.
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Media play/pause, headset hook and call keys answer the call; any other key gets the
	    // default handling.
	    if (keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_CALL)
	    {
	    	AcceptCall();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringing);

		textViewDisplayNumber = (TextView) findViewById(R.id.textViewPhoneNumber);
		buttonAcceptCall = (Button) findViewById(R.id.buttonAccept);
		buttonRejectCall = (Button) findViewById(R.id.buttonReject);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
		{
			phoneNumber = bundle.getString("PhoneNumber");
			Session.credit = bundle.getDouble("Credit");
			// When the extra is absent, isLocalCall keeps its default of false, and that value is
			// forwarded to CallActivity on accept.
			if (this.getIntent().hasExtra("LocalCall")) {
				isLocalCall = bundle.getBoolean("LocalCall");
			}
			textViewDisplayNumber.setText(Session.GetNameFromPhoneNumber(phoneNumber));
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			// These flags let the ringing screen wake the device and appear over the lock screen
			// while it stays on.
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Any busy tone left from an earlier call is stopped before this call starts ringing.
			CallActivity.StopBusyTone();
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(true);
			Session.SetIsRinging(true);
			 
			Session.ActivateBluetooth(audioManager);
			 
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("Keyguard_Lock");
			// The keyguard stays disabled until CleanUp re-enables it.
			keyguardLock.disableKeyguard();
			
			// In silent mode there is neither sound nor vibration, but the cancel watcher below
			// still starts.
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				PlayRingtone();
				vibrator.vibrate(vibratePattern, 0);
		    }
			else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				vibrator.vibrate(vibratePattern, 0);
		    }
			// Each resume starts a new watcher thread.
			WaitForCancel();
		} catch (Exception ex) {
			// Any failure while setting up clears the ringing flag so Session does not report a
			// ring that never started.
			Session.SetIsRinging(false);
			Session.logMessage(logTag, "Resume Ringing Exception", ex);
		}
	}
	
	protected void PlayRingtone() {
		try {
			AssetFileDescriptor aFD = getResources().openRawResourceFd(
					R.raw.ringing);
			ringing = new MediaPlayer();
			ringing.setAudioStreamType(AudioManager.STREAM_RING);
			ringing.setDataSource(aFD.getFileDescriptor(), aFD.getStartOffset(),
					aFD.getLength());
			aFD.close();
			// Looping keeps the tone repeating until CleanUp or CallCancelled stops it.
			ringing.setLooping(true);
			ringing.prepare();
	        ringing.start();
		} catch (IllegalArgumentException ex) {
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		} catch (SecurityException ex) {
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		} catch (IllegalStateException ex) {
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		} catch (IOException ex) {
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		}
	}
	
	protected void WaitForCancel() {
		try
    	{
			Thread thread = new Thread(new Runnable(){
				    @Override
				    public void run()
				    {
				    	// This runs off the UI thread; CallCancelled goes to the UI thread, where
				    	// CleanUp may release the same player.
				    	if (Session.Server.IsCallCancelled())
				    	{
				    		// The missed-call notification is raised from this background thread
				    		// before the screen is closed on the UI thread.
				    		UserNotification.NotifyMissedCall(RingingActivity.this, phoneNumber);
				    		Session.logMessage(logTag, "Call Cancelled by counter party.");
				    		runOnUiThread(new Runnable() {
				    			@Override
				    			public void run() {
				    				CallCancelled();
				    			}
				    		});
				    	}
				    	else
				    	{
				    		Session.logMessage(logTag, "Calling socket has been closed before cancel.");
				    	}
				    	// The ringing flag is cleared on both branches once the cancel check
				    	// returns.
				    	Session.SetIsRinging(false);
				    }
			});
			thread.start();
    	}
    	catch(Exception ex)
    	{
    		Session.logMessage(logTag, "ReceiveCancel", ex);   			
    	}
	}
	
	@Override
	protected void onPause(){
		// CleanUp runs on pause, stop and destroy, so it runs several times per screen; the null
		// checks and resets make repeat calls harmless.
		CleanUp();
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		CleanUp();
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		CleanUp();
		super.onDestroy();	
	}
	
	public void AcceptCallButton(View view) {
		AcceptCall();
	}
	
	public void AcceptCall() {
		// Session flags are set before the server is contacted, so they hold even if the talking
		// reply is not OK.
		Session.SetCallEnded(true);
		Session.SetCallRejected(false);
		Intent goToCall = new Intent(this, CallActivity.class);
    	goToCall.putExtra("PhoneNumber", phoneNumber);
    	goToCall.putExtra("LocalCall", isLocalCall);
       	CallActivity.createCall = false;
       	Session.SetIsRinging(false);
       	CleanUp();
    	// CleanUp has already stopped the ringtone and cleared the ringing flag, so if the server
    	// does not answer OK the call is logged as missed and the screen closes without opening
    	// CallActivity.
    	if (Session.Server.SendTalking() != Reply.OK) {
        	Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
         	finish();
         	return;
    	}
    	// CallActivity starts only after the server replied OK to SendTalking.
    	startActivity(goToCall);
    	finish();
	}

	public void RejectCall(View view) {
		Session.SetCallRejected(true);
		Session.SetIsRinging(false);
		// Busy is sent to the server before the missed entry is saved and the screen closes.
		Session.Server.SendBusy();
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		CleanUp();
    	finish();
	}
	
	public void CallCancelled() {
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		// The player is only stopped here; finish leads to onPause, where CleanUp releases it.
		if (ringing != null) ringing.stop();
		if (vibrator != null) vibrator.cancel();
		finish();
	}
	
	protected void CleanUp() {
		Session.SetIsRinging(false);
		audioManager.setSpeakerphoneOn(false);
		if (ringing != null) {
			// Stop is called only while playing; release and the null reset happen either way.
			if(ringing.isPlaying()) {
				ringing.stop();
			}
			ringing.release();
			ringing = null;
		}
		if (vibrator != null) vibrator.cancel();
		// CleanUp runs on pause, so the keyguard comes back once the ringing screen leaves; the
		// next resume disables it again.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
