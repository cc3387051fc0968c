/*
 * Robolectric tests of work the app does away from its screens: the periodic alarm and the service
 * it starts, the boot receiver, a restarted call manager, pushes arriving in pieces, notifications
 * opening their screens, incoming SMS, upload invites, alias numbers and the crash log. They
 * extend PhoneApp and use its app, server, main activity and numbers, together with its helpers
 * such as waitFor, tab and idle. Server effects are polled for, because sending, registration and
 * uploads finish on other threads.
 */
package com.branotec.android.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.os.Environment;
import android.view.View;
import android.widget.ToggleButton;
import com.branotec.android.*;
import com.branotec.android.messaging.*;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.*;
import com.branotec.android.uploader.VoicemailUploader;
import com.branotec.android.voicemail.*;
import host.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends PhoneApp {
	/**
	 * Chat numbers in the 00-prefixed form; the screens show them with + instead, as the checks
	 * below expect.
	 */
	static final String FAR_CHAT = "00628222000444", STRANGER = "00628999000444";

	@Test
	public void alarmRunsAppServiceWhichPingsAndResendsFailedMessagesAndBootStartsTheCallManager() throws Exception {
		// A failed outgoing message, together with an unsent count of 1 for its chat, gives the
		// resend something to pick up.
		store(FAR_CHAT, Direction.OUTGOING, "sent again", "2024-03-01 10:00:00", false);
		Session.UpdateChatUnsentMessages(Session.GetConversationId(FAR_CHAT), 1, false);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The repeating alarm fires every 5 × 60 × 1000 = 300000 ms, that is five minutes.
		assertEquals(5 * 60 * 1000, alarm.interval);
		assertTrue(server.messagesFor(FAR).isEmpty());
		alarms.fireAlarm(alarm);
		idle();
		// The services that the alarm started are run by hand, which is when the resend happens.
		App.runStartedServices();
		waitFor(() -> server.messagesFor(FAR).stream().anyMatch(m -> "sent again".equals(m.text())));
		// Empties the started-services queue, so the next service read comes from the boot
		// broadcast.
		while (shadowOf(app).getNextStartedService() != null) { } // only what the boot starts counts
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(CallManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The call manager destroyed by the system and started again in the same process registers again; it leaves no wake-up receiver behind. */
	@Test
	public void callManagerStartedAgainAfterItsDestroyRegistersAgain() throws Exception {
		int registrations = server.account(ME).registrations;
		// Counts the AlarmReceiver registrations before create and destroy, so the check after
		// destroy shows that the service removed what it registered.
		long receivers = shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof AlarmReceiver).count();
		Robolectric.buildService(CallManager.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof AlarmReceiver).count());
		// A new instance in the same process must register on the server again, so the count rises
		// above its value at the start.
		Robolectric.buildService(CallManager.class).create().startCommand(0, 1);
		waitFor(() -> server.account(ME).registrations > registrations);
	}

	/** A text (instruction 7) and a data message (8) pushed in pieces, as a slow network gives them, each reach the sender's chat. */
	@Test
	public void pushesArrivingInPiecesReachTheSendersChat() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where received messages are kept
		// The server then splits each push into pieces.
		server.segmentedPushes = true;
		server.deliver(FAR, ME, StubServer.TEXT, "in pieces".getBytes(StandardCharsets.UTF_8));
		server.sendText(FAR, ME, "data in pieces");
		// Both texts must be stored in FAR's chat, joined through the Groups table on its number.
		waitFor(() -> MessagesFragmentTest.number("SELECT COUNT(*) FROM Messages, Groups WHERE Messages.GroupID=Groups._id AND Groups.Number=?"
				+ " AND Message IN ('in pieces', 'data in pieces')", FAR_CHAT) == 2);
	}

	@Test
	public void notificationsOpenTheRightScreen() {
		UserNotification.NotifyMissedCall(app, FAR_CHAT);
		tap("IMissedCallNotify");
		assertEquals(0, main.getTabHost().getCurrentTab());
		for (String action : new String[] { "INewTextMessageNotify", "INewVoicemailNotify", "INewDataMessageNotify" }) {
			// Starting each round on tab 2 shows that the tap itself switched the screen.
			tab(2);
			if (action.contains("Text")) UserNotification.NotifyTextMessage(app, FAR_CHAT, "hi");
			else if (action.contains("Voicemail")) UserNotification.NotifyNewVoicemail(app, FAR_CHAT);
			else UserNotification.NotifyNewDataMessage(app, FAR_CHAT);
			// A second number's notification with the same action checks that the tap opens FAR's
			// chat and not that one.
			if (action.contains("Text")) UserNotification.NotifyTextMessage(app, "00628555123456", "hello"); // another number, same action
			tap(action);
			assertEquals(action, "+628222000444", chatNumber());
		}
	}

	@Test
	public void smsWithTheActivationLinkOpensOnlyTheFirstActivationAndAnotherIsStoredInItsChat() throws Exception {
		receiveSms("+62123", "Your link: rallator://provision?webtoken=12345678");
		// No activity starts while an account is configured.
		assertNull(next()); // an activated account stays
		Preferences.setBoolean(Preference.AlreadyConfigured, false);
		receiveSms("+62123", "Your link: rallator://provision?webtoken=12345678");
		// Set back right away, so the later steps run as an activated app.
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Intent activation = next();
		assertEquals(ProvisioningActivity.class.getName(), activation.getComponent().getClassName());
		assertEquals("12345678", activation.getStringExtra(MainActivity.EXTRA_TOKEN));
		receiveSms("+6285000111222", "see you at 8");
		tab(3);
		View chat = row(3, android.R.id.list, 0);
		assertEquals("006285000111222", text(chat.findViewById(R.id.textViewContactPhoneNumber)));
		// An ordinary SMS is stored in its sender's chat under the 00 form of the number, with an
		// SMS header in front of the text.
		assertEquals("* INFO - SMS +6285000111222\n\nsee you at 8", text(chat.findViewById(R.id.textViewLastMessage)));
	}

	@Test
	public void uploadToANonUserOffersAnSmsInvite() throws Exception {
		// Cleared so the wait below sees only the dialog that the upload opens.
		MainActivity.dialog = null;
		String file = FileSystem.GenerateVoicemailFilename(STRANGER);
		// 320 zero bytes stand for the recorded voicemail.
		FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailOutboxDir(), file, new byte[320]);
		long row = Session.WriteMessageToDb(new DbMessage(STRANGER, Direction.OUTGOING, "", MessageType.VOICEMAIL, "2024-03-01 10:00:00", MessageStatus.SENDING, false, file, ""));
		new VoicemailUploader(row, new VoicemailEntry(file, VoicemailType.OUTBOUND), null).Execute();
		waitFor(() -> MainActivity.dialog != null && MainActivity.dialog.isShowing());
		assertEquals("+628999000444", text(MainActivity.dialog.findViewById(R.id.textViewNumber)));
		MainActivity.dialog.findViewById(R.id.buttonInvite).performClick();
		assertEquals("+628999000444", chatNumber());
		// Invite opens the chat with the invite text in the box and SMS sending switched on.
		assertTrue(text(find(3, R.id.editTextMessage)).endsWith(app.getString(R.string.Text_SMSInvite_Url)));
		assertTrue(((ToggleButton) find(3, R.id.toggleButtonSendSMS)).isChecked());
	}

	@Test
	public void aliasNumberIsResolvedByTheServerBeforeACallOrMessage() {
		String alias = "##" + server.account(FAR).alias;
		assertEquals(String.valueOf(FAR), CallDetails.ApplyDiallingRules(alias));
		// The alias is resolved when a message is built as well as when dialling.
		assertEquals(String.valueOf(FAR), new DbMessage(alias, Direction.OUTGOING, "hi", MessageType.TEXT, "", 5, false, "", "").GetNumber());
	}

	@Test
	public void uncaughtExceptionLeavesACrashLogInTheLogFolder() throws Exception {
		// The nanoTime makes the text unique, so only this run's log can match.
		String marker = "crash " + System.nanoTime();
		Thread crashing = new Thread(() -> { throw new IllegalStateException(marker); });
		crashing.start();
		crashing.join();
		boolean logged = false;
		// A log that is found is deleted; logged keeps the result of delete, so it is true only if
		// the file was removed.
		for (File log : new File(FileSystem.LogFileDir).listFiles())
			if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(marker))
				logged = log.delete();
		assertTrue(logged);
	}

	/** Hands FAR_CHAT's notification with this action to the running launcher, as a tap on it does. */
	void tap(String action) {
		// Takes the first notification whose saved intent has this action and FAR_CHAT's number,
		// checks that it is still live and aimed at the main activity, and delivers it as
		// onNewIntent; none found fails the test.
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			if (action.equals(intent.getAction()) && FAR_CHAT.equals(intent.getStringExtra("EXTRA_CONTACT_USEREXT"))) {
				assertFalse(action, shadowOf(notification.contentIntent).isCanceled());
				assertEquals(main.getClass().getName(), intent.getComponent().getClassName());
				((MainActivity) main).onNewIntent(intent);
				return;
			}
		}
		fail(action);
	}

	/** An SMS as the radio hands it over: an SMS-DELIVER PDU (international sender, UCS-2 text). */
	void receiveSms(String from, String text) throws Exception {
		// The digits after '+', padded with F when their count is odd; for "+62123" (length 6)
		// this gives "62123F".
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The third byte is the number of digits, that is, the sender without its '+'.
		pdu.write(new byte[] { 0, 4, (byte) (from.length() - 1), (byte) 0x91 });
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// The last byte is the text's length in bytes; UTF-16BE takes two per character here, so
		// "see you at 8" gives 24.
		pdu.write(new byte[] { 0, 8, 0x42, 0x30, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length });
		pdu.write(body);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
		idle();
	}
}
