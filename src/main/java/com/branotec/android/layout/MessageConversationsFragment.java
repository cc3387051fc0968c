/*
 * Shows the user's chat list from the local database. Each row has the contact name, number, time,
 * last message, unread and unsent badges and a photo or icon. ReadConversations queries the Chats,
 * Groups and Messages tables and hands the cursor to ConversationsAdapter. The adapter's bindView
 * fills each row and wires tap-to-open and long-press-to-delete. Views, drawables and strings live
 * in static fields so static entry points such as UpdateScreen can refresh the screen. onCreate
 * and onCreateView must run before those entry points or ReadConversations touch the views.
 * onPause and onStop release the cursor and database.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.DownloadTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.ImageHelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessageConversationsFragment extends ListFragment {
	static final String logTag = MessageConversationsFragment.class.getName(); 

	/**
	 * Static view references are assigned in onCreateView and shared by every instance; the static
	 * methods below read them directly.
	 */
	protected static ListView listViewConversations;
	protected static TextView textViewMessagesNumber;
	protected static RelativeLayout relativeLayoutGetMessage;
	protected static Button buttonDownloadMessages;
	protected static TextView textViewNewMessages;
	protected static TextView textViewNoConversations;
	protected static TextView textViewEmpty;
	/**
	 * Set in onCreate and used as the Context for queries, date formatting, the adapter and
	 * dialogs.
	 */
	protected static Activity activity;
	protected static ConversationsAdapter conversationsAdapter;
	protected static Drawable defaultContact;
	protected static Drawable appIcon;
	protected static Drawable SMSIcon;
	/**
	 * The helper, database and cursor are reopened by each ReadConversations call and closed again
	 * there and in onPause and onStop.
	 */
	protected static AppDb appDb = null;
	protected static SQLiteDatabase db = null;
	protected static Cursor conversationsCursor = null;
	
	/**
	 * Localized texts cached in onCreate so the static adapter and static methods can use them
	 * without a Fragment.
	 */
	protected static String Text_Delete_Conversation;
	protected static String Text_Delete;
	protected static String Text_Cancel; 
	protected static String Error_Download_Failed;

	/**
	 * Row view references. One instance belongs to the adapter and is refilled on every bind, so
	 * it only describes the row currently being bound.
	 */
	public static class ViewHolder	{
		protected TextView textViewContactId;
		protected TextView textViewContactPhoneNumber;
		protected TextView textViewContactDisplayName;
		protected TextView textViewLastMessage;
		protected ImageView imageViewContact;
		protected ImageView imageViewUser;
		protected LinearLayout linearLayoutUnread;
		protected LinearLayout linearLayoutUnsent;
		protected TextView textViewUnreadCount;
		protected TextView textViewUnsentCount;
		protected TextView textViewTimeStamp;
	}

    /**
     * Turns each Chats/Groups result row into a list row. It depends on the column names and
     * positions produced by ReadConversations.
     */
    public static class ConversationsAdapter extends CursorAdapter
    {
    	/**
    	 * Shared across all rows; bindView must fill it before ShowMessageStatus runs, because
    	 * that helper writes through these fields.
    	 */
    	protected ViewHolder viewHolder = new ViewHolder();
    	protected final SimpleDateFormat longFormat;
    	protected final SimpleDateFormat shortFormat;
    	protected LayoutInflater layoutInflater;
    	
    	public ConversationsAdapter(Context context, Cursor cursor) 
    	{
    		// The third argument enables auto-requery, so the adapter requeries when the cursor
    		// reports a change.
    		super(context, cursor, true);
    	    longFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
    	    shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    	    layoutInflater = LayoutInflater.from(context);
    	}

    	/**
    	 * Picks the layout by the cursor position when the row view is created. Position 3 gets
    	 * the alternate layout and position 4 the standard one.
    	 */
    	@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            View view = null;

    		if (cursor.getPosition() % 2 == 1) 
    		{
    			view = layoutInflater.inflate(R.layout.message_conversations_alternate_list_item, parent, false);
    		} 
    		else 
    		{
    			view = layoutInflater.inflate(R.layout.message_conversations_list_item, parent, false);
    		}
    		
    		return view;
        }

    	/**
    	 * Looks up the row views, reads the row's columns by name, then sets the texts, badges and
    	 * image, and attaches the click and long-click handlers.
    	 */
    	@Override
		public void bindView(View view, Context context, Cursor cursor) 
        {
    		viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
    		viewHolder.textViewContactPhoneNumber = (TextView) view.findViewById(R.id.textViewContactPhoneNumber);
    		viewHolder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
    		viewHolder.textViewLastMessage = (TextView) view.findViewById(R.id.textViewLastMessage);
    		viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
    		viewHolder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);
    		viewHolder.linearLayoutUnread = (LinearLayout) view.findViewById(R.id.linearLayoutUnread);
    		viewHolder.linearLayoutUnsent = (LinearLayout) view.findViewById(R.id.linearLayoutUnsent);
    		viewHolder.textViewUnreadCount = (TextView) view.findViewById(R.id.textViewUnreadCount);
    		viewHolder.textViewUnsentCount = (TextView) view.findViewById(R.id.textViewUnsentCount);
    		viewHolder.textViewTimeStamp = (TextView) view.findViewById(R.id.textViewTimeStamp);
    		
    		// Column indexes are looked up by name on every bind; the last message has no name and
    		// is read by position.
    		final int numberColumn = cursor.getColumnIndex("Number");
    		final int idColumn = cursor.getColumnIndex("_id");
    		final int dateColumn = cursor.getColumnIndex("Date");
    		final int newTextMessagesColumn = cursor.getColumnIndex("NewTextMessages");
    		final int newVoicemailsColumn = cursor.getColumnIndex("NewVoicemails");
    		final int unsentMessagesColumn = cursor.getColumnIndex("UnsentMessages");
    		final int isSMSColumn = cursor.getColumnIndex("IsSMS");
    		
    		final String number = cursor.getString(numberColumn);
    		final String id = cursor.getString(idColumn);
    		String date = cursor.getString(dateColumn);
    		int newTextMessages = cursor.getInt(newTextMessagesColumn);
    		int newVoicemails = cursor.getInt(newVoicemailsColumn);
    		int unsentMessages = cursor.getInt(unsentMessagesColumn);
    		int isSMS = cursor.getInt(isSMSColumn);
    		// Column 10 holds the last message of the chat
    		String lastMessage = cursor.getString(10);

    		// The Session name lookup is used only when GetConversationFrom returns null or an
    		// empty string.
    		String contactInfo = Session.GetNameFromPhoneNumber(number);

    		String contactInfoFromSms = Session.GetConversationFrom(number);
    		if (contactInfoFromSms != null && !contactInfoFromSms.equalsIgnoreCase("")) {
    			viewHolder.textViewContactDisplayName.setText(contactInfoFromSms);
    		} else {
    			viewHolder.textViewContactDisplayName.setText(contactInfo);
    		}
    		viewHolder.textViewContactPhoneNumber.setText(number);
    		viewHolder.textViewTimeStamp.setText(FormatDate(date));
    		viewHolder.textViewLastMessage.setText(lastMessage);
    		
    		// Text and voicemail counts are shown as one unread badge; 2 new texts and 1 voicemail
    		// display as 3.
    		int newMessages = newTextMessages + newVoicemails;
    		
    		ShowMessageStatus(newMessages, unsentMessages);
    		
    		// Returns -1 when the phone contacts have no match, and LoadContactPhoto then yields
    		// null, so the default picture is shown.
    		long contactId = GetContactIdFromPhoneNumber(number);
    		
    		// Image priority: SMS chats get the SIM icon, numbers with the prefix below get the
    		// app icon, and the rest use the contact photo or the default picture.
    		if (isSMS == 1) {
    			viewHolder.imageViewContact.setImageDrawable(SMSIcon);
    		} else {
    			if(number.startsWith("009991"))
    				viewHolder.imageViewContact.setImageDrawable(appIcon);
    			else {
    				Bitmap contactPhoto = LoadContactPhoto(contactId);
    			
    				if (contactPhoto == null) { 
    					viewHolder.imageViewContact.setImageDrawable(defaultContact);
    				} else {
    					viewHolder.imageViewContact.setImageBitmap(contactPhoto);
    				}
    			}
    		}
    		
    		// Opening a chat reads the number back from the tapped row's own text view, not from
    		// the bound cursor, and hands it to ShowMessageActivity.
    		view.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View view) 
    			{
    				try	{
    					TextView textManabellaNo = (TextView) view.findViewById(R.id.textViewContactPhoneNumber);
    					String manabellaNo = textManabellaNo.getText().toString();
    					ShowMessageActivity(manabellaNo);				
    				} catch(Exception ex) {
    					Session.logMessage(logTag, "Error Selecting Contact", ex);				
    				}
    			}
    		});
    		
    		// Only the positive button acts. It deletes the chat by the row's _id value and
    		// reloads the list only when Session reports success.
    		final DialogInterface.OnClickListener deleteChatClickListener = new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	        switch (which){
        	        case DialogInterface.BUTTON_POSITIVE:
        	        	if (Session.DeleteChatFromDb(id) == true) {
        	        		ReadConversations();
        	        	}
        	        	break;

        	        case DialogInterface.BUTTON_NEGATIVE:
        	            break;
        	        }
        	    }
        	};

    		// A long press asks for confirmation before deleting; returning true consumes the
    		// event so no click follows it.
    		view.setOnLongClickListener(new View.OnLongClickListener(){
    			@Override
    			public boolean onLongClick(View view) {
    				// The dialog is built on the MainActivity instance rather than on the
    				// adapter's Context.
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
    			    builder.setMessage(Text_Delete_Conversation).setPositiveButton(Text_Delete, deleteChatClickListener)
    			        .setNegativeButton(Text_Cancel, deleteChatClickListener).show();
    				return true;
    			}
    		});
        }

    	/**
    	 * Parses the stored date and renders it for the row: the time of day for today, otherwise
    	 * an abbreviated month and day without the year. On failure the input is returned after
    	 * the separator replacement, and null input comes back as null.
    	 */
    	protected String FormatDate(String stringDate)
    	{
    		Date date;
    		String result = "";
    		
    		TimeZone timezone  = TimeZone.getDefault();

    		shortFormat.setTimeZone(timezone);
    		longFormat.setTimeZone(timezone);

    	    try
    	    {
    	    	// Stored dates use ':' as time separator; the parse pattern expects '-'
    	    	stringDate = stringDate.replace(":","-");
    	    	
    	        // A time part stored as 14:07:09 has become 14-07-09 above, which matches this
    	        // pattern.
    	        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
    	        
    	        date = dateformat.parse(stringDate);
    	        
    	        long when = date.getTime();
    	        
    	        int flags = 0;
    	        
    	        // isToday compares in the default time zone before the display offset below is
    	        // added.
    	        if (!isToday(date))
    	        {
    	            flags |= DateUtils.FORMAT_ABBREV_MONTH;
    	            flags |= DateUtils.FORMAT_NO_YEAR;
    	        }
    	        else
    	        {
    	        	flags |= DateUtils.FORMAT_SHOW_TIME;
    	        }
    	        
    	        TimeZone tz = TimeZone.getDefault();

    	        // The default zone's offset at that instant is added to the parsed milliseconds
    	        // before DateUtils formats them.
    	        result = DateUtils.formatDateTime(activity, when + tz.getOffset(when), flags);
    	    }
    	    catch (Exception ex)
    	    {
    	    	Session.logMessage(logTag, "Bad Date");
    	    	result = stringDate;
    	    }

    	    return result;
    	}
    	  
    	/**
    	 * Same calendar day means equal era, year and day-of-year in the default time zone; the
    	 * same day in a different year does not match.
    	 */
    	protected boolean isToday(Date date)
    	{
    		Calendar calendarDate = Calendar.getInstance();
    		calendarDate.setTime(date);
    	    Calendar now = Calendar.getInstance();
    	    return calendarDate.get(Calendar.ERA) == now.get(Calendar.ERA) && calendarDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
    	    	calendarDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    	}
    	  
    	/**
    	 * Shows each badge only for a positive count and hides it with GONE otherwise, so zero or
    	 * negative counts leave no blank gap.
    	 */
    	protected void ShowMessageStatus(int messages, int unsentMessages) 
    	{
    		if (messages > 0) 
    		{
    			viewHolder.linearLayoutUnread.setVisibility(View.VISIBLE);
    			viewHolder.textViewUnreadCount.setText(messages + "");
    		} 
    		else 
    		{	viewHolder.linearLayoutUnread.setVisibility(View.GONE);	}
    		
    		if (unsentMessages > 0) 
    		{
    			viewHolder.linearLayoutUnsent.setVisibility(View.VISIBLE);
    			viewHolder.textViewUnsentCount.setText(unsentMessages + "");
    		} 
    		else 
    		{
    			viewHolder.linearLayoutUnsent.setVisibility(View.GONE);
    		}
    	}
    	
    	/**
    	 * Returns a rounded-corner contact photo or null. Null comes back for a negative id, a
    	 * contact without a photo, or an exception before decoding. If only the rounding fails,
    	 * the plain decoded bitmap is returned.
    	 */
    	protected Bitmap LoadContactPhoto(long contactId) 
    	{
    	    Bitmap photo = null;
    	    
    	    try 
    	    {
    			// -1 is the no-match value from GetContactIdFromPhoneNumber, so no content query
    			// is made for it.
    			if (contactId >= 0) 
    			{
    				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                	
                	InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(Session.getContext().getContentResolver(), contactUri);
                	
                	if (photoStream != null)
                	{
                		photo = BitmapFactory.decodeStream(photoStream);
                		
                		photo = ImageHelper.GetRoundedCornerBitmap(photo);
                	} 
    			}
    	    }
    	    catch (Exception ex) 
    	    {
    	    	Session.logMessage("ChatsAdapter", "Exception loading profile picture.", ex);
    	    }
    		
    	    return photo;
    	}
    }
    
	/**
	 * Fills the static drawables and strings that the static adapter and static helpers need
	 * before any row is bound or dialog shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
		activity = getActivity();
		
		defaultContact = getResources().getDrawable(R.drawable.nopicture);
		appIcon = getResources().getDrawable(R.drawable.icon_app);
		SMSIcon = getResources().getDrawable(R.drawable.simcard);

		Text_Delete_Conversation = getResources().getString(R.string.Text_Delete_Conversation); 
		Text_Delete = getResources().getString(R.string.Text_Delete);
		Text_Cancel = getResources().getString(R.string.Text_Cancel); 
		Error_Download_Failed = getResources().getString(R.string.Error_Download_Failed);
	}

	/**
	 * Inflates the layout and stores its views in the static fields. Tapping the empty-list text
	 * opens the contacts screen, and the download button starts a message download.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.message_conversations, container, false);
	    
	    buttonDownloadMessages = (Button)view.findViewById(R.id.buttonDownloadMessages);

	    listViewConversations = (ListView) view.findViewById(android.R.id.list);
	    listViewConversations.setTextFilterEnabled(true);
	    textViewMessagesNumber = (TextView)view.findViewById(R.id.textViewMessagesNumber);
	    relativeLayoutGetMessage = (RelativeLayout)view.findViewById(R.id.relativeLayoutGetMessage);
	    listViewConversations.requestFocus();
	    textViewNewMessages = (TextView)view.findViewById(R.id.textViewNewMessages);
	    textViewNoConversations = (TextView)view.findViewById(R.id.textViewNoConversations);

	    textViewNoConversations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowContacts(v);
			}
		});
	    
	    buttonDownloadMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadMessage();
			}
		});

	    return view;
	}
	
	public void ShowContacts(View v) {
		MessageContactsFragmentActivity.ShowMessageContactsFragment(true);
	}

	/**
	 * Only the login check acts: when logged out it shows the login error and switches to tab
	 * index 4.
	 */
	public void ShowContact(String contactId, String name) {
		if (!Session.IsLoggedIn()) {
			ShowMessageWithOk(MainActivity.Error_Login);
			MainActivity.SwitchTab(4);
			return;
		}
	}

	public void ShowContact(String userext) {
	}

	/**
	 * The number is cleaned by Session.ReplaceInvalidDigits before the messages screen opens; any
	 * error is logged and not shown.
	 */
	protected static void ShowMessageActivity(String manabelloNo) {
		try	{
			MessageContactsFragmentActivity.ShowMessagesFragment(Session.ReplaceInvalidDigits(manabelloNo)); }
		catch(Exception ex)
		{
			Session.logMessage(logTag, "ShowMessage error", ex);
		}
	}
	
	protected void ShowNewMessageActivity(String manabelloNo) {
		if (manabelloNo != null) {
			manabelloNo = Session.ReplaceInvalidDigits(manabelloNo);
		}
	}
	
	protected void GetRecentChats() {
		ReadConversations();
	}
	
	/**
	 * On each return to the screen, refreshes the server message counter and the download banner,
	 * then rebuilds the list from the database.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (ServerHub.userInfo != null) {
			textViewNewMessages.setText(ServerHub.userInfo.GetMessageCount() + "");
		}
		ShowDownloadButton();
		GetRecentChats();
	}
	
	/**
	 * The banner with the pending message count is visible only when the server user info exists
	 * and reports messages.
	 */
	protected static void ShowDownloadButton() {
		if (ServerHub.userInfo != null && ServerHub.userInfo.HasMessage() == true) {
			int numberOfMessages = ServerHub.userInfo.GetMessageCount();
			textViewMessagesNumber.setText("" + numberOfMessages);
			relativeLayoutGetMessage.setVisibility(View.VISIBLE);

		} else {
			relativeLayoutGetMessage.setVisibility(View.GONE);
		}	
	}

	/**
	 * Requires a login; otherwise it shows the login error and switches tabs. An exception while
	 * starting the download task is logged and reported in a dialog.
	 */
	public void DownloadMessage()
	{
		if (!Session.IsLoggedIn()) {
			ShowMessageWithOk(MainActivity.Error_Login);
			MainActivity.SwitchTab(4);
			return;
		}

		try	{
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.Execute(new Void[]{});}
		catch(Exception ex) {
			Session.logMessage(logTag, "Download Failed", ex);
			ShowMessageWithOk(Error_Download_Failed);
		}
	}
	
	/**
	 * Static refresh for code outside this Fragment. Order matters: reload the list, update the
	 * banner and counter, then notify the adapter.
	 */
	public static void UpdateScreen() {
		try {
			// A null view field means onCreateView has not run yet, so the whole refresh is
			// skipped.
			if (textViewMessagesNumber != null)
			{
				ReadConversations();
				ShowDownloadButton();
				UpdateDownloadCounter();
				if (conversationsAdapter != null) {
					conversationsAdapter.notifyDataSetChanged();
				}
			}
		} catch(Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}
	
	/**
	 * Updates the counter texts and can hide the banner, but never shows it; showing it is left to
	 * ShowDownloadButton.
	 */
	public static void UpdateDownloadCounter() {
		if (textViewMessagesNumber != null && ServerHub.userInfo != null) {
			textViewNewMessages.setText(ServerHub.userInfo.GetMessageCount() + "");
			if (ServerHub.userInfo.HasMessage()) {
				textViewMessagesNumber.setText("" + ServerHub.userInfo.GetMessageCount());
			} else {
				relativeLayoutGetMessage.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks the number up in the phone's contacts and returns the first match's id, closing the
	 * lookup cursor on every path.
	 */
	protected static long GetContactIdFromPhoneNumber(String phoneNumber)
    {
	    Cursor contactLookup = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), 
	    		new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);

	    // -1 means no contact; LoadContactPhoto treats any negative id as no photo.
	    long contactId = -1;

	    try
	    {
	        if (contactLookup.moveToFirst()) 
	        {
	        	contactId = contactLookup.getLong(contactLookup.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
	        }
	    }
	    finally 
	    {
	        contactLookup.close();
	    }
	    
	    return contactId;
    }

	/**
	 * Rebuilds the list only when the Users table has a row whose Number equals the stored user
	 * extension. Without that row the list is left as it was. Any error is logged, and the
	 * database and helper are closed in every case.
	 */
	protected static void ReadConversations() {
		Cursor cursorUserId = null;
				
		try 
		{
			appDb = new AppDb();
			db = appDb.getWritableDatabase();
			String usersTableName = "Users";
			
			// The extension is read as a long and joined into the SQL as a number.
			String sqlGetUser = "SELECT _id" + 
					" FROM " + usersTableName +
					" WHERE Number=" + Preferences.getLong(Preference.UserExt);	

			cursorUserId = db.rawQuery(sqlGetUser, null);
			
			if (cursorUserId != null) 
			{
				if (cursorUserId.moveToFirst()) 
				{
					cursorUserId.close();
					
					// A correlated subquery takes the newest message text of each chat's group, by
					// Messages.Date descending with LIMIT 1.
					String getLastMessageSql = "SELECT " + AppDb.GetTableColumn("Messages", "Message") + 
												" FROM Messages" +
												" WHERE " + AppDb.GetTableColumn("Messages", "GroupID") +
												"=" + AppDb.GetTableColumn("Chats", "GroupID") +
												" ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";

					// Joins Chats with Groups on GroupID, newest chat first. Counting from 0, the
					// subquery is the eleventh select item, index 10, which is where bindView
					// reads the last message.
					String sqlConversations = "SELECT " + 
							AppDb.GetTableColumn("Chats", "UserID") + ", " +
							AppDb.GetTableColumn("Chats", "GroupID") + ", " +
							AppDb.GetTableColumn("Chats", "Date") + ", " +
							AppDb.GetTableColumn("Chats", "NewTextMessages") + ", " +
							AppDb.GetTableColumn("Chats", "NewVoicemails") + ", " +
							AppDb.GetTableColumn("Chats", "UnsentMessages") + ", " +
							AppDb.GetTableColumn("Chats", "UseSMS") + ", " +
							AppDb.GetTableColumn("Chats", "IsSMS") + ", " +
							AppDb.GetTableColumn("Groups", "_id") + ", " +
							AppDb.GetTableColumn("Groups", "Number") + 
							", (" + getLastMessageSql + ") " + //Last message
							"FROM " +
							"Chats, Groups" +
							" WHERE " + AppDb.GetTableColumn("Chats", "GroupID") + 
							"=" + AppDb.GetTableColumn("Groups", "_id") +
							" ORDER BY " + 
							AppDb.GetTableColumn("Chats", "Date") + " DESC;";

					// The list shown until now is replaced or hidden below, so its cursor is closed.
					if (conversationsCursor != null) conversationsCursor.close();
					conversationsCursor = db.rawQuery(sqlConversations, null);
					// An empty result hides the list and shows the no-conversations text, which
					// opens contacts when tapped.
					if(conversationsCursor != null && conversationsCursor.getCount() > 0)
					{
						listViewConversations.setVisibility(View.VISIBLE);
						textViewNoConversations.setVisibility(View.GONE);
						conversationsAdapter = new ConversationsAdapter(activity, conversationsCursor);
						listViewConversations.setAdapter(conversationsAdapter);
					}
					else
					{
						listViewConversations.setVisibility(View.GONE);
						textViewNoConversations.setVisibility(View.VISIBLE);
					}	
				}
			}
		} catch(Exception ex) {
			Session.logMessage(logTag, "Messages Table error!", ex);
		} finally {
			 // The database is closed even on success, after the new cursor has been handed to the
			 // adapter.
			 if (db != null && db.isOpen()) {
				 db.close();
			 }
			 
			 if (appDb != null) {
				 appDb.close();
			 }
		}
	}
    
    /**
     * Releases the list cursor, database and helper while the screen is not in the foreground;
     * onResume rebuilds them through GetRecentChats.
     */
    @Override
    public void onPause() 
    {
    	if ((conversationsCursor != null) && (!conversationsCursor.isClosed())) {
    		conversationsCursor.close();    		
    	}

    	if ((db != null) && (db.isOpen())) {
    		db.close();
    	}

    	if (appDb != null) {
    		appDb.close();
    	}
    			
    	super.onPause();
    }
    
    /**
     * Clearing the adapter makes UpdateScreen skip its notifyDataSetChanged call until
     * ReadConversations creates a new adapter.
     */
    @Override
    public void onStop() 
    {
    	if (conversationsCursor != null) {
    		conversationsCursor.close();
    	}
    	
    	if (db != null && db.isOpen()) {
    		db.close();
    	}
    	
    	conversationsAdapter = null;
    	
		super.onStop();
    }

	/**
	 * Shows the text centered in a dialog whose OK button only dismisses it. It always returns
	 * true.
	 */
	public boolean ShowMessageWithOk(String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		final TextView messageBox = new TextView(activity);
		messageBox.setText(message);
		messageBox.setGravity(Gravity.CENTER_HORIZONTAL);
		
		builder.setView(messageBox);
		
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
		
		builder.show();
		
		return true;
	}
}
