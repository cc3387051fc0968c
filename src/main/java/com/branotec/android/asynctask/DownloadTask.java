/*
 * Downloads pending text, voicemail and then data messages one at a time for as long as the
 * session's user info reports any left. Each message is queued for the main thread, which then
 * either notifies the user or switches to the messages tab. A static flag checked under a lock
 * lets only one instance download at a time; it is cleared in finally and on cancellation. On
 * completion, reply codes map to dialogs and both message screens refresh.
 */
package com.branotec.android.asynctask;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.DbMessageWithReply;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.Tab;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadTask extends AbstractAsyncTask<Void, Integer, Integer>
{
	private static final String logTag = DownloadTask.class.getName();
	/**
	 * Shared by the background loop and onProgressUpdate: each successful download adds one
	 * message and then publishes 200, and each 200 update polls one, so they stay paired in order.
	 */
	private static final ConcurrentLinkedQueue<DbMessage> messages = new ConcurrentLinkedQueue<DbMessage>();
	public static final int UpdateSyncButton = 1001;
	private static Object Lock = new Object ();
	/**
	 * Set true under Lock by the first task to pass the check. Any later task returns null until
	 * the finally block or onCancelled clears it.
	 */
	protected static boolean isRunning = false;
	protected static final int ERROR_NO_SD_CARD = -1;

	@Override
	protected Integer doInBackground (Void ... params)
	{
		// Without user info nothing is downloaded and onPostExecute gets null, so only the screen
		// refresh runs.
		if (ServerHub.userInfo == null) return null;
		synchronized (Lock) 
		{ // Only one download runs at a time.
			if (isRunning)
				return null;
			isRunning = true;
		}
		try
		{
			DbMessageWithReply ret;
			String terminalId = Preferences.getString (Preference.TerminalID);
			long billingId = Preferences.getLong (Preference.BillingID); 
			// A missing SD card returns ERROR_NO_SD_CARD (-1), which onPostExecute turns into the
			// SD card dialog.
			if (!FileSystem.IsSDCardAvailable())
			{
				isRunning = false;
				return ERROR_NO_SD_CARD;
			}
			// Too little credit ends the task with null, so no dialog appears.
			if (!ServerHub.userInfo.HasEnoughCreditForPendingMessageDownloadCost())
				return null;
			// Each call fetches one message. A reply other than 200, or a null message, ends the
			// whole task and returns that reply, skipping the remaining kinds. For example, reply
			// 9 on the first text message skips voicemails and data and leads to the
			// session-expired handling.
			while (ServerHub.userInfo.HasTextMessage())
			{
				ret = Session.Server.GetUserTextMessage (terminalId, billingId);
				if (ret.GetReply() == 200 && ret.GetMessage() != null)
				{
					// Queued so onProgressUpdate on the main thread takes each published message
					// in turn.
					messages.add(ret.GetMessage());
					ServerHub.userInfo.DecreaseTextMessageCount();
					publishProgress(200);
				}
				else
					return ret.GetReply();
			}
			while (ServerHub.userInfo.HasVoicemailMessage())
			{
				ret = Session.Server.GetUserVoicemail (terminalId, billingId);
				if (ret.GetReply() == 200 && ret.GetMessage() != null)
				{
					messages.add(ret.GetMessage());
					ServerHub.userInfo.DecreaseVoicemailCount();
					publishProgress(200);
				}
				else
					return ret.GetReply();
			}
			while (ServerHub.userInfo != null && ServerHub.userInfo.HasDataMessage())
			{
				ret = Session.Server.GetUserDataMessageSizeAndDataMessage (terminalId, billingId);
				if (ret.GetReply() == 200 && ret.GetMessage() != null)
				{
					messages.add(ret.GetMessage());
					ServerHub.userInfo.DecreaseDataMessageCount();
					publishProgress(200);
				}
				else
					return ret.GetReply();
			}
		}
		catch (Exception ex) {Session.logMessage (logTag, "DownloadTask exception", ex);}
		finally {isRunning = false; Session.logMessage(logTag, "Finished DownloadTask");}
		return null;
	}
	@Override
	protected void onProgressUpdate (Integer ... values) 
	{
		// When the app is hidden, the notification is chosen by message type: 0 gives a text
		// notice, 1 a voicemail notice, 10 none, and any other type a data-message notice. When
		// the app is visible, it opens the messages tab and the conversations list instead.
		if (values [0] == 200)
		{
			DbMessage message = messages.poll();
			if (CallManager.IsAppHidden() && MainActivity.getInstance() != null)
			{
				if 		(message.GetType() == 0) 		
					UserNotification.NotifyTextMessage (MainActivity.getInstance(), message.GetNumber(), message.GetMessage());
				else if (message.GetType() == 1) 	
				 	UserNotification.NotifyNewVoicemail(MainActivity.getInstance(), message.GetNumber());
				else if (message.GetType() != 10)
				 	UserNotification.NotifyNewDataMessage (MainActivity.getInstance(), message.GetNumber());
			}
			else if (MainActivity.getInstance() != null)
			{
				MainActivity.SwitchTab (Tab.Messages);
				MessageContactsFragmentActivity.ShowConversationsFragment();
			}
		}
	}
	@Override
	protected void onCancelled (Integer result)
	{
		// Clears the guard so a later task can start; onPostExecute does not run for a cancelled
		// task, so the screens are not refreshed here.
		isRunning = false;
		Session.logMessage (logTag, "onCancelled() called.");
		super.onCancelled(result);
	}
	@Override
    protected void onPostExecute (Integer result) 
	{
		// Reply codes map to dialogs: 14 not allowed, 9 session expired, -4 or 23 out of credit,
		// -1 SD card, and 6 generic error. UpdateSyncButton (1001) also clears waitingForBalance.
		// Other values show nothing.
		if (result != null)
		{
			if (result == UpdateSyncButton)
			{
				Session.waitingForBalance = false;
			}
			
			if (result == 14)
			{
				String title = Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed;
				MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Not_Allowed, title);
			}
			else if (result == 9)
				MainActivity.HandleSessionExpired(MainActivity.getInstance());
			else if (result == -4 || result == 23)
			{
				String title = Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed;
				MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Out_Of_Credit, title);
			}
			else if (result == ERROR_NO_SD_CARD)
			{
				String title = Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed;
				MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_SD_Card, title);
			}
			else if (result == 6)
			{
				String title = Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed;
				MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Error, title);
			}
		}
		// Both refreshes run for every result, including null.
		MessagesFragment.UpdateScreen();
		StatusActivity.UpdateScreen();
	}
}
