/*
 * Sends contact numbers to the server, together with the stored extension, terminal and billing
 * ids, to check whether they are registered. The first element of the returned array doubles as a
 * status, which drives both the published progress string and the error dialogs.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.network.ServerHub;

public class CheckIfRegisteredTask extends AbstractAsyncTask<Void, String, long[]>
{
	private static final String Success = "Success", Failed = "Failed", Unknown = "Unknown";
	protected Long [] numbersToCheck;
	
	public CheckIfRegisteredTask (Long ... contactNumbers)
	{
		numbersToCheck = contactNumbers;
	}
	@Override
	protected long[] doInBackground(Void ... params) 
	{
		long[] result = null;
		// Without user info the task returns null without contacting the server or publishing
		// progress.
		if (ServerHub.userInfo == null) 
			return result;
		long UserExt = Preferences.getLong(Preference.UserExt);
		String TerminalId = Preferences.getString(Preference.TerminalID);
		long BillingId = Preferences.getLong(Preference.BillingID);
		result = Session.Server.CheckIfRegistered(UserExt, TerminalId, BillingId, numbersToCheck);
		
		if (result != null)
		{
			// A first element of -1 publishes Unknown, any other value publishes Success, and a
			// null array publishes Failed.
			if (result[0] == -1)
				publishProgress (new String[]{Unknown});
			else
				publishProgress (new String[]{Success});
		}
		else
			publishProgress (new String[]{Failed});
		
		return result;
	}
	@Override
    protected void onPostExecute (long[] result) 
	{
		super.onPostExecute(result);
		if (result != null)
		{
			// A first element of -2 shows the login error, -4 or 23 shows the out-of-credit
			// message, and any other value shows nothing.
			if (result[0] == -2)
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Login);
			}
			else if (result[0] == -4 || result[0] == 23)
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Out_Of_Credit);
			}
		}
	}
}
