/*
 * Sends a location update to the server through GetUserNewsMobileGeneric, using the stored
 * terminal and billing IDs, and returns the server's code, or -1 if the call throws. Back on the
 * UI thread, code 9 starts a new login, and every other code, including -1, is ignored.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.StatusActivity;

public class LocationUpdateTask extends AbstractAsyncTask<Void, String, Integer> {
	
	private static final String logTag = LocationUpdateTask.class.getName();
	
	protected static final int Error = -1;
	
	@Override
	protected Integer doInBackground(Void... params) {
		int result = Error;
		try {
			Session.logMessage(logTag, "Sending location update:");
			
			String terminalId = Preferences.getString(Preference.TerminalID);
			Long billingId = Preferences.getLong(Preference.BillingID);
			
			result = Session.Server.GetUserNewsMobileGeneric(terminalId, billingId, true, false);
		} catch (Exception ex) {
			Session.logMessage(logTag, "SyncTask exception", ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// 200 means success; among the other codes only 9 is acted on.
		if (result != 200)
		{
			switch( result )
			{
				// Server asks for a new login
				case 9:
					StatusActivity.TryLogin();
					break;
			}
		}
	}
}
