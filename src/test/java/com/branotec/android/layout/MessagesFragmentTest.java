/*
 * Tests the messages fragment with no server, working only on rows in the app database and on the
 * views the adapter builds. The first test stores rows out of order, opens the chat by a formatted
 * number, and checks the ordering, the unread counters and the notification, and that back returns
 * to the contacts list. The second test sends typed text and sees the upload fail for want of a
 * login, then drives the long-press dialog. `number` reads a single value from the database and
 * `waitForStatus` polls a message's status while running the main looper; both are shared with the
 * other chat tests.
 */
package com.branotec.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.Direction;
import com.branotec.android.messaging.MessageStatus;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.notifications.UserNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest
{
	static final String CONTACT = "00447700900123";

	MessageContactsFragmentActivity host;

	@Before
	public void setUp()
	{
		// The fragment uses the own number from preferences, so it is set before the activity is
		// built.
		Preferences.setLong(Preference.UserExt, 62811000111L);
		// No chats stored yet, so the messages tab opens on its contacts list.
		host = Robolectric.buildActivity(MessageContactsFragmentActivity.class).setup().get();
	}

	/** Stored rows of both directions are listed oldest first; opening the chat clears its unread count and notification. */
	@Test
	public void openingChatListsMessagesInOrderAndClearsUnread()
	{
		// Stored out of order; the chat must sort by the date strings and show Hi, Hello, How are
		// you?
		store(Direction.INCOMING, "How are you?", "2024-03-01 10-02-00", true);
		store(Direction.INCOMING, "Hi", "2024-03-01 10-00-00", true);
		store(Direction.OUTGOING, "Hello", "2024-03-01 10-01-00", false);
		UserNotification.NotifyTextMessage(host, CONTACT, "How are you?");
		NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// Only the two incoming rows stored as new count as unread; the outgoing one is not
		// counted.
		assertEquals(2, number("SELECT NewTextMessages FROM Chats"));

		// A contact's "message" button passes the number as the address book shows it.
		MessageContactsFragmentActivity.ShowMessagesFragment("+44 7700 900123");
		ShadowLooper.idleMainLooper();
		// The formatted number is shown with its spaces removed and the plus kept, while
		// `GetContactUserext` below gives the stored `CONTACT` form.
		assertEquals("+447700900123", ((TextView) host.findViewById(R.id.textViewContactNumber)).getText().toString());
		assertEquals(3, list().getCount());
		String[] texts = { "Hi", "Hello", "How are you?" };
		for (int i = 0; i < 3; i++) {
			assertEquals(texts[i], text(i, R.id.textViewMessage));
			// The adapter's view type is the row's direction, so the outgoing row uses the other
			// layout.
			assertEquals(i == 1 ? Direction.OUTGOING : Direction.INCOMING, list().getItemViewType(i));
		}
		assertEquals(0, number("SELECT NewTextMessages FROM Chats"));
		assertEquals(0, number("SELECT COUNT(*) FROM Messages WHERE Is_New=1"));
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(CONTACT, MessagesFragment.GetContactUserext());

		// Back returns to the contacts list the chat was opened from.
		host.findViewById(R.id.buttonBack).performClick();
		ShadowLooper.idleMainLooper();
		// Back removes the messages fragment rather than hiding it, so looking it up by tag gives
		// null.
		assertNull(host.getSupportFragmentManager().findFragmentByTag(MessageContactsFragmentActivity.MessagesFragmentTag));
		assertTrue(host.getSupportFragmentManager().findFragmentByTag(MessageContactsFragmentActivity.ContactsFragmentTag).isVisible());
	}

	/** Typed text is stored and handed to the uploader, whose reply (no login) marks it failed; long press resends, copies, deletes. */
	@Test
	public void sendStoresTheRowAndLongPressResendsCopiesAndDeletes() throws Exception
	{
		MessageContactsFragmentActivity.ShowMessagesFragment(CONTACT);
		ShadowLooper.idleMainLooper();
		EditText box = (EditText) host.findViewById(R.id.editTextMessage);
		View send = host.findViewById(R.id.linearLayoutSendButton);
		// Text that is only spaces is rejected before anything is stored.
		box.setText("  ");
		send.performClick();
		assertEquals(0, number("SELECT COUNT(*) FROM Messages"));

		box.setText("Ping");
		send.performClick();
		// A successful send clears the box and adds the row at once, before the uploader has
		// replied.
		assertEquals("", box.getText().toString());
		assertEquals(1, list().getCount());
		long id = list().getItemId(0);
		assertEquals(MessageStatus.SENDING, number("SELECT Status FROM Messages WHERE _id=?", id));
		// Nothing is logged in, so the uploader's reply moves the row from `SENDING` to `SEND`,
		// which the time field shows as failed.
		waitForStatus(id, MessageStatus.SEND);
		assertTrue(text(0, R.id.textViewMessageTime).endsWith(host.getString(R.string.Text_Failed)));
		// The failed row is counted in the chat's unsent messages.
		assertEquals(1, number("SELECT UnsentMessages FROM Chats"));

		AlertDialog options = longPress(0);
		// The long-press dialog's items, as used here, are copy at 0, delete at 1 and resend at 2.
		assertEquals(3, shadowOf(options).getItems().length);
		shadowOf(options).clickOnItem(2);
		// Resending sets the row back to `SENDING` before the next failed reply arrives.
		assertEquals(MessageStatus.SENDING, number("SELECT Status FROM Messages WHERE _id=?", id));
		waitForStatus(id, MessageStatus.SEND);

		shadowOf(longPress(0)).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Ping", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(longPress(0)).clickOnItem(1);
		// Deleting removes the row from both the list and the table.
		assertEquals(0, list().getCount());
		assertEquals(0, number("SELECT COUNT(*) FROM Messages"));
	}

	void store(int direction, String text, String date, boolean isNew)
	{
		Session.WriteMessageToDb(new DbMessage(CONTACT, direction, text, MessageType.TEXT, date, MessageStatus.NONE, isNew, "", ""));
	}

	ListAdapter list()
	{
		return ((ListView) host.findViewById(R.id.listViewMessages)).getAdapter();
	}

	String text(int row, int id)
	{
		// A null parent is passed, which is enough to read the text of a freshly inflated row.
		return ((TextView) list().getView(row, null, null).findViewById(id)).getText().toString();
	}

	AlertDialog longPress(int row)
	{
		list().getView(row, null, null).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static long number(String sql, Object... args)
	{
		// Opens and closes a database handle on every call, so each read sees what other threads
		// have committed.
		SQLiteDatabase db = new AppDb().getReadableDatabase();
		// Arguments are turned into strings for `rawQuery`'s bindings; a long id of 5 is bound as
		// "5".
		Cursor cursor = db.rawQuery(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
		// A query with no rows gives -1, which never equals a status or count and so fails the
		// caller's check.
		long value = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		db.close();
		return value;
	}

	/** The uploader works on a background thread and posts its reply to the main looper. */
	static void waitForStatus(long id, int status) throws InterruptedException
	{
		// Polls up to 500 times 10 ms, idling the main looper each time so the posted reply can
		// update the row; the final assert reports the last status seen.
		for (int i = 0; i < 500 && number("SELECT Status FROM Messages WHERE _id=?", id) != status; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(status, number("SELECT Status FROM Messages WHERE _id=?", id));
	}
}
