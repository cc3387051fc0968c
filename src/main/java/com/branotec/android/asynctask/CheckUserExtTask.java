/*
 * Asks the server whether one extension belongs to an app user and, on a positive answer, adds it
 * to the session's app users on the main thread.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;

public class CheckUserExtTask extends AbstractAsyncTask<Void, String, Integer>
{
	
	protected Long userExt;
	
	/**
	 * onPostExecute compares these by reference, which matches because doInBackground returns
	 * these same constant objects.
	 */
	protected static final Integer Status_User_Exists = 1;
	protected static final Integer Status_Not_A_User = 0;
	protected static final Integer Status_Task_Failed = -1;
	
	public CheckUserExtTask (Long userext)
	{
		userExt = userext;
	}
	@Override
	protected Integer doInBackground(Void ... params) 
	{
		if (userExt == null)
			return Status_Task_Failed;
		String TerminalId = Preferences.getString(Preference.TerminalID);
		long BillingId = Preferences.getLong(Preference.BillingID);
		int reply = Session.Server.CheckUserExt(TerminalId, BillingId, userExt);
		// Server reply 200 maps to user exists and 3 to not a user; any other reply, for example
		// 500, maps to task failed.
		if (reply == 200)
			return Status_User_Exists;
		else if (reply == 3)
			return Status_Not_A_User;
		else
			return Status_Task_Failed;
	}
	@Override
    protected void onPostExecute (Integer status) 
	{
		// A failed or not-a-user status leaves the app-user set unchanged.
		if (status == -4 || status == 23)
		{
			String title = Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed;
			MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Out_Of_Credit, title);
		}
		else if (status == Status_User_Exists)
		{
			Session.AddNumberToAppUsers(userExt + "");
		}
		else if (status == Status_Not_A_User)
		{
		}
	}
}
