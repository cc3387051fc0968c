/*
 * Tests the recents, contacts and messages tabs through PhoneApp's helpers. Each test seeds data
 * directly into Session or the stub contacts provider, then clicks rows, buttons and dialog
 * buttons, and reads back list counts, row texts and the intents the app starts. Recents is
 * filtered between all calls and missed calls, called back, used to open a chat and emptied.
 * Contacts are filtered, opened, peeked through the server, edited, called and messaged.
 * Conversations are listed newest first with unread and unsent counts, deleted and started. Some
 * checks also assert that a list closes the cursor it showed before once it is refiltered.
 */
package com.branotec.android.layout;

import static org.junit.Assert.*;
import android.content.*;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import com.branotec.android.*;
import com.branotec.android.messaging.Direction;
import com.branotec.android.support.*;
import contacts.ContactsProviderStub;
import host.TabHostStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndRecentsTest extends PhoneApp {
	@Test
	public void recentCallsListAllOrMissedCallBackLeaveAMessageDeleteAndClear() {
		// One dialled call plus one missed call from FAR, so the all-calls list shows 2 rows and
		// the missed list shows 1.
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "0062833000555", "2024-03-01 10:00:00", 65, 0, 0));
		Session.ShowMissedCall(FAR);
		tab(0);
		assertEquals(2, list(0, R.id.recentListView).getCount());
		// Kept so the test can check, after the filter change, that the old cursor was closed.
		Cursor all = ((CursorAdapter) list(0, R.id.recentListView)).getCursor();
		find(0, R.id.radioMissedCalls).performClick();
		assertEquals(1, list(0, R.id.recentListView).getCount());
		assertTrue(all.isClosed()); // the list shown before lets its cursor go
		View missed = row(0, R.id.recentListView, 0);
		missed.performClick();
		// Tapping a missed call's row calls back: it starts CallActivity with the stored number,
		// "00" prefix included, as PhoneNumber.
		Intent call = next();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("00628222000444", call.getStringExtra("PhoneNumber"));
		// The record-voicemail area of the same row opens the chat instead, with the number in "+"
		// form.
		missed.findViewById(R.id.linearLayoutRecordVoicemail).performClick();
		assertEquals("+628222000444", chatNumber());
		tab(0);
		find(0, R.id.radioAllCalls).performClick();
		// A long press asks for confirmation, and the positive button deletes the missed row,
		// leaving the dialled call first.
		row(0, R.id.recentListView, 0).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0062833000555", text(row(0, R.id.recentListView, 0).findViewById(R.id.textViewPhoneNumber)));
		// Erase also confirms first and then empties the whole list.
		find(0, R.id.buttonErase).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(0, R.id.recentListView).getCount());
	}

	@Test
	public void contactsAreSearchedViewedPeekedEditedCalledAndMessaged() throws Exception {
		server.phone(FAR); // a registered phone, online
		long ann = ContactsProviderStub.addContact("Ann Far", "+62 822 2000 444", "+62 833 3000 555");
		ContactsProviderStub.addContact("Bob Near", "+62 844 4000 666");
		installHandler(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		tab(1);
		// An empty filter lists every contact. "ann" still finds the contact whose name starts
		// with a capital A, so matching ignores case.
		type(1, R.id.filterEditText, "");
		assertEquals(2, list(1, R.id.contactsListView).getCount());
		type(1, R.id.filterEditText, "ann");
		assertEquals(1, list(1, R.id.contactsListView).getCount());
		row(1, R.id.contactsListView, 0).performClick();
		assertEquals("Ann Far", text(find(1, R.id.nameTextView)));
		// Row 1 of the numbers list is the contact's second number, shown in the same form it was
		// stored.
		assertEquals("+62 833 3000 555", text(row(1, R.id.listViewNumbers, 1).findViewById(R.id.textViewNumber)));
		find(1, R.id.buttonPeek).performClick();
		String online = app.getString(R.string.Text_Peek_Success);
		// Only the first number belongs to a registered phone, so only row 0 changes to the
		// success text, and Session then counts that number as an app user.
		waitFor(() -> text(row(1, R.id.listViewNumbers, 0).findViewById(R.id.textViewAction)).equals(online));
		assertNotEquals(online, text(row(1, R.id.listViewNumbers, 1).findViewById(R.id.textViewAction)));
		assertTrue(Session.IsAppUser("+628222000444"));
		find(1, R.id.buttonEdit).performClick();
		assertEquals(Intent.ACTION_EDIT, next().getAction());
		row(1, R.id.listViewNumbers, 0).findViewById(R.id.buttonComposeMessage).performClick();
		assertEquals("+628222000444", chatNumber());
		tab(1);
		row(1, R.id.listViewNumbers, 0).performClick();
		// Tapping a number row calls it with the number exactly as stored, spaces included, unlike
		// the chat, which gets the "+" form.
		assertEquals("+62 822 2000 444", next().getStringExtra("PhoneNumber"));
		server.stop(); // a peek with no answer: the button comes back to try again
		row(1, R.id.contactsListView, 0).performClick();
		find(1, R.id.buttonPeek).performClick();
		// Polls until the peek button shows again after the attempt with no answer.
		waitFor(() -> find(1, R.id.buttonPeek).getVisibility() == View.VISIBLE);
	}

	@Test
	public void conversationsNewestFirstWithUnreadAndUnsentCountsDeletedAndStarted() {
		// Two unread incoming messages in one conversation and one outgoing message in another.
		// The later conversation's message makes it the newest.
		store("00628222000444", Direction.INCOMING, "hi", "2024-03-01 10:00:00", true);
		store("00628222000444", Direction.INCOMING, "are you there?", "2024-03-01 10:05:00", true);
		store("0062833000555", Direction.OUTGOING, "see you", "2024-03-02 09:00:00", false);
		// Marks one message as unsent in the newer conversation, which its row shows as "1".
		Session.UpdateChatUnsentMessages(Session.GetConversationId("0062833000555"), 1, false);
		tab(3);
		assertEquals(2, list(3, android.R.id.list).getCount());
		View newest = row(3, android.R.id.list, 0), older = row(3, android.R.id.list, 1);
		assertEquals("0062833000555", text(newest.findViewById(R.id.textViewContactPhoneNumber)));
		assertEquals("1", text(newest.findViewById(R.id.textViewUnsentCount)));
		// With no unread messages, the row's unread area is hidden rather than showing zero.
		assertEquals(View.GONE, newest.findViewById(R.id.linearLayoutUnread).getVisibility());
		assertEquals("2", text(older.findViewById(R.id.textViewUnreadCount)));
		// A conversation's row shows its latest message.
		assertEquals("are you there?", text(older.findViewById(R.id.textViewLastMessage)));
		older.performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list(3, android.R.id.list).getCount());
		// After the delete, no conversation id is left for that number.
		assertEquals(-1, Session.GetConversationId("00628222000444"));
		// New conversations start from the messages tab's contacts: a contact's number, or one typed.
		ContactsProviderStub.addContact("Ann Far", "+62 822 2000 444");
		// Tab 3's activity, taken so ShowContacts can be called on it directly.
		MessageContactsFragmentActivity messages = (MessageContactsFragmentActivity) TabHostStandIn.activityOf(3);
		messages.ShowContacts(null);
		type(3, R.id.filterEditText, "");
		Cursor all = ((CursorAdapter) list(3, R.id.contactsListView)).getCursor();
		type(3, R.id.filterEditText, "ann");
		idle();
		assertTrue(all.isClosed()); // refiltered, the cursor shown before is let go
		((ListView) find(3, R.id.contactsListView)).performItemClick(row(3, R.id.contactsListView, 0), 0, 0); // a row chosen with the keys
		assertEquals("Ann Far", text(find(3, R.id.nameTextView)));
		messages.ShowContacts(null);
		row(3, R.id.contactsListView, 0).performClick();
		// Choosing a contact's number from this tab opens a chat, where the contacts tab would
		// call.
		row(3, R.id.listViewNumbers, 0).performClick();
		assertEquals("+628222000444", chatNumber());
		messages.ShowContacts(null);
		// A number typed into the filter can start a conversation even though it matches no
		// contact, and it comes back in "+" form.
		type(3, R.id.filterEditText, "08333000555");
		find(3, R.id.buttonCreateConversation).performClick();
		assertEquals("+628333000555", chatNumber());
	}
}
