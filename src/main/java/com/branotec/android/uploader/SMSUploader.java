/*
 * Sends an SMS. When UseNewMessagingType is set, Execute delegates to DataMessageUploader as an
 * SMS and forwards duration only when it is positive. Otherwise it runs this task on the thread
 * pool from Honeycomb on, or by plain execute before that. doInBackground checks login,
 * connectivity and SMS credit, then calls PutUserSMS without the app-user check that the other
 * senders make.
 */
package com.branotec.android.uploader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;

public class SMSUploader extends AbstractUploader<Void, String, Integer> 
{
	
	protected int duration = 0;

	public SMSUploader(long rowId, String destinationExt, String message, String from) 
	{
		super(rowId, destinationExt, message, MessageType.SMS, from);
	}
	
	/**
	 * parts is stored as the duration sent with the message when the data-message path is used.
	 */
	public SMSUploader(long rowId, String destinationExt, String message, String from, int parts) 
	{
		super(rowId, destinationExt, message, MessageType.SMS, from);
		AddDuration(parts);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void Execute(Void... params) 
	{
		if(Preferences.getBoolean(Preference.UseNewMessagingType))
		{
			DataMessageUploader uploader = new DataMessageUploader(this.rowId, this.destinationExt, this.message, MessageType.SMS, null, this.from);
			if(this.duration > 0)
			{
				uploader.AddDuration(this.duration);
			}
			uploader.Execute(new Void[]{});
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    {
	        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    } 
		else 
		{
	        super.execute(params);
	    }
	}
	
	@Override
	protected Integer doInBackground(Void ... params)
	{
		int reply = -2;
		
		try
		{
			if(!Session.IsLoggedIn() || !Session.IsOnline()) 
			{
				// This -2, and the -2 left after any exception, reaches onPostExecute as the
				// no-connection case.
				return reply;
			}
			
			// Cost is based on the message's byte length in the platform default charset, not on
			// its character count.
			float cost = ServerHub.userInfo.GetSendSMSCost(this.message.getBytes().length);
			if(ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost))
			{
				return -4;
			}
			
			String terminalID = Preferences.getString(Preference.TerminalID);
			long terminalPIN = Preferences.getLong(Preference.BillingID);
			
			String nonFullNumber = Session.RemoveInvalidLongDigits(this.destinationExt);
			long toNumber = Long.parseLong(nonFullNumber);
			
			// Send SMS
			reply = Session.Server.PutUserSMS(terminalID, terminalPIN, toNumber, this.message);
			
		}
		catch (Exception ex) 
		{
			Session.logMessage("SMSUploader", "Error sending message to " + destinationExt, ex);
		}
		finally
		{
			isRunning = false;
		}

		return reply;
	}
	
	protected void AddDuration(int duration)
	{
		this.duration = duration;
	}

}
