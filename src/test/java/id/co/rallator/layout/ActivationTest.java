/*
 * Each test starts from the launcher as a fresh install and drives the app's activation against
 * the stub server. It walks the EULA, the quick-register web page and its app link into
 * provisioning and log-in, then checks stored preferences, tab contents or the messages the server
 * holds. startServer and stopServer bracket every test, and the helpers chain into each other:
 * activate builds on register, and chat builds on tab. Results that arrive over time, such as the
 * log-in or a pushed text, are awaited with waitFor, which polls a condition while running the
 * main looper.
 */
package id.co.rallator.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.*;

import com.branotec.android.*;
import com.branotec.android.asynctask.RegistrationThread;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.branotec.android.network.ServerHub;

import contacts.ContactsProviderStub;
import host.App;
import host.TabHostStandIn;
import id.co.rallator.R;
import server.StubServer;
import webview.ShadowRenderingWebView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Issue 4 through the app from its launcher: activation by token, the status tab, a wrong token, a text out and a text in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest
{
	/**
	 * Both numbers are written without the plus sign; "+" + ME is the form the SIM holds and the
	 * status tab shows.
	 */
	static final long ME = 628111000555L, FRIEND = 628222000555L;
	StubServer server;
	/**
	 * Set by register() so that activate() can deliver the app link to the same launcher instance.
	 */
	RallaTorActivity launcher;

	@Before
	public void startServer() throws Exception
	{
		// The app's own addresses: the pages' port its resources name, the default base port a new install uses.
		for (int i = 0; server == null; i++)
			try { server = new StubServer().start(); }
			catch (BindException e) { if (i > 900) throw e; Thread.sleep(200); }
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test gets a fresh, empty contacts provider, so contacts added by an earlier test do
		// not carry over.
		ContactsProviderStub.install();
		TelephonyManager sim = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The quick-register page is built for this number, which is why activate() expects
		// "Activate +628111000555" on it.
		shadowOf(sim).setLine1Number("+" + ME);
		// Only FRIEND is activated up front; ME stays new unless a test activates it itself, as
		// the status and text-out tests do.
		server.activate(FRIEND);
	}

	@After
	public void stopServer()
	{
		// The app's statics outlive the test's Application: stop its threads and forget the session.
		RegistrationThread registration = ReflectionHelpers.getStaticField(CallManager.class, "registrationThread");
		// This is null when no test got as far as starting registration.
		if (registration != null)
			registration.Shutdown();
		// Shutdown is called before the field is cleared, since afterwards the thread could no
		// longer be reached.
		ReflectionHelpers.setStaticField(CallManager.class, "registrationThread", null);
		ReflectionHelpers.setStaticField(CallManager.class, "isStarted", false);
		ReflectionHelpers.setStaticField(CallManager.class, "loginThread", null); // its end may not have reached the looper
		ServerHub.userInfo = null;
		server.stop();
	}

	/** Launcher, EULA, the quick-register page for the SIM's number, its app link, activation, log-in: the five tabs, registered. */
	@Test
	public void newNumberIsActivatedByItsTokenAndReachesTheTabs() throws Exception
	{
		MainActivity main = activate();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(ME, Preferences.getLong(Preference.UserExt));
		// The PIN the app stored must equal the one the server holds for ME's account.
		assertEquals(server.account(ME).pin, Preferences.getLong(Preference.UserPIN));
	}

	/** A number the server already holds credit for: the status tab shows the log-in's number, balance and status. */
	@Test
	public void statusTabShowsTheLogInsBalanceAndStatus() throws Exception
	{
		server.activate(ME);
		server.addCredit(ME, 250);
		activate();
		Activity status = tab(4);
		// The status fields fill in only after the log-in answers, so this polls for Registered
		// before reading the other fields.
		waitFor(() -> "Registered".equals(text(status, R.id.textViewUserStatus)));
		assertEquals("+" + ME, text(status, R.id.textViewUserExtension));
		// The 250 credited shows as "2.50", so the balance is displayed in hundredths.
		assertEquals("2.50", text(status, R.id.textViewCreditBalance));
	}

	/** "Enter Token" with a token the server never issued: the app says so and stays unconfigured; the page's token, typed while the server is busy, is sent again by Retry. */
	@Test
	public void wrongTokenIsRefused() throws Exception
	{
		Activity register = register();
		// The page's own token is read from its HTML now and kept for the Retry step further down.
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("Token: (\\d+)").matcher(ShadowRenderingWebView.last().getHtml());
		assertTrue(token.find());
		register.openOptionsMenu();
		idle();
		Menu menu = shadowOf(register).getOptionsMenu();
		// performIdentifierAction returns true only if the first menu item was handled, which must
		// start ProvisioningActivity.
		assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
		Activity provisioning = App.follow(register);
		assertEquals(ProvisioningActivity.class, provisioning.getClass());
		((EditText) provisioning.findViewById(R.id.editTextToken)).setText("123456789012");
		provisioning.findViewById(R.id.buttonLetsStart).performClick();
		ShadowRenderingWebView.idleUntilLoaded();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refusal.isShowing());
		// The refusal dialog's view is a single TextView, and its text must match the app's own
		// string resource.
		assertEquals(provisioning.getString(R.string.Error_Invalid_Token), ((TextView) shadowOf(refusal).getView()).getText().toString());
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		// A zero here means no number was saved.
		assertEquals(0, Preferences.getLong(Preference.UserExt));

		// The server answers the next activation as busy once, so the correct token fails on its
		// first send and succeeds only through Retry.
		server.busyActivations = 1;
		((EditText) provisioning.findViewById(R.id.editTextToken)).setText(token.group(1));
		provisioning.findViewById(R.id.buttonLetsStart).performClick();
		ShadowRenderingWebView.idleUntilLoaded();
		AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(provisioning.getString(R.string.Error_Try_Again), ((TextView) shadowOf(busy).getView()).getText().toString());
		// Retry is the dialog's positive button. Its click may post work to the main looper, so
		// idle() runs before the page load is awaited.
		busy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowRenderingWebView.idleUntilLoaded();
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(ME, Preferences.getLong(Preference.UserExt));
	}

	/** A text typed in a chat reaches the server, paid for, and is stored for the recipient to fetch. */
	@Test
	public void textFromTheAppReachesTheServerAndWaitsForTheRecipient() throws Exception
	{
		server.activate(ME);
		server.addCredit(ME, 100);
		activate();
		Activity messages = chat(FRIEND);
		((EditText) messages.findViewById(R.id.editTextMessage)).setText("Hello from the app");
		// The send control is a LinearLayout that is clicked directly, not a Button.
		messages.findViewById(R.id.linearLayoutSendButton).performClick();
		waitFor(() -> !server.messagesFor(FRIEND).isEmpty());
		StubServer.Message sent = server.messagesFor(FRIEND).get(0);
		assertEquals(ME, sent.from);
		assertEquals("Hello from the app", sent.text());
		// Only checks that some credit was spent, not the price of the text.
		assertTrue(server.balance(ME) < 100);
		// delivered stays false because no app ever fetches FRIEND's messages in this test.
		assertFalse(sent.delivered);
	}

	/** A text for the registered app is pushed, downloaded and shown in the sender's chat. */
	@Test
	public void messageForTheAppIsPushedDownloadedAndShownInItsChat() throws Exception
	{
		activate();
		// The text is sent only after ME has logged in, so it goes to a running, registered app.
		server.sendText(FRIEND, ME, "Hello app");
		// The server marks the message delivered once the app has downloaded it, and only then is
		// the chat opened.
		waitFor(() -> server.messagesFor(ME).get(0).delivered);
		Activity messages = chat(FRIEND);
		ListView rows = (ListView) messages.findViewById(R.id.listViewMessages);
		// The list fills after the chat loads its messages, so this waits for an adapter with
		// exactly one row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// With a null convertView, getView inflates a fresh row, so the text is read from the
		// adapter's data rather than from a drawn row.
		TextView row = rows.getAdapter().getView(0, null, rows).findViewById(R.id.textViewMessage);
		assertEquals("Hello app", row.getText().toString());
	}

	/** A new install started from its launcher: the register screen, its EULA agreed, its quick-register page loaded. */
	Activity register()
	{
		launcher = App.launch();
		Activity register = App.follow(launcher);
		assertEquals(RallaTorRegisterActivity.class, register.getClass());
		// The EULA is agreed first; only then is the quick-register page awaited.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowRenderingWebView.idleUntilLoaded();
		return register;
	}

	/** Activated as its user would: the page's app link, the token's activation, the log-in: the tabs, registered. */
	MainActivity activate() throws Exception
	{
		Activity register = register();
		assertTrue(ShadowRenderingWebView.last().getHtml().contains("Activate +" + ME));
		// Clicking the app link makes the register screen start an Intent, which is read just
		// below, instead of loading another page.
		ShadowRenderingWebView.last().clickLink("rallator://provision?webtoken=");

		// The system hands the link to the app's running launcher activity (singleTask), clearing what is above it.
		Intent link = shadowOf(register).getNextStartedActivity();
		// Confirms that the manifest routes the link to RallaTorActivity before the system's
		// delivery of it is imitated.
		assertEquals(RallaTorActivity.class.getName(), launcher.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// Finishing the register screen plays the part of clearing the activities above the
		// launcher.
		register.finish();
		// The link reaches the existing launcher through onNewIntent, not through a new instance.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(launcher, link);
		Activity provisioning = App.follow(launcher);
		assertEquals(ProvisioningActivity.class, provisioning.getClass());
		ShadowRenderingWebView.idleUntilLoaded();

		// After provisioning, RallaTorActivity is started again. It is cast to MainActivity below,
		// so it must be one.
		Activity main = App.follow(provisioning);
		assertEquals(RallaTorActivity.class, main.getClass());
		// Both sides must agree: the app's session is logged in and the server lists ME as
		// registered.
		waitFor(() -> Session.IsLoggedIn() && server.isRegistered(ME));
		return (MainActivity) main;
	}

	/** The chat with a number, opened from the keypad with "#". */
	Activity chat(long number)
	{
		Activity keypad = tab(2);
		((TextView) keypad.findViewById(R.id.textViewPhoneNumber)).setText("0" + String.valueOf(number).substring(2));
		// The number was entered in local form, a 0 followed by the digits after 62, so
		// 628222000555 becomes 08222000555; "#" then opens that number's chat.
		keypad.findViewById(R.id.buttonHash).performClick();
		idle();
		// "#" switches the tabs to the chat, whose activity is the one embedded in tab 3.
		return TabHostStandIn.activityOf(3);
	}

	static Activity tab(int index)
	{
		MainActivity.SwitchTab(index);
		// SwitchTab takes effect only once the main looper runs.
		idle();
		return TabHostStandIn.activityOf(index);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle()
	{
		// Runs the main looper's tasks that fall due within the next 200 ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Waits up to 15 s, running the main looper, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 300 rounds, each a 50 ms real sleep plus 200 ms of looper time: about 15 s of
		// wall clock and 60 s of looper time.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		// The condition is checked once more, so a timeout fails here as an assertion.
		assertTrue(done.getAsBoolean());
	}
}
