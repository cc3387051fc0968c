/*
 * Walks the device's visible contacts in the background, turns each contact's phone numbers into
 * longs, and sends them to the server one contact at a time through Session.Server.CheckUserExts,
 * together with the stored terminal and billing IDs. doInBackground only calls CheckContacts,
 * which does nothing once the activity reference is gone. The counters feed log lines only. Both
 * cursors are closed in finally, so an exception stops the scan without leaving a cursor open.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;

import java.util.ArrayList;

public class FindAppUsersTask extends AbstractWeakReferenceAsyncTask<Void, Void, Void>{
	
	private static final String logTag = FindAppUsersTask.class.getName();
	
	int totalContacts = 0;
	int contactsChecked = 0;
	int newUsersFound = 0;
	
	public FindAppUsersTask(Activity activity) {
		super(activity);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		CheckContacts();
		return null;
	}
	
	protected void onProgressUpdate(Void... values){
        super.onProgressUpdate(values);	
    }
	
	protected void CheckContacts(){
		if(super.ActivityNotNull())
		{
			Cursor phones = null;
			Cursor contacts = null;
			try {
				// On API level 7 only _ID is projected and the display name is used; on other
				// levels the primary sort key is projected as well and filtered on.
				final String columnDisplay = Build.VERSION.SDK_INT == 7 ? ContactsContract.Contacts.DISPLAY_NAME : ContactsContract.Contacts.SORT_KEY_PRIMARY;   
				final String[] projection = Build.VERSION.SDK_INT == 7 ? new String[] { ContactsContract.Contacts._ID } : new String[] { ContactsContract.Contacts._ID, columnDisplay };
				final String subSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=" + "'1'";
				// The LIKE pattern is a bare '%', so this matches every row whose display column
				// is not null; only the visible-group condition narrows the set.
				final String displaySelection = "lower(" + columnDisplay + ") LIKE lower(" + "\'" + "%" + "\'" + ")";
				final String selection = subSelection + " AND " + displaySelection;
				contacts = GetActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null);
				
				// If the query returns null, getCount throws, and the outer catch logs it.
				totalContacts = contacts.getCount();
				while (contacts.moveToNext()) {
					
					int contactID = contacts.getInt(0);
					Session.logMessage(logTag, "Checking ID: " + contactID);
					Session.logMessage(logTag, "Checked " + contactsChecked + " of " + totalContacts);
					
					// You will get phones only from one contact at a time 
					phones = GetActivity().getContentResolver().query(
							Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = " + contactID, null,
							null);
					
					// Stop if the phone query failed
					if(phones == null)
					{
						// Leaving here still runs finally, which closes the contacts cursor.
						return;
					}
		
					String terminalId = Preferences.getString(Preference.TerminalID);
					long billingId = Preferences.getLong(Preference.BillingID);
					
					ArrayList<Long> numbersToCheck = new ArrayList<Long>();
					
					while (phones.moveToNext()) {
						String phoneLine = phones.getString(phones
								.getColumnIndex(Phone.NUMBER));
						
						Session.logMessage(logTag, "Checking Number: " + phoneLine);

						// Replace invalid characters with blank
						String phoneNumber = Session.ReplaceInvalidDigits(phoneLine);
						
						try
						{
							// Numbers that cannot be parsed are logged and skipped, but the
							// contact's other numbers are still kept. Examples are an empty result
							// after stripping, or more digits than a long holds.
							long phoneNum = Long.parseLong(phoneNumber);
							numbersToCheck.add(phoneNum);
						} catch(Exception ex) {
							Session.logMessage(logTag, "Unable to convert " + phoneNumber + " to type long.", ex);
						}
					}
					
					// Each contact's phone cursor is closed here, so only one is open at a time;
					// finally closes the last one if an exception skips this line.
					phones.close();
					
					// Contacts with no parsable number cause no server call but are still counted
					// as checked.
					if(numbersToCheck.size() > 0)
					{
						Session.Server.CheckUserExts(terminalId, billingId, numbersToCheck);
					}
					contactsChecked++;
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "Failed to get contact numbers.", ex);
			} finally {
				if (phones != null && !phones.isClosed()) {
					phones.close();
				}
				if (contacts != null) {
					contacts.close();
				}
			}
		}
	}
}
