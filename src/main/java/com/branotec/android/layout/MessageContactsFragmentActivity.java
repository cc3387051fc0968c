/*
 * Hosts the messaging screens in R.id.fragment_content and switches between the conversations
 * list, the contacts list, a single contact view and the messages view. The FragmentManager is
 * kept in a static field, so other classes can switch screens through the static Show methods. It
 * is cleared in onDestroy, after which those methods do nothing, except
 * ShowViewMessageContactFragment, which does not check for null. On creation the activity restores
 * whether messages were showing, then picks the first screen from that flag and from whether the
 * database holds any chats. Every transaction uses commitAllowingStateLoss, so it can run after
 * state is saved, but the change may not survive a restore.
 */
package com.branotec.android.layout;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;

public class MessageContactsFragmentActivity  extends FragmentActivity {

    protected static final String logTag = MessageContactsFragmentActivity.class.getName();
    protected static final String MessagesFragmentTag = "MessagesFragmentTag";
    protected static final String ConversationFragmentTag = "ConversationFragmentTag";
    protected static final String ContactsFragmentTag = "ContactsFragmentTag";

    protected static final String SAVE_FRAGMENTTOSHOW = "SAVE_FRAGMENTTOSHOW";

    public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
    public static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";

    /**
     * Static, so the value outlives a single activity instance until onCreate overwrites it from
     * saved state.
     */
    protected static boolean ShowMessages = false;
    protected static FragmentManager fragmentManager = null;

    protected static final String CreatedFromParent = "CreateFromParent";
    protected static final String ViewContactFragmentTag = "ViewContactFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVE_FRAGMENTTOSHOW)) {

                ShowMessages = savedInstanceState.getBoolean(SAVE_FRAGMENTTOSHOW);
            }
        }

        fragmentManager = getSupportFragmentManager();

        setContentView(R.layout.contact_fragment_display);

        WhatToShow();
    }

    protected void WhatToShow() {
        if (ShowMessages) {
            // Reopens the messages screen for the contact that MessagesFragment reports.
            ShowMessagesFragment(MessagesFragment.GetContactUserext());
        } else {
            if (!HasConversations()) {
                // The first screen is added without a back stack entry, so Back cannot pop it.
                ShowMessageContactsFragment(false);
            } else {
                ShowConversationsFragment();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves true only when MainActivity's current tab is 3 and the messages fragment exists
        // and is visible.
        if (IsMessagesHidden()) {
            outState.putBoolean(SAVE_FRAGMENTTOSHOW, false);
        }
        else {
            outState.putBoolean(SAVE_FRAGMENTTOSHOW, true);
        }
    }

    public void ShowChats (View v) {
        ShowConversationsFragment();
    }

    public void ShowContacts (View v) {
        ShowMessageContactsFragment(true);
    }

    public void ShowConversations(View v) {
        ShowConversationsFragment();
    }

    /**
     * Returns true when there is no manager, when another tab is current, or when the messages
     * fragment is missing or hidden.
     */
    public static boolean IsMessagesHidden() {
        boolean result = true;

        if (fragmentManager != null) {
            if (MainActivity.GetCurrentTab() == 3) {

                MessagesFragment messageFragment = (MessagesFragment)fragmentManager.findFragmentByTag(MessagesFragmentTag);

                if (messageFragment != null && messageFragment.isVisible()) {
                    result = false;

                }
            }
        }
        return result;
    }

    /**
     * Returns true when an entry existed and a pop was scheduled. The pop itself runs
     * asynchronously.
     */
    public static boolean PopBackStack() {
        boolean result = false;

        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() >= 1) {

                fragmentManager.popBackStack();

                result = true;
            }
        }
        return result;
    }

    public static void ShowMessagesFragmentWithMessage(String UserExt, String Message, boolean IsSms) {
        Bundle args = new Bundle();
        args.putString("ARG_USEREXT", UserExt);
        args.putString("ARG_MESSAGE", Message);
        args.putBoolean("ARG_IS_SMS", IsSms);
        ShowMessagesFragment(UserExt, args);
    }

    public static void ShowMessagesFragment(String UserExt) {
        Bundle args = new Bundle();
        args.putString("ARG_USEREXT", UserExt);
        ShowMessagesFragment(UserExt, args);
    }

    protected static void ShowMessagesFragment(String UserExt, Bundle Arguments) {
        // Switches MainActivity to tab 3 before the transaction, even if no manager is available.
        MainActivity.SwitchTab(3);

        if (fragmentManager != null) {

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment messageFragment = fragmentManager.findFragmentByTag(MessagesFragmentTag);

            // A back stack entry is added only when no messages fragment is present yet. In both
            // branches a new fragment carrying the given arguments replaces the current content.
            if (messageFragment == null) {

                fragmentTransaction.addToBackStack(null);

                messageFragment = new MessagesFragment();

                messageFragment.setArguments(Arguments);
            } else {
                messageFragment = new MessagesFragment();

                messageFragment.setArguments(Arguments);
            }

            fragmentTransaction.replace(R.id.fragment_content, messageFragment, MessagesFragmentTag);

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        fragmentManager = null;
        super.onDestroy();
    }

    public static void ShowConversationsFragment() {
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment conversationsFragment = fragmentManager.findFragmentByTag(ConversationFragmentTag);

            // The first call adds the fragment and later calls replace it with a new one. Neither
            // records a back stack entry, so Back cannot return here.
            if (conversationsFragment == null) {

                conversationsFragment = new MessageConversationsFragment();

                fragmentTransaction.add(R.id.fragment_content, conversationsFragment, ConversationFragmentTag);
            } else {
                conversationsFragment = new MessageConversationsFragment();
                fragmentTransaction.replace(R.id.fragment_content, conversationsFragment, ConversationFragmentTag);
            }

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    protected static void ShowMessageContactsFragment(boolean AddToBackStack) {
        if (fragmentManager != null) {

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment contactsFragment = fragmentManager.findFragmentByTag(ContactsFragmentTag);

            // Passing true lets Back return to the previous screen, as the contacts button does.
            // The initial screen passes false.
            if (AddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }

            if (contactsFragment == null) {
                fragmentTransaction.add(R.id.fragment_content, new MessageContactsFragment(), ContactsFragmentTag);
            } else {
                fragmentTransaction.replace(R.id.fragment_content, new MessageContactsFragment(), ContactsFragmentTag);
            }

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void ShowViewMessageContactFragment(String contactId, String contactName) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment viewMessageContactFragment = fragmentManager.findFragmentByTag(ViewContactFragmentTag);

        // Always records a back stack entry, so Back returns to the contacts list.
        fragmentTransaction.addToBackStack(null);

        if (viewMessageContactFragment == null) {
            Bundle arguments = new Bundle();
            arguments.putString(EXTRA_CONTACT_ID, contactId);
            arguments.putString(EXTRA_CONTACT_NAME, contactName);

            viewMessageContactFragment = new ViewMessageContactFragment();

            viewMessageContactFragment.setArguments(arguments);
        } else {
            // Reuses the existing fragment's argument bundle and overwrites the id and name in
            // place.
            viewMessageContactFragment.getArguments().putString(EXTRA_CONTACT_ID, contactId);
            viewMessageContactFragment.getArguments().putString(EXTRA_CONTACT_NAME, contactName);
        }

        fragmentTransaction.replace(R.id.fragment_content, viewMessageContactFragment);

        fragmentTransaction.commitAllowingStateLoss();
    }

    protected boolean HasConversations() {
        boolean result = false;

        SQLiteDatabase Db = null;

        try {
            AppDb appDbHelper = new AppDb();
            Db = appDbHelper.getWritableDatabase();

            long userExt =  Preferences.getLong(Preference.UserExt);

            // userExt is a long, so concatenating it yields a plain numeric literal. The join is
            // true when at least one chat belongs to a user row with that number.
            String sql = "SELECT * FROM Chats, Users WHERE Users.Number=" + userExt + " AND Chats.UserID=Users._id";

            Cursor cursor = Db.rawQuery(sql, null);
            if(cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        } catch(Exception ex) {
            Session.logMessage("Session", "SaveNumberToDb Exception", ex);
        } finally {
            // The database is closed in every case where it was opened.
            if (Db != null && Db.isOpen()) {
                Db.close();
            }
        }

        return result;
    }

    public static void ClearBackStack() {
        if (fragmentManager != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
