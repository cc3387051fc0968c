/*
 * Runs at most one server sync at a time: a static isRunning flag, set under Lock, makes any
 * overlapping run return false at once. The Integer parameter and the server's result code pick
 * one status string to publish. On the UI thread, onProgressUpdate acts on it by switching tabs,
 * starting a new login, starting a download or showing an error. onPostExecute then refreshes the
 * status and message screens only when the background run returned true.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Tab;

public class SyncTask extends AbstractAsyncTask<Integer, String, Boolean>
{
	private static final String logTag = SyncTask.class.getName();
	
	// DoInBackground parameters
	public static final int MANUAL_DOWNLOAD = 1;
	/**
	 * These values are compared with ==, so params[0] must be exactly one of them; a combination
	 * such as 3 matches none.
	 */
	public static final int DO_IN_BACKGROUND = 2;
	public static final int FORCE_SYNC = 4;
	
	// Progress updates for the task
	protected static final String StatusTryLogin = "TryLogin";
	/**
	 * onProgressUpdate compares these by reference, so only these constant instances are
	 * recognised; an equal string built elsewhere falls through to the final else.
	 */
	protected static final String StatusManualDownload = "ManualDownload";
	protected static final String StatusShowMessageOrNotify = "ShowMessageOrNotify";
	protected static final String StatusShowPending = "ShowPending";
	protected static final String StatusDoInBackground = "DoInBackground";
	protected static final String ChangeSyncRed = "ChangeSyncRed";
	protected static final String StatusFailed = "Failed";
	
	// Status codes
	protected static int StatusOK = 1;
	protected static int StatusSetSyncRunning = 2;
	protected static int StatusError = -1;
	
	protected boolean showSync = false;
	
	// Whether a sync is currently running
	protected static boolean isRunning = false; 
	
	/**
	 * Lock covers only the test-and-set of isRunning; the resets later in the run and in
	 * onCancelled happen outside it.
	 */
	private static Object Lock = new Object();
	
	public SyncTask(boolean showSync) {
		super();
		this.showSync = showSync;
	}
	
	@Override
	protected Boolean doInBackground(Integer... params)
	{
		Session.logMessage(logTag, "Entering Sync...");
		synchronized(Lock)
		{
			// A run rejected here returns false, so its onPostExecute skips the screen refresh.
			if(isRunning)
			{
				Session.logMessage(logTag, "SyncTask already running.");
				return false;
			}
			else
			{
				isRunning = true;
			}
		}
		try
		{
            Session.logMessage(logTag, "Staring Sync");
			String terminalId = Preferences.getString(Preference.TerminalID);	
			Long billingId = Preferences.getLong(Preference.BillingID);
			boolean autoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);

			// A forced sync ignores the user's sync setting
			if (params.length > 0 && params[0] != FORCE_SYNC)
			{
				boolean sendSyncPacket = Preferences.getBoolean(Preference.SendSyncPacket);
				// If the user has disabled sync, simply return.
				if(!sendSyncPacket)
				{
					// finally also resets the flag, so this assignment runs twice on this path.
					isRunning = false;
					return false;
				}
			}
			
			int result = Session.Server.GetUserNewsMobileGeneric(terminalId, billingId, false, this.showSync);
			if(result == 200)
			{
				// ChangeSyncRed is published first, then exactly one status. The order of checks
				// is FORCE_SYNC, then a pending message, then manual download, then background;
				// anything else falls back to ShowMessageOrNotify.
				if (showSync)
                    publishProgress(ChangeSyncRed);		
				if (params.length > 0 && params[0] == FORCE_SYNC)
				{
					publishProgress(StatusDoInBackground);
				}
				else if(ServerHub.userInfo != null && ServerHub.userInfo.HasMessage())
				{
					if(autoDownload)
					{
						publishProgress(StatusShowMessageOrNotify);
					}
					else
					{
						publishProgress(StatusShowPending);
					}
				}
				else if(params.length > 0 && params[0] == MANUAL_DOWNLOAD)
				{
                    publishProgress(StatusManualDownload);
				}
                else if(params.length > 0 && params[0] == DO_IN_BACKGROUND) {
                    publishProgress(StatusDoInBackground);
                }
				else 
				{
                    publishProgress(StatusShowMessageOrNotify);
				}

			}
			else if (result == 23)
            {
                // Code 23 is handled like a quiet background result: no dialog and no tab switch.
                publishProgress(StatusDoInBackground);
            }
			else if (result == 9)
            {
                // Code 9 asks the UI thread to start a new login.
                publishProgress(StatusTryLogin);
            }
            else if(params.length > 0 && params[0] == DO_IN_BACKGROUND)
            {
                // For background syncs any other failure code is published as a background result,
                // so only foreground syncs show the failure dialog.
                publishProgress(StatusDoInBackground);
            }
			else
			{
                publishProgress(StatusFailed);
			}
		}
		catch(Exception ex)
		{
			// An exception still reaches the return true below, so the screens are refreshed even
			// after a failed sync.
			Session.logMessage(logTag, "SyncTask exception", ex);
		}
		finally
		{
			isRunning = false;
			Session.logMessage("SyncTask", "Finished Sync.");
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);

		// Reference comparison against the constants, as published by doInBackground.
		if(values[0] == StatusShowPending)
		{
			MainActivity.SwitchTab(Tab.Messages);
			MessageContactsFragmentActivity.ShowConversationsFragment();
			StatusActivity.UpdateScreen();
		}
		else if (values[0] == ChangeSyncRed)
		{
			StatusActivity.ChangeSyncRed();
		}
		else if (values[0] == StatusTryLogin)
        {
            StatusActivity.TryLogin();
        }
		else if(values[0] == StatusManualDownload)
		{
			MessagesFragment.UpdateScreen();
			MainActivity.SwitchTab(Tab.Messages);
		}
		else if(values[0] == StatusShowMessageOrNotify)
		{
			// The preference is read again here, so a change made since the background check is
			// honoured.
			boolean autoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
			if(autoDownload)
			{
				DownloadTask downloader = new DownloadTask();
				downloader.Execute();
			}
		}
        else if(values[0] == StatusFailed) {
            MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Sync_Failed);
        }
		else
		{
			// Other statuses, such as StatusDoInBackground, cause no UI action.
			String status = values[0];
		}
	}

    /**
     * On cancellation this runs instead of onPostExecute, so the running flag has to be cleared
     * here as well.
     */
    protected void onCancelled(Boolean result)
    {
		isRunning = false;
		Session.logMessage("SyncTask", "onCancelled() called.");
        super.onCancelled(result);
    }

	@Override
	protected void onPostExecute(Boolean result)
	{
		Session.logMessage("SyncTask", "onPostExecute() called.");
		
		// The terminated-account dialog is checked on every run, whatever the sync result.
		boolean terminateApp = Preferences.getBoolean(Preference.TerminateApp);

		if(terminateApp)
		{
			MainActivity.ShowAccountTerminated();
		}
		
		if(result)
		{
			try 
			{
				// This sleep runs on the UI thread and blocks it for 200 ms before the screens are
				// refreshed.
				Thread.sleep(200);
				StatusActivity.UpdateScreen();
				MessageConversationsFragment.UpdateDownloadCounter();
				MessageConversationsFragment.UpdateScreen();
				MessagesFragment.UpdateScreen();
			}
			catch(Exception ex)
			{
				Session.logMessage("AsycTask", "Exception", ex);
			}
		}
	}
}
