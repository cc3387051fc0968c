/*
 * Shows the device's contacts in a list that filters as the user types, and sends a tapped contact
 * or a typed address on to other screens. onCreate picks the sort and filter column and the
 * projection, and stores the fragment and its activity in static fields that the handler, the
 * adapter and FilterContacts all read. Each keystroke reschedules a delayed message, and when it
 * fires FilterContacts queries the contacts provider with a LIKE pattern and swaps in a new
 * ContactsAdapter. The adapter binds each row's name and id and starts an asynchronous picture
 * load for it. onCreateView must run before the loader is created, because onCreateLoader writes
 * to the filter field.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.BitmapLoaderHorizonUserTask;
import com.branotec.android.support.ImageHelper;

import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String logTag = ContactsFragment.class.getName();
	
	protected static final int MESSAGE_TEXT_CHANGED = 1001;
	protected static final String sortOrder = "display_name COLLATE LOCALIZED ASC";
	protected static Activity activity = null;
	protected static ContactsFragment instance;
	protected static String sortKey;
	protected static String[] projection;
	protected static ContactsAdapter contactsAdapter;
	protected static Drawable defaultContactImage;

	/**
	 * Last filter text; onCreateLoader reads it to refill the field and build its pattern, and the
	 * Chinese branch there rewrites it in place.
	 */
	protected static String constraint = "";
	protected static EditText editTextFilter;
	protected static ListView listViewContacts;
	protected static Button buttonClear;
	protected static Button buttonCreateConversation;
	
	/**
	 * The message's payload is ignored and the field is read again, so the filter always uses the
	 * text present when the delay runs out.
	 */
	protected static final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			//Send to filter messages.
			constraint = editTextFilter.getText().toString();
			FilterContacts(constraint);
		}
	};
	
	protected static long TypingWait = 100;
	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
	protected static Locale userLocale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
	
	/**
	 * Caches a row's child views as the row's tag, so bindView on a recycled row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		public RelativeLayout relativeLayoutContact;
		public TextView textViewContactDisplayName;
		public TextView textViewContactId;
		public ImageView imageViewContact;
		public ImageView imageViewUser;
	}
	
	public class ContactsAdapter extends CursorAdapter {
		
		private final String logTag = ContactsAdapter.class.getName();
		private static final int FLAG_NONE = 0;
		protected LayoutInflater layoutInflater;
	    
		public ContactsAdapter(Context context, Cursor cursor) {
			super(context, cursor, FLAG_NONE);
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = layoutInflater.inflate(R.layout.contacts_list_item, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.relativeLayoutContact =  (RelativeLayout)view.findViewById(R.id.linearLayoutContact);
			viewHolder.textViewContactDisplayName = (TextView)view.findViewById(R.id.textViewContactDisplayName);
			viewHolder.textViewContactId = (TextView)view.findViewById(R.id.textViewContactId);
			viewHolder.imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);
			viewHolder.imageViewUser = (ImageView)view.findViewById(R.id.imageViewUser);
			view.setTag(viewHolder);
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			
			int displayNameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int contactIdColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			
			final String displayName  		= cursor.getString(displayNameColumnIndex);
			final long contactId				= cursor.getLong(contactIdColumnIndex);
			
			// The picture is reset and the user marker hidden before the load starts, so a
			// recycled row does not keep the previous contact's images while the task runs.
			viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
			viewHolder.imageViewContact.setImageDrawable(defaultContactImage);
			viewHolder.imageViewUser.setVisibility(ImageView.INVISIBLE);
			
			// Only non-negative ids start a load; the task gets both image views and the default
			// drawable.
			if(contactId > -1) {
				BitmapLoaderHorizonUserTask bitmapLoader = new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage);
				bitmapLoader.Execute(new Long[] { contactId });
			}
			
			viewHolder.textViewContactDisplayName.setText(displayName);
			viewHolder.textViewContactId.setText(contactId + "");
			
			viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The listener captures the row's own id and name, so a recycled view gets a
					// listener for its current contact.
					ShowContact(contactId + "", displayName);
				}
			});
			
		}
		
		protected void HideKeyboard() {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ContactsFragment.editTextFilter.getWindowToken(), 0);
		}
		
		private void ShowContact(String contactId, String displayName) {
			// If the connectivity check fails the tap does nothing; any exception, including a
			// failed cast when the host activity is not a ContactsFragmentActivity, is logged and
			// swallowed.
			if(Session.CheckConnectivity(MainActivity.getInstance())) {
				try {
					this.HideKeyboard();
					ContactsFragmentActivity parent = (ContactsFragmentActivity)activity;
					parent.ShowViewContactFragment(contactId, displayName);
				} catch (Exception ex) {
					Session.logMessage(logTag, "Error Selecting Contact", ex);
				}
			}
		}
		
		/**
		 * Returns null when the contact has no picture or reading it throws; otherwise the decoded
		 * bitmap goes through the rounded-corner helper.
		 */
		protected Bitmap LoadContactPhoto(long contactId) {
			Bitmap photo = null;
			
			try {
				//Set photo if it exists.
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
				
				if(input != null) {
					photo = ImageHelper.GetRoundedCornerBitmap(BitmapFactory.decodeStream(input));
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception loading profile picture.", ex);
			}
			
			return photo;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		// Loader id 0 with no arguments; this leads to onCreateLoader, which needs the
		// editTextFilter set in onCreateView.
		loaderManager.initLoader(0, null, this);
	}
	
	/**
	 * The query runs synchronously on the calling thread. Typing "an" gives the argument "%an%",
	 * and lower() on both sides makes the match case-insensitive on the sortKey column, limited to
	 * contacts in visible groups.
	 */
	protected static void FilterContacts(String constraint) {
		String selection = 
				"in_visible_group='1' AND lower(" + ContactsFragment.sortKey + ") LIKE lower(?)";
		Cursor cursor = activity.getContentResolver().query(uri, projection, selection, new String[] { "%" + constraint + "%" }, ContactsFragment.sortOrder);
		ContactsAdapter previousAdapter = contactsAdapter;
		// instance.new is needed because ContactsAdapter is an inner class, so this depends on
		// onCreate having set instance and activity first.
		contactsAdapter = instance.new ContactsAdapter(activity, cursor);
		listViewContacts.setAdapter(contactsAdapter);
		// Closes the cursor of the list shown until now.
		if (previousAdapter != null) previousAdapter.changeCursor(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsView = inflater.inflate(R.layout.contacts, container, false);
        editTextFilter = (EditText)contactsView.findViewById(R.id.filterEditText);
		listViewContacts = (ListView)contactsView.findViewById(R.id.contactsListView);
		buttonClear = (Button) contactsView.findViewById(R.id.buttonClear);
		buttonCreateConversation = (Button) contactsView.findViewById(R.id.buttonCreateConversation);
		
        listViewContacts.setTextFilterEnabled(true);
		listViewContacts.requestFocus();
        
		editTextFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filter only once typing has paused for TypingWait ms.
				android.os.Message msg = Message.obtain(ContactsFragment.messageHandler, MESSAGE_TEXT_CHANGED, s.toString());
				// Pending messages are removed before the new one is queued, so only the last
				// keystroke in a pause survives: typing "a" then "b" 50 ms apart filters once, 100
				// ms after "b".
				ContactsFragment.messageHandler.removeMessages(MESSAGE_TEXT_CHANGED);
				ContactsFragment.messageHandler.sendMessageDelayed(msg, TypingWait);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        buttonClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (editTextFilter != null) {
					editTextFilter.setText("");
				}
			}
		});
        
        buttonCreateConversation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (editTextFilter != null) {
					String emailAddress = editTextFilter.getText().toString();
					
					// An empty field is ignored; otherwise the tab is switched to 3 before the
					// messages fragment is shown with the typed text as the address, and the
					// keyboard is then hidden.
					if (!emailAddress.equalsIgnoreCase("")) {
						MainActivity.SwitchTab(3);
						MessageContactsFragmentActivity.ShowMessagesFragment(emailAddress);
						HideKeyboard();
					}
				}
			}
		});
        
        return contactsView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultContactImage = this.getResources().getDrawable(R.drawable.nopicture);
		instance = this;
		activity = getActivity();
    	
    	// The test is exact equality, so only SDK level 7 uses the display name as sort and filter
    	// column with a two-column projection; every other level filters on SORT_KEY_PRIMARY and
    	// also projects it.
    	if(Build.VERSION.SDK_INT==7) {
    		ContactsFragment.sortKey	= ContactsContract.Contacts.DISPLAY_NAME;
    		ContactsFragment.projection	= new String[] { 
				ContactsContract.Contacts._ID
				, ContactsContract.Contacts.DISPLAY_NAME
			};
    		
    	} else {
    		ContactsFragment.sortKey	= ContactsContract.Contacts.SORT_KEY_PRIMARY;
    		ContactsFragment.projection	= new String[] { 
				ContactsContract.Contacts._ID
				, ContactsContract.Contacts.DISPLAY_NAME
				, ContactsFragment.sortKey
			};
    		Session.logMessage(logTag,"Found Android " + Build.VERSION.RELEASE);
    	}
	}
	
	public void HideKeyboard() {
		  InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
		}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// setText fires the TextWatcher, so the restored text also schedules a delayed
		// FilterContacts.
		editTextFilter.setText(constraint);
		
		if(userLocale.equals(chineseLocale)) {
			// The regex inserts % after every character but the last: "abc" becomes "a%b%c",
			// giving the pattern "%a%b%c%", which matches those characters in order with anything
			// between them. The rewritten value stays in constraint until the handler next
			// overwrites it.
			constraint = constraint.replaceAll(".(?!$)", "$0%");
		}
		
		String selection = 
				"in_visible_group='1' AND lower(" + ContactsFragment.sortKey + ") LIKE lower(?)";
		// Uses the same visible-group and LIKE selection and the same sort order as
		// FilterContacts.
		return new CursorLoader(ContactsFragment.activity
				, uri
				, projection
				, selection
				, new String[] { "%" + constraint + "%" }
				, ContactsFragment.sortOrder);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
