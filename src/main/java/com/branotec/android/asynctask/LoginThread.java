/*
 * Retries the server login in the background every 500 ms until LoginOk reports it is done, the
 * sleep is interrupted, or shouldWork is cleared. After a completed login it tells CallManager to
 * register. LoginOk maps the server's result codes to instructions sent through publishProgress.
 * onProgressUpdate then carries those out on the UI thread, updating the status bar or showing the
 * wrong-version and terminated dialogs.
 */
package com.branotec.android.asynctask;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class LoginThread extends AbstractAsyncTask<Void, String, Integer>{

	private static final String logTag = LoginThread.class.getName();
	
	protected static final String InstructionUpdateStatus = "InstructionUpdateStatus";
	protected static final String InstructionWrongVersion = "InstructionWrongVersion";
	protected static final String InstructionShowTerminated = "InstructionShowTerminated";
	
	/**
	 * volatile, so a change made from another thread is seen by the retry loop.
	 */
	protected volatile boolean shouldWork = false;
	
	public LoginThread() {
		this.shouldWork = true;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Session.logMessage(logTag, "Starting LoginThread...");
		
		// Keep retrying the login until it is done
		while(shouldWork)
		{
			// LoginOk returns false only for server code 255 and for no other code, so that reply
			// is the only one that loops.
			if(!this.LoginOk())
			{
				try 
				{
					Thread.sleep(500);
					continue;
				}
				catch(InterruptedException ex) 
				{
					// An interrupt is the task's cancel: stop retrying.
					Session.logMessage(logTag, "Failed to sleep", ex);
					break;
				}
			}
			else
			{
				// Reached for every true from LoginOk, including the I/O and digest failures, so
				// registration is also requested after those.
				CallManager.SetShouldRegister(true);
				break;
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the instruction. For InstructionUpdateStatus, values[1] carries the status
		// text to show.
		String instruction = values[0];
		
		// Update the status bar
		if(instruction.equalsIgnoreCase(InstructionUpdateStatus))
		{
			String status = values[1];
			StatusActivity.UpdateStatus(status);
			StatusActivity.UpdateScreen();
		}
		else if(instruction.equalsIgnoreCase(InstructionWrongVersion))
		{
			MainActivity.ShowWrongVersion();
			StatusActivity.UpdateStatus(MainActivity.Error_Wrong_Version);
			StatusActivity.UpdateScreen();
		}
		else if(instruction.equalsIgnoreCase(InstructionShowTerminated))
		{
			MainActivity.ShowAccountTerminated();
		}
		super.onProgressUpdate(values);
	}

	protected boolean LoginOk() {
		long userext = Preferences.getLong(Preference.UserExt);
		String terminalId = Preferences.getString(Preference.TerminalID);
		long billingId = Preferences.getLong(Preference.BillingID);
		
		int result;

		try
		{
			result = Session.Server.GetUserInfoMobileGeneric(userext, terminalId, billingId);
		} catch (NoSuchAlgorithmException ex) {
			// Returns true, which ends the retry loop instead of retrying.
			Session.logMessage(logTag, "No SHA1 on this phone!", ex);
			// @TODO Warn user that this phone is not supported.
			return true;
		} catch (IOException ex) {
			// An I/O failure also returns true, so the loop stops after a single network error.
			Session.logMessage(logTag, "Error connecting to server. Quit.", ex);
			// @TODO Probably a good idea to warn the user when this happens.
			return true;
		}

		boolean switchTabs = false;

		// 1 and 200 count as a successful login; voicemails are downloaded right away only if the
		// auto-download preference is on.
		if(result == 1 || result == 200)
		{
			switchTabs = true;
			Session.logMessage(logTag, "Logged in with reply " + result);
			
			boolean autoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
			
			if(autoDownload)
			{
				DownloadTask downloader = new DownloadTask();
				downloader.Execute();
			}
		}
		else if(result == -6 || result == -7)
		{
			// -6 and -7 end the login without any UI instruction.
			switchTabs = true;
		}
		else if(result == -8 || result == -9)
		{
			switchTabs = true;
			this.publishProgress(InstructionShowTerminated);
		}
		else if(result == 255)
		{
			// The only result that returns false, so the loop waits 500 ms and tries again.
			Session.logMessage(logTag, "Received shutdown from server during Login(). Reconnecting...");
			switchTabs = false;
		}
		else
		{
			// Every other code turns off auto-register and clears ServerHub.userInfo. 203 shows
			// the wrong-version dialog, 3 shows the wrong-PIN status, and any other code,
			// including 0 and 2, shows the expired text.
			Session.logMessage(logTag, "Invalid response [" + result + "] during Login(). Disabling Auto-Register");
			
			Preferences.setBoolean(Preference.AutoRegister, false);
			
			if(result == 203)
			{
				this.publishProgress(InstructionWrongVersion);
				switchTabs = true;
			}
			else if(result == 3)
			{
				this.publishProgress(InstructionUpdateStatus, MainActivity.Error_Wrong_PIN);
			}
			else if(result == 0)
			{
				this.publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
			}
			else if(result == 2) 
			{
				this.publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
			}
			else
			{
				this.publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
			}
			// @TODO Only clear userInfo when we actually change this value
			ServerHub.userInfo = null;

			switchTabs = true;
		}
		return switchTabs;
	}
}
