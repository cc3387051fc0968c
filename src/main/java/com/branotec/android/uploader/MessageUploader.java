/*
 * Sends a plain text message. When UseNewMessagingType is set, Execute hands the whole send to a
 * new DataMessageUploader and this task never runs. Otherwise it runs this task on the shared
 * thread pool from Honeycomb on, or by plain execute before that. doInBackground returns -2 when
 * logged out or offline, -4 without enough credit, -5 for a non-app destination that CheckUserExt
 * reports as 3, and otherwise the server's reply.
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

public class MessageUploader extends AbstractUploader<Void, String, Integer> 
{
	public MessageUploader(long rowId, String destinationExt, String message, String from)  
	{
		super(rowId, destinationExt, message, MessageType.TEXT, from);
	}

	@SuppressLint("NewApi")
	@Override
	public void Execute(Void... params) 
	{
		if(Preferences.getBoolean(Preference.UseNewMessagingType))
		{
			DataMessageUploader uploader = new DataMessageUploader(this.rowId, this.destinationExt, this.message, MessageType.TEXT, null, this.from);
			// The delegate carries the same rowId, so its own onPostExecute updates that row.
			uploader.Execute(new Void[]{});
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
	        // THREAD_POOL_EXECUTOR lets uploads run in parallel instead of queuing behind other
	        // tasks.
	        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    } 
		else 
		{
	        super.execute(params);
	    }
	}
	
	@Override
	protected Integer doInBackground(Void ... values) 
	{
		int reply = -2;
		
		try
		{
			if(!Session.IsLoggedIn() || !Session.IsOnline()) 
			{
				return reply;
			}
			
			float cost = ServerHub.userInfo.GetSendTextMessageCost(this.message.getBytes().length);
			if(ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost))
			{
				return -4;
			}
			
			String terminalID = Preferences.getString(Preference.TerminalID);
			long terminalPIN = Preferences.getLong(Preference.BillingID);
			
			String nonFullNumber = Session.RemoveInvalidLongDigits(this.destinationExt);
			long toNumber = Long.parseLong(nonFullNumber);

			// If not App user
			if(!Session.IsAppUser(nonFullNumber))
			{
				// Check if the destination user exists
				int destType = Session.Server.CheckUserExt(terminalID, terminalPIN, toNumber);
				if(destType == 3)
				{
					return -5;
				}
			}
			
			reply = Session.Server.PutUserMessage(terminalID, terminalPIN, toNumber, this.message);
		}
		catch (Exception ex) 
		{
			// An exception leaves reply at -2, which onPostExecute reports as no connection.
			Session.logMessage("MessageUploader", "Error sending message to " + destinationExt, ex);
		}
		finally
		{
			isRunning = false;
		}

		return reply;
	}
}
