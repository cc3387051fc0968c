/*
 * Shows the call history: rows from the Recent_Calls table are read through an AppDb cursor into a
 * RecentCallsAdapter bound to a ListView, optionally filtered by a substring of the call Type.
 * onResume loads the full list and clears missed-call notifications, and onPause closes the cursor
 * and database again. The list view, adapter, cursor, database and current activity are held in
 * static fields so that static methods such as UpdateScreen can refresh the list from elsewhere;
 * onCreate must run first because it sets instance and listViewRecents. A context menu adds a
 * row's number to contacts or deletes the row, and a confirmation dialog erases the whole history.
 * MakeCall starts CallActivity only when no call is in progress, connectivity is present, credit
 * remains and a country code is stored.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.MissedCallNotification;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.RecentCallsAdapter;

public class RecentActivity extends Activity {

	private static final String logTag = RecentActivity.class.getName();
	/**
	 * Set in onCreate and used as the adapter's context by the static ShowRecentCalls.
	 */
	private static RecentActivity instance;
	protected static ListView listViewRecents;
	/**
	 * Becomes the LIMIT clause of the query, so at most 100 rows are shown.
	 */
	protected static final int maxEntries = 100;
	protected static RecentCallsAdapter recentCallsAdapter;
	protected static AppDb appDb = null;
	protected static Cursor recentCallCursor = null;
	/**
	 * These texts are loaded from resources in onCreate and are unset until it has run.
	 */
	public static String Text_Delete_Recent_Call;
	public static String Text_Cancel;
	public static String Text_FREE;
	public static String Text_Erase_Call_History;
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	public static String MENU_ITEM_DELETE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recents);
		instance = RecentActivity.this;
		Text_Delete_Recent_Call = getResources().getString(R.string.Text_Delete_Recent_Call);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_FREE = getResources().getString(R.string.Text_FREE);
		Text_Erase_Call_History = getResources().getString(
				R.string.Text_Erase_Call_History);
		listViewRecents = (ListView)findViewById(R.id.recentListView);
		MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(R.string.Text_Add_To_Contacts);
		MENU_ITEM_DELETE = getResources().getString(R.string.Text_Delete);
	}

	@Override
	protected void onStop() {
		// Free memory
		if (recentCallsAdapter != null) {
			// ClearCache is static, but it is only called once an adapter has been created.
			RecentCallsAdapter.ClearCache();
		}
		super.onStop();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.recentListView) {
			// Item ids 0 and 1 follow this array's order, but onContextItemSelected picks the
			// action by title rather than by id.
			String[] menuItems = { MENU_ITEM_ADD_TO_CONTACTS, MENU_ITEM_DELETE };
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS) {
			View v = info.targetView;
			// Add to contacts reads the number from the pressed row's textViewPhoneNumber view,
			// not from the database.
			TextView textViewPhoneNumber = (TextView) v.findViewById(R.id.textViewPhoneNumber);
			String phoneNumber = textViewPhoneNumber.getText().toString();
			SaveContact(phoneNumber);
		} else if (item.getTitle() != MENU_ITEM_DELETE) {
			return false;
		} else {
			// info.id is the row id the adapter reports for the pressed row, and it is passed as a
			// string; the list is then reloaded so the deleted row disappears.
			Session.DeleteCallFromDb(""+info.id);
			UpdateScreen();
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Releases the cursor and database while the screen is hidden; onResume reopens both
		// through ShowRecentCalls.
		CloseDb();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ShowRecentCalls("");
		// Opening this screen counts as having seen the missed calls, so both the notification and
		// the missed-call count are reset.
		UserNotification.ClearNotificationsByType(RecentActivity.this, MissedCallNotification.NotifyId);
		UserNotification.ResetMissedCalls();
	}

	public void SaveContact(String phoneNumber) {
		Session.contactsChanged = true;
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
		// Opens the system insert-contact screen with the number prefilled; its result returns
		// under PICK_CONTACT_CODE.
		startActivityForResult(intent, Session.PICK_CONTACT_CODE);
	}

	public static void MakeCall(String phoneNumber) {
		if (!Session.IsCallInProgress()) {
			if (Session.CheckConnectivity(MainActivity.getInstance())) {
				if (ServerHub.userInfo.IsOutOfCallCredit()) {
					MainActivity.ShowMessageWithOk(MainActivity.GetString(R.string.Error_Out_Of_Credit));
				} else {
					// PromptForCountryCode returns true when it asked for a code; the call is then
					// not started here.
					if (!PromptForCountryCode(phoneNumber)) {
						// Start phone call
						Intent callIntent = new Intent(Session.getContext(), CallActivity.class);
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent.putExtra("PhoneNumber", phoneNumber);
						CallActivity.createCall = true;
						Session.getContext().startActivity(callIntent);
					}
				}
			}
		}
	}

	private static boolean PromptForCountryCode(String numberDialled) {
		boolean promptShown = true;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		// Zero means no country code is stored. The dialled number is kept in callDetails, and
		// MainActivity is asked with OperationCreateCall.
		if (countryCode == 0) {
			MainActivity.ShowMessageAskForCountryCode(MainActivity.OperationCreateCall);
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
		} else {
			promptShown = false;
		}
		return promptShown;
	}

	/** ===============  G U I   H E L P E R   M E T H O D S =============== */

	protected static void ShowRecentCalls(String constraint) {
		try {
			// For example, "Missed" becomes "%Missed%" and matches any Type containing Missed,
			// while "" becomes "%%" and matches every non-null Type.
			String[] constraints =  new String[] { "%" + constraint + "%" };
			// Each call opens a fresh AppDb and cursor, and closes the previous pair once the new
			// list is shown; CloseDb in onPause closes the pair assigned to these static fields.
			RecentCallsAdapter previousAdapter = recentCallsAdapter;
			AppDb previousDb = appDb;
			appDb = new AppDb();
			// Newest calls come first because of Date DESC.
			recentCallCursor = appDb.getReadableDatabase().rawQuery("SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM Recent_Calls WHERE Type LIKE ? ORDER BY Date DESC LIMIT " + maxEntries, constraints);
			recentCallsAdapter = new RecentCallsAdapter(instance, recentCallCursor);
			listViewRecents.setAdapter(recentCallsAdapter);
			// The old adapter gives up its cursor only after the new adapter is attached, so the
			// list never holds a closed cursor.
			if (previousAdapter != null) previousAdapter.changeCursor(null);
			if (previousDb != null) previousDb.close();
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error contacting Db", ex);
		}
	}

	public static void UpdateScreen() {
		try {
			// listViewRecents stays null until onCreate has run, so before then this does nothing.
			if (listViewRecents != null) {
				ShowRecentCalls("");
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	public void ShowAllCalls(View view) {
		ShowRecentCalls("");
	}

	public void ShowMissedCalls(View view) {
		ShowRecentCalls("Missed");
	}


	public void ClearLogs(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Text_Erase_Call_History)
		.setPositiveButton(MainActivity.Text_Yes, clearLogClickListener)
		.setNegativeButton(MainActivity.Text_No, clearLogClickListener)
		.show();
	}

	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int response) {
			switch (response) {
			// Only the positive button acts; the negative button falls through the switch and just
			// dismisses the dialog.
			case DialogInterface.BUTTON_POSITIVE:
				// A separate AppDb is opened and closed just for the delete, and the list is then
				// reloaded, now empty.
				SQLiteDatabase db = new AppDb().getWritableDatabase();
				db.delete("Recent_Calls", null, null);
				db.close();
				ShowRecentCalls("");
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Tracking the menu key lets a long press reach onKeyLongPress; returning true
			// consumes the key.
			event.startTracking();
		} else {
			result= super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void CloseDb() {
		if (recentCallCursor != null && recentCallCursor.isClosed() == false) {
			// The cursor field is cleared after closing, but appDb keeps its reference after
			// close.
			recentCallCursor.close();
			recentCallCursor = null;
		}
		if (appDb != null) {
			appDb.close();
		}
	}

	public boolean ShowMessageWithOk(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView textView = new TextView(this);
		textView.setText(message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(textView);
		// The OK listener is empty, so pressing it only dismisses the dialog; the method always
		// returns true.
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
		return true;
	}
}
