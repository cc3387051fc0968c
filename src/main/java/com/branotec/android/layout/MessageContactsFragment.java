/*
 * Lists the device's contacts and filters them as the user types, so a contact can be opened or a
 * conversation started with a typed number. onCreate stores the fragment, its activity and the
 * projection in static fields, and onCreateView stores the views the same way, so the static
 * helpers FilterContacts, HideKeyboard and ShowContact only work after both have run. Each text
 * change is debounced through messageHandler, which runs FilterContacts to query the contacts
 * provider again and swap a new ContactsAdapter into the list. Row taps go through ShowContact to
 * the hosting MessageContactsFragmentActivity.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.BitmapLoaderHorizonUserTask;
import com.branotec.android.asynctask.DownloadTask;

import java.util.Locale;
import java.util.Random;

public class MessageContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String logTag = MessageContactsFragment.class.getName();

    protected static Button buttonBack;
    protected static Button buttonDownloadMessages;
    protected static Button buttonShowContacts;
    protected static Button buttonClear;
    protected static Button buttonCreateConversation;
    protected static EditText editTextFilter;
    protected static ListView listViewContacts;

    protected static String Error_Download_Failed;
    protected static String Error_Login;

    protected static Locale userLocale = Locale.getDefault();
    protected static final Uri uri  = Contacts.CONTENT_URI;

    protected static Drawable defaultContactImage;

    /**
     * Sorts rows by display name in ascending order, using the device's localized collation.
     */
    protected static final String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    protected static CursorAdapter contactsAdapter;
    protected static String[] projection;


    protected static MessageContactsFragment instance;
    protected static Activity activity;

    /**
     * The `what` code for debounced filter messages, so a newer keystroke can cancel the pending
     * one with removeMessages.
     */
    protected static final int MESSAGE_TEXT_CHANGED = 1001;

    protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
    /**
     * Holds the last filter text. The handler writes it and onCreateLoader reads it, so a
     * recreated loader starts from the same filter.
     */
    protected static String constraint = "";
    /**
     * Column the filter matches against. onCreate replaces it, depending on the API level.
     */
    protected static String sortKey = "sort_key";
    /**
     * Delay in milliseconds between the last keystroke and the query.
     */
    protected static long TypingWait = 100;
    // Refilters the contacts once typing has paused for TypingWait ms
    protected static final Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            // Reads the live field text rather than msg.obj, so the query always uses what is on
            // screen when the delay ends.
            constraint = editTextFilter.getText().toString();
            FilterContacts(constraint);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
    }

    protected static void FilterContacts(String constraint)
    {
        // Keeps only contacts in visible groups and lowercases both sides, so the match ignores
        // case. For example, typing "an" becomes "%an%" and matches "Anna". The text goes in as a
        // selection argument, but a typed % or _ still acts as a LIKE wildcard.
        String selection = Contacts.IN_VISIBLE_GROUP + "='1' AND lower(" + sortKey + ") LIKE lower(?)";

        Cursor updatedCursor = activity.getContentResolver().query(uri, projection, selection, new String[] {"%" + constraint + "%" } , sortOrder);

        CursorAdapter previousAdapter = contactsAdapter;
        // Uses `instance.new` because ContactsAdapter is an inner class and this method is static.
        // Each call builds a fresh adapter around the new cursor.
        contactsAdapter = instance.new ContactsAdapter(activity, updatedCursor);

        listViewContacts.setAdapter(contactsAdapter);
        // Closes the cursor of the list shown until now.
        if (previousAdapter != null) previousAdapter.changeCursor(null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.message_contacts, container, false);

        buttonBack = (Button)result.findViewById(R.id.buttonBack);
        buttonDownloadMessages = (Button)result.findViewById(R.id.buttonDownloadMessages);
        buttonShowContacts = (Button)result.findViewById(R.id.buttonShowContacts);
        buttonClear = (Button)result.findViewById(R.id.buttonClear);
        buttonCreateConversation = (Button)result.findViewById(R.id.buttonCreateConversation);


        editTextFilter = (EditText)result.findViewById(R.id.filterEditText);

        listViewContacts =(ListView)result.findViewById(R.id.contactsListView);

        listViewContacts.setTextFilterEnabled(true);
        listViewContacts.requestFocus();

        editTextFilter.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Debounces typing. Any pending filter message is dropped and a new one is queued
                // TypingWait ms later, so typing "abc" quickly runs a single query.
                Message msg = Message.obtain(messageHandler, MESSAGE_TEXT_CHANGED, s.toString());
                messageHandler.removeMessages(MESSAGE_TEXT_CHANGED);
                messageHandler.sendMessageDelayed(msg, TypingWait);
            }
        });


        listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long cid) {
                try {

                    // Reads the id and the name the row shows instead of using the cid argument.
                    String contactId = ((TextView) view.findViewById(R.id.textViewContactId)).getText().toString();
                    String name = ((TextView) view.findViewById(R.id.textViewContactDisplayName)).getText().toString();

                    ShowContact(contactId, name);
                } catch (Exception ex) {
                    Session.logMessage(logTag, "Error Selecting Contact", ex);
                }
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Clearing the text fires the TextWatcher, which in turn refilters to every
                // visible contact.
                if (editTextFilter != null) {
                    editTextFilter.setText("");
                }
            }
        });

        buttonCreateConversation.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                if (editTextFilter != null) {
                    String number = editTextFilter.getText().toString();
                    // Only an empty string is rejected, so text made of spaces still opens a
                    // conversation.
                    if (!number.equalsIgnoreCase("")) {
                        MainActivity.SwitchTab(3);
                        // The raw filter text is passed as the number for the messages fragment.
                        MessageContactsFragmentActivity.ShowMessagesFragment(number);
                        HideKeyboard();
                    }
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Pops every back stack entry, not just the top one.
                MessageContactsFragmentActivity.ClearBackStack();
            }
        });
        return result;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These statics are what the static helpers and the handler depend on, and a later
        // instance overwrites them.
        instance = this;
        activity = getActivity();

        Error_Login = getString(R.string.Error_Login);
        Error_Download_Failed = getString(R.string.Error_Download_Failed);

        defaultContactImage = getResources().getDrawable(R.drawable.nopicture);

        // On API level 7 the display name is used as the sort key and the projection carries only
        // id and name. Other levels also project SORT_KEY_PRIMARY, so the filter column is always
        // in the cursor.
        if (android.os.Build.VERSION.SDK_INT == 7) {

            sortKey = "display_name";
            projection = new String[] {
                    Contacts._ID,
                    Contacts.DISPLAY_NAME
            };
        }
        else {
            sortKey = Contacts.SORT_KEY_PRIMARY;
            projection = new String[] {
                    Contacts._ID,
                    Contacts.DISPLAY_NAME,
                    sortKey
            };
        }
    }

    /**
     * Hides the soft keyboard before the fragment leaves the screen. It relies on the statics set
     * in onCreate and onCreateView.
     */
    public void onPause(){

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);

        super.onPause();
    }


    protected static void HideKeyboard () {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
    }

    /**
     * The cast means the fragment must be hosted by MessageContactsFragmentActivity; any other
     * host fails with ClassCastException.
     */
    public static void ShowContact(String contactId, String contactName) {
        HideKeyboard();

        MessageContactsFragmentActivity parent = (MessageContactsFragmentActivity)activity;

        parent.ShowViewMessageContactFragment(contactId, contactName);
    }

    /**
     * Binds one contact row per cursor position. The list is given a new adapter on every filter
     * change, and the old cursor is released through changeCursor(null).
     */
    public class ContactsAdapter extends CursorAdapter {
        private static final int FLAG_NONE = 0;
        protected LayoutInflater layoutInflater;

        public ContactsAdapter(Context context, Cursor cursor) {
            super(context, cursor, FLAG_NONE);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Looks up the child views once per inflated row and caches them in a ViewHolder tag,
            // because bindView reuses rows while scrolling.
            View view = layoutInflater.inflate(R.layout.contacts_list_item, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.relativeLayoutContact = (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
            holder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
            holder.textViewContactId = (TextView)view.findViewById(R.id.textViewContactId);
            holder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
            holder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder)view.getTag();

            // Both columns are always in the projection, so neither index is -1 here.
            final int nameindex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            int id_col = cursor.getColumnIndex(Contacts._ID);

            final String displayName = cursor.getString(nameindex);
            final long id = cursor.getLong(id_col);

            holder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));

            // Resets the picture and hides the user icon before the background load starts, so a
            // reused row does not briefly show the previous contact's images.
            holder.imageViewContact.setImageDrawable(defaultContactImage);
            holder.imageViewUser.setVisibility(View.INVISIBLE);


            if (id > -1) {
                // The task receives both image views and the default image, and fills them in for
                // this contact id.
                BitmapLoaderHorizonUserTask backgroundTask =
                        new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), holder.imageViewContact, holder.imageViewUser, defaultContactImage);
                backgroundTask.Execute(id);
            }

            holder.textViewContactDisplayName.setText(displayName);
            // The id is also written into a text view, because the list's item click listener
            // reads it back from there.
            holder.textViewContactId.setText(id  + "");

            holder.relativeLayoutContact.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Uses the id and name captured at bind time, not the row's current text.
                    ShowContact(id  + "", displayName);
                }
            });
        }
    }


    public class ViewHolder {
        public RelativeLayout relativeLayoutContact;
        public TextView textViewContactDisplayName;
        public ImageView imageViewContact;
        public TextView textViewContactId;
        public ImageView imageViewUser;
    }

    protected void ShowCreateVoicemailActivity(String number) {
        // Long.parseLong throws NumberFormatException if the cleaned string is empty or outside
        // the long range.
        long destination = Long.parseLong(Session.ReplaceInvalidDigits(number));
    }

    public void DownloadMessage() {
        // Without a login this shows the login error and switches MainActivity to tab 4 instead of
        // downloading.
        if(!Session.IsLoggedIn()){
            ShowMessageWithOk(Error_Login);

            MainActivity.SwitchTab(4);

            return;
        }

        try {
            DownloadTask backgroundTask = new DownloadTask();
            backgroundTask.Execute();

        } catch(Exception ex) {
            // Only exceptions thrown while creating or starting the task are caught here.
            Session.logMessage(logTag, "Download Failed",ex);
            ShowMessageWithOk(Error_Download_Failed);
        }
    }

    public boolean ShowMessageWithOk(String Message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Uses a centred TextView as the dialog body instead of a message, so the text is
        // horizontally centred.
        TextView title = new TextView(activity);
        title.setText(Message);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(title);

        builder.setPositiveButton(MainActivity.Text_OK,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();

        // Always returns true once the dialog is shown.
        return true;
    }


    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Putting the saved constraint back into the field fires the TextWatcher, which schedules
        // a FilterContacts run.
        editTextFilter.setText(constraint);

        // Allow any characters between the typed characters
        if (userLocale.equals(chineseLocale))
        {
            // Inserts % after every character except the last, so "abc" becomes "a%b%c" and then
            // "%a%b%c%", matching those characters in order with anything between them.
            constraint = constraint.replaceAll(".(?!$)", "$0%");
        }

        String selection = Contacts.IN_VISIBLE_GROUP + "='1' AND lower(" + sortKey + ") LIKE lower(?)";

        return new CursorLoader(activity, uri, projection, selection, new String[] {"%" + constraint + "%" } , sortOrder);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
