/*
 * Runs whole calls through the app under Robolectric, against one StubServer that the class starts
 * once, with a FarPhone on it as the other party. Before each test, logIn stores the activated
 * account in Preferences, feeds a steady tone to the shadow microphone and adds up what the shadow
 * speaker plays into played. It then launches the app, logs in and waits until the server has ME
 * registered. The tests press real views and pick up each screen the app starts through started().
 * They poll server and Session state with waitFor, which also runs the main looper so that work
 * posted from background threads reaches the UI. A screen that finishes itself has to go through
 * closed() so its lifecycle ends as it would on a device.
 */
package com.branotec.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import contacts.ContactsProviderStub;
import host.App;
import id.co.rallator.R;
import server.FarPhone;
import server.StubServer;

/** Calls between the app and another phone: a FarPhone in the stub server, which sends back the audio it gets. */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	/**
	 * ME is the account activated on the server and FAR is the stub phone that calls it and is
	 * called. The app shows FAR's number with a "+" on the call screen and with a "00" prefix in
	 * recents.
	 */
	static final long ME = 628111000111L, FAR = 628222000222L;
	/**
	 * Indexed by digit value, so dial() finds the button for '7' as DIGITS['7' - '0'], that is
	 * DIGITS[7].
	 */
	static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
	// One server for the class: the app's registration thread is static and stays connected to it.
	static StubServer server;
	/**
	 * Static because the FarPhone belongs to the one class-wide server. logIn resets its meta and
	 * voice records before each test.
	 */
	static FarPhone far;
	/**
	 * The activation reply split on ';'. logIn stores fields 0 to 6 in the order of its keys array
	 * and stores field 2 as a string.
	 */
	static String[] account;
	/**
	 * An instance field, so each test starts from zero. It is a sum of absolute sample values, so
	 * a threshold such as 1000000 only shows that enough sound came through the speaker.
	 */
	final AtomicLong played = new AtomicLong();

	/**
	 * Tries base ports 3800, 4000, 4200 and so on. A BindException on either the base port or base
	 * + 443 leaves server null, so the loop moves on by 200. There is no upper limit: the loop
	 * runs until one start succeeds.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		for (int base = 3800; server == null; base += 200) // ports apart from other tests', which may run meanwhile
			try { server = new StubServer(base, base + 443).start(); } catch (java.net.BindException e) { }
		// Kept for logIn, which stores the same account again before every test.
		account = server.activate(ME).split(";");
		far = server.phone(FAR);
	}

	/**
	 * Stopped only after every test, because the app's registration thread stays connected to this
	 * server for the whole class.
	 */
	@AfterClass
	public static void stopServer() { server.stop(); }

	/** The account stored as ProvisioningActivity.ParseValues stores it; the app started, logged in from its status page. */
	@Before
	public void logIn() throws Exception
	{
		// The null at index 2 skips TerminalID, which is stored as a string just below. Every
		// other field must parse as a long, or Long.parseLong throws and the test fails before the
		// app starts.
		Preference[] keys = { Preference.UserExt, Preference.UserPIN, null, Preference.BillingID, Preference.TerminalPin1, Preference.TerminalPin2, Preference.TerminalPin3 };
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null) Preferences.setLong(keys[i], Long.parseLong(account[i]));
		Preferences.setString(Preference.TerminalID, account[2]);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.AutoRegister, true);
		Preferences.setInt(Preference.CountryCode, 62); // RegisterActivity: the SIM's country
		Session.Server.SetBasePort(server.basePort); // the activation's base port, as after a restart
		ContactsProviderStub.install();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so each buffer carries on the sine where the last one
			// stopped, with no phase jump.
			int t;

			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking)
			{ // a 440 Hz tone at the microphone
				// Writes 16-bit little-endian samples at 8000 samples a second. For example, t = 5
				// gives 8000·sin(2π·440·5/8000) ≈ 7901, stored as the low byte and then the high
				// byte. The i + 1 < n test stops before a lone trailing byte, yet n is still
				// returned.
				for (int i = 0; i + 1 < n; i += 2, t++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
					b[off + i] = (byte) s;
					b[off + i + 1] = (byte) (s >> 8);
				}
				return n;
			}
		});
		// Rebuilds each little-endian short. The & 255 keeps the low byte unsigned, while the
		// shifted high byte keeps its sign. Bytes 0x00, 0x80 give -32768, which adds 32768.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> { // what the speaker plays
			for (int i = 0; i + 1 < pcm.length; i += 2)
				played.addAndGet(Math.abs((short) ((pcm[i] & 255) | pcm[i + 1] << 8)));
		});
		// Sets ME's balance to exactly 500 whatever earlier tests spent: at 480 it adds 20, and at
		// 0 it adds 500. This also undoes callWithoutCreditIsRefused, which empties the balance.
		server.addCredit(ME, 500 - server.balance(ME));
		App.launch();
		// Tab 4 is the status page, and its login button starts the log-in.
		tab(4).findViewById(R.id.buttonLogin).performClick();
		// Waits for both sides: the app's user info and the server's registration record. Calls
		// placed before either is set would not be routed.
		waitFor(() -> ServerHub.userInfo != null && server.isRegistered(ME));
		// Cleared after log-in so each test's checks see only what its own calls send to the far
		// phone.
		far.meta.clear();
		far.voice.set(0);
	}

	/** Dialled on the keypad: routed, answered, audio both ways; mute, speaker, quality, DTMF from the keypad; ended by the far end, called back from recents. */
	@Test
	public void keypadCallCarriesAudioBothWaysWithItsControlsAndEndsInRecents() throws Exception
	{
		// dial() ends by returning the CallActivity that the keypad started.
		ActivityController<? extends Activity> screen = dial("#628222000222"); // an app-to-app (phone) call
		Activity call = screen.get();
		// Waits for audio both ways: several voice packets reaching the far phone, and enough of
		// its echoed tone played by the speaker.
		waitFor(() -> far.voice.get() > 5 && played.get() > 1000000);
		assertEquals("+628222000222", text(call, R.id.numberTextView));
		assertEquals("0.20/min", text(call, R.id.textViewChargeType)); // quality high, at the routed rate
		assertEquals("0.20", text(call, R.id.textViewUnits)); // the first minute, counted up front

		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		call.findViewById(R.id.buttonMute).performClick();
		assertTrue(audio.isMicrophoneMute());
		// Waits for packets already in flight before the mute to arrive, then allows at most one
		// more in the next 600 ms.
		Thread.sleep(300);
		int heard = far.voice.get();
		Thread.sleep(600);
		assertTrue(far.voice.get() <= heard + 1); // muted, silence goes as DTX
		call.findViewById(R.id.buttonMute).performClick();
		// Unmuting has to bring voice back: at least four packets more than the count taken while
		// muted.
		waitFor(() -> far.voice.get() > heard + 3);
		call.findViewById(R.id.buttonSpeaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		// The far phone records the quality change in meta as 0, and the button shows as selected.
		call.findViewById(R.id.buttonLow).performClick();
		waitFor(() -> far.meta.contains(0));
		assertTrue(call.findViewById(R.id.buttonLow).isSelected());

		// The keypad button finishes the call screen and moves to tab 2 while the call goes on in
		// the background.
		call.findViewById(R.id.buttonKeypad).performClick();
		closed(screen);
		assertEquals(2, MainActivity.GetCurrentTab());
		Activity keypad = tab(2);
		keypad.findViewById(R.id.button5).performClick();
		waitFor(() -> far.meta.contains(15)); // DTMF 5
		keypad.findViewById(R.id.buttonCall).performClick(); // "Back": the call in progress, and nothing else
		screen = started(keypad, CallActivity.class);
		// getNextStartedActivity consumes intents, so a null here proves that "Back" started only
		// the one CallActivity.
		assertNull(shadowOf(keypad).getNextStartedActivity());
		assertEquals("+628222000222", text(screen.get(), R.id.numberTextView));
		// A fresh baseline, so the wait below proves that voice still flows after the call screen
		// was recreated.
		int before = far.voice.get();
		waitFor(() -> far.voice.get() > before + 3); // the call goes on

		far.hangUp();
		waitFor(() -> !Session.IsCallInProgress() && server.balance(ME) < 500);
		assertEquals(480, server.balance(ME)); // less what the call screen counted
		// Ended by hand here: the screen's own finishing after the remote hang-up is not what this
		// test checks.
		screen.pause().stop().destroy();
		ListView recents = recents();
		assertEquals("Dialled 00628222000222", row(recents, 0));

		recents.getAdapter().getView(0, null, recents).performClick(); // call back, a line call now
		screen = started(MainActivity.getInstance(), CallActivity.class);
		// Reset so the wait below counts only the callback's packets, not those from the first
		// call.
		far.voice.set(0);
		waitFor(() -> far.voice.get() > 5);
		// The app hangs up this time. The far phone then records 255 in meta and the session
		// clears.
		screen.get().findViewById(R.id.endCallButton).performClick();
		closed(screen);
		waitFor(() -> far.meta.contains(255) && !Session.IsCallInProgress());
	}

	/** Another phone calls, its offer arriving in pieces: the ringing screen shows its number, accepting opens the call; the app hangs up. */
	@Test
	public void incomingCallRingsAndIsAccepted() throws Exception
	{
		// Only the offer's push is split. The flag goes back off as soon as the ringing screen has
		// started, so later pushes arrive whole.
		server.segmentedPushes = true;
		// Completes with the far phone's outcome code: 3 after the accept here, 4 after the reject
		// in rejectedOrCancelledCallIsMissed.
		CompletableFuture<Integer> answer = far.call(ME);
		ActivityController<? extends Activity> ringing = started(MainActivity.getInstance(), RingingActivity.class);
		server.segmentedPushes = false;
		assertTrue(text(ringing.get(), R.id.textViewPhoneNumber).contains("628222000222"));
		ringing.get().findViewById(R.id.buttonAccept).performClick();
		assertEquals(3, (int) answer.get(5, TimeUnit.SECONDS));
		// Accepting starts CallActivity from the ringing screen, which then finishes itself.
		ActivityController<? extends Activity> call = started(ringing.get(), CallActivity.class);
		closed(ringing);
		waitFor(() -> far.voice.get() > 5 && played.get() > 1000000);

		call.get().findViewById(R.id.endCallButton).performClick();
		closed(call);
		waitFor(() -> far.meta.contains(255) && !Session.IsCallInProgress());
		assertEquals("Answered 00628222000222", row(recents(), 0));
	}

	/** Rejected, the call is missed in recents; hung up by the caller while ringing, it is missed with a notification. */
	@Test
	public void rejectedOrCancelledCallIsMissed() throws Exception
	{
		CompletableFuture<Integer> answer = far.call(ME);
		ActivityController<? extends Activity> ringing = started(MainActivity.getInstance(), RingingActivity.class);
		ringing.get().findViewById(R.id.buttonReject).performClick();
		closed(ringing);
		assertEquals(4, (int) answer.get(5, TimeUnit.SECONDS));
		// The lock comes from the ringing screen's KeyguardManager after the reject, so it shows
		// the state that the reject left behind.
		KeyguardManager keyguard = (KeyguardManager) ringing.get().getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("lock"))).isEnabled()); // locks again
		assertEquals("Missed 00628222000222", row(recents(), 0));

		// The returned future is ignored: this call never gets an answer, because the caller gives
		// up while it rings.
		far.call(ME);
		ringing = started(MainActivity.getInstance(), RingingActivity.class);
		far.hangUp();
		// The cancel arrives from the server on another thread, so the test polls until the
		// ringing screen finishes itself.
		waitFor(ringing.get()::isFinishing);
		closed(ringing);
		NotificationManager notifications = (NotificationManager) ringing.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is a PendingIntent, and its shadow gives back the
		// Intent it wraps, with the action and extras it will deliver.
		Intent missed = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(UserNotification.MissedCallNotification, missed.getAction());
		assertEquals("00628222000222", missed.getStringExtra("EXTRA_CONTACT_USEREXT"));
		// Both missed calls carry the same text, so checking row 1 shows that the second call
		// added a row rather than replacing the first.
		assertEquals("Missed 00628222000222", row(recents(), 1)); // (showing recents clears the notification)
	}

	/** A contact's number tapped while the device is offline: no call starts and mute does nothing; back online, the screen's next resume calls. */
	@Test
	public void contactDialledOfflineCallsOnceOnline() throws Exception
	{
		ContactsProviderStub.addContact("Far Phone", "+62 822 2000 222");
		Activity contacts = tab(1);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the list fills once the filter settles
		ListView list = contacts.findViewById(R.id.contactsListView);
		list.getAdapter().getView(0, null, list).performClick();
		// Runs the click's posted work so the contact's numbers list is showing.
		ShadowLooper.idleMainLooper();
		ListView numbers = contacts.findViewById(R.id.listViewNumbers);
		ConnectivityManager network = (ConnectivityManager) contacts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the online state can be restored later.
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network is what the app sees as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		numbers.getAdapter().getView(0, null, numbers).performClick();
		ActivityController<? extends Activity> call = started(contacts, CallActivity.class);
		// The call screen opens anyway, but no session starts without a network.
		assertFalse(Session.IsCallInProgress());
		call.get().findViewById(R.id.buttonMute).performClick();
		shadowOf(network).setActiveNetworkInfo(online);
		// The resume is what retries the call. Without this pause and resume, restoring the
		// network alone is not awaited by anything.
		call.pause().resume();
		waitFor(() -> far.voice.get() > 5);
		call.get().findViewById(R.id.endCallButton).performClick();
		closed(call);
		waitFor(() -> far.meta.contains(255) && !Session.IsCallInProgress());
	}

	/** Without credit the server refuses the route (23) and the call screen says so; the other phone never rings. */
	@Test
	public void callWithoutCreditIsRefused() throws Exception
	{
		// Adds minus the balance, leaving ME with exactly 0 until the next logIn tops it up.
		server.addCredit(ME, -server.balance(ME));
		// A number without '#', so the app dials it as a line call rather than a phone call.
		ActivityController<? extends Activity> call = dial("08222000222");
		waitFor(() -> !Session.IsCallInProgress());
		// The refusal replaces the number in the call screen's number field with the out-of-credit
		// message.
		assertEquals(call.get().getString(R.string.Error_Out_Of_Credit), text(call.get(), R.id.numberTextView));
		assertTrue(far.meta.isEmpty() && far.voice.get() == 0);
		call.get().findViewById(R.id.endCallButton).performClick();
		closed(call);
	}

	/**
	 * Clears the display first, then presses '#' or a digit button for each character. Any other
	 * character fails: '+' gives DIGITS[-5] and throws ArrayIndexOutOfBoundsException.
	 */
	ActivityController<? extends Activity> dial(String number) throws InterruptedException
	{
		Activity keypad = tab(2);
		keypad.findViewById(R.id.buttonErase).performLongClick(); // it shows the last number dialled
		for (char c : number.toCharArray())
			keypad.findViewById(c == '#' ? R.id.buttonHash : DIGITS[c - '0']).performClick();
		keypad.findViewById(R.id.buttonCall).performClick();
		return started(keypad, CallActivity.class);
	}

	/**
	 * The tab indices used are 0 recents, 1 contacts, 2 keypad and 4 status. Idling the main
	 * looper lets the switch and the tab's activity setup run before the current activity is read.
	 */
	static Activity tab(int index)
	{
		MainActivity.SwitchTab(index);
		ShadowLooper.idleMainLooper();
		return MainActivity.getInstance().getLocalActivityManager().getCurrentActivity();
	}

	/** The screen started from this one (or by a background thread), once there is one, shown as the system shows it. */
	static ActivityController<? extends Activity> started(Activity from, Class<? extends Activity> type) throws InterruptedException
	{
		// A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
		// removes each intent it returns, so repeated calls walk through the started screens in
		// order.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		// setup() creates, starts and resumes the screen with the app's own intent, so it sees the
		// same extras.
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/** The system's part once a screen has finished itself (Robolectric's finish() only sets a flag). */
	static void closed(ActivityController<? extends Activity> screen)
	{
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	/** The recents tab's list, shown afresh (a missed call is stored off the main thread). */
	static ListView recents() { tab(2); return tab(0).findViewById(R.id.recentListView); }

	/** "Type Number" of a row, newest first. */
	static String row(ListView list, int row)
	{
		// The adapter's item is a Cursor moved to that row, and columns 1 and 2 are joined with a
		// space, giving for example "Dialled 00628222000222".
		Cursor cursor = (Cursor) list.getAdapter().getItem(row);
		return cursor.getString(1) + " " + cursor.getString(2);
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

	/** Waits up to 10 s, running the main looper, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Checks done at most 200 times, once before each 50 ms sleep, so it returns at once if
		// the condition already holds. Each idle runs the callbacks that background threads posted
		// to the main looper, which many conditions depend on.
		boolean ok = false;
		for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ok);
	}
}
