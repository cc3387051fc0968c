/*
 * Base class for tests that start the whole app through its launcher against a stub server, signed
 * in as `ME` with `FAR` activated as the other party. `signIn` finds a free port range, stores the
 * activation fields as provisioning would, launches the main activity and waits until the session
 * is logged in and registered. `signOut` stops the call manager's static threads and clears its
 * fields, since they outlive each test's `Application`. The helpers find views in a tab's activity
 * after idling the main looper, so that posted work has run before anything is read.
 */
package com.branotec.android.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.branotec.android.*;
import com.branotec.android.asynctask.RegistrationThread;
import com.branotec.android.messaging.*;
import com.branotec.android.network.ServerHub;
import contacts.ContactsProviderStub;
import host.*;
import id.co.rallator.layout.RallaTorActivity;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import server.StubServer;

/** The stub server, and the app started from its launcher as an activation left it: ME signed in and registered. */
abstract class PhoneApp {
	static final long ME = 628111000444L, FAR = 628222000444L;
	final android.app.Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	RallaTorActivity main;

	@Before
	public void signIn() throws Exception {
		// Ports apart from those of other tests, which may run at the same time.
		for (int base = 3600; server == null; base += 200)
			try { server = new StubServer(base, base + 443).start(); } catch (java.net.BindException e) { }
		ContactsProviderStub.install();
		server.activate(FAR);
		String[] p = server.activate(ME).split(";"); // kept as ProvisioningActivity keeps it
		server.addCredit(ME, 100);
		// The array lines up with the activation fields: index 2 is the terminal ID, a string and
		// not a long, so it is null here and stored separately below.
		Preference[] keys = { Preference.UserExt, Preference.UserPIN, null, Preference.BillingID, Preference.TerminalPin1, Preference.TerminalPin2, Preference.TerminalPin3 };
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null) Preferences.setLong(keys[i], Long.parseLong(p[i]));
		Preferences.setString(Preference.TerminalID, p[2]);
		// The tenth field is a flag, on only when it reads "1".
		Preferences.setBoolean(Preference.SendSyncPacket, p[9].equals("1"));
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setInt(Preference.CountryCode, 62);
		Session.Server.SetBasePort(server.basePort);
		Session.SetLastNumberDialled("");
		main = App.launch();
		// Both the app's login and the server's record of the registration must be in place before
		// a test starts.
		waitFor(() -> Session.IsLoggedIn() && server.isRegistered(ME));
	}

	@After
	public void signOut() {
		// The app's statics outlive the test's Application: stop its threads and forget the session.
		ReflectionHelpers.<RegistrationThread>getStaticField(CallManager.class, "registrationThread").Shutdown();
		ReflectionHelpers.setStaticField(CallManager.class, "registrationThread", null);
		ReflectionHelpers.setStaticField(CallManager.class, "isStarted", false);
		// The login thread is cleared directly, since its end may not yet have been posted and run
		// on the looper.
		ReflectionHelpers.setStaticField(CallManager.class, "loginThread", null); // its end may not have reached the looper
		ServerHub.userInfo = null;
		server.stop();
	}

	void tab(int index) {
		main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	View find(int tab, int id) {
		idle();
		// Looks the view up in the activity hosted by the given tab, not in `main`.
		return TabHostStandIn.activityOf(tab).findViewById(id);
	}

	ListAdapter list(int tab, int id) { return ((ListView) find(tab, id)).getAdapter(); }

	View row(int tab, int id, int position) { return list(tab, id).getView(position, null, (ListView) find(tab, id)); }

	void type(int tab, int id, String text) { ((TextView) find(tab, id)).setText(text); }

	/** The next activity the app started, null if none. */
	Intent next() { return shadowOf(app).getNextStartedActivity(); }

	/** The number of the chat on the messages tab, which must be on screen. */
	String chatNumber() {
		idle();
		// Tab index 3 holds the messages screen, so the assert fails if another tab is showing.
		assertEquals(3, main.getTabHost().getCurrentTab());
		return text(find(3, R.id.textViewContactNumber));
	}

	/** Installs an app that handles the intent (the device's contacts app). */
	void installHandler(Intent intent) {
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.android.contacts";
		handler.activityInfo.name = "Editor";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
	}

	static void store(String number, int direction, String text, String date, boolean isNew) {
		Session.WriteMessageToDb(new DbMessage(number, direction, text, MessageType.TEXT, date, isNew ? 255 : 4, isNew, "", ""));
		// Sets the chat's latest date as well, which a stored message alone does not do.
		Session.UpdateChatLatestMessageDate(Session.GetConversationId(number), date);
	}

	static String text(View view) { return ((TextView) view).getText().toString(); }

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Advances the main looper's clock by 200 ms, running every task that falls due within it.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times 50 ms, about 10 seconds, advancing the looper each time so posted
		// results can run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}
}
