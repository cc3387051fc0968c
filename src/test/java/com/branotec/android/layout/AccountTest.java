/*
 * Robolectric tests that drive the app's real screens against a local server, which is started
 * before each test on the app's port and on the port its page addresses name, with both test
 * numbers activated. Each test starts the app through launch or signIn, which store the
 * preferences an activation leaves and then open the launcher. It then presses views through small
 * helpers and polls with waitFor, because log-in, registration and transfers finish on background
 * threads. Teardown stops the registration thread and resets the app's statics, since they outlive
 * each test's Application and would otherwise carry a session into the next test.
 */
package com.branotec.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.RegistrationThread;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserInfoGeneric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import contacts.ContactsProviderStub;
import host.App;
import host.TabHostStandIn;
import id.co.rallator.R;
import id.co.rallator.layout.RallaTorActivity;
import server.StubServer;
import webview.ShadowRenderingWebView;

/** Account and credit jobs against the stub server: top-up, credit transfer, sync, status tab, web pages, account states. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenderingWebView.class)
public class AccountTest
{
	/**
	 * ME is the app's own account and FRIEND the other party in transfers; both are activated
	 * before each test.
	 */
	static final long ME = 628111000333L, FRIEND = 628222000333L;
	/**
	 * BASE is the port given to the app through Session.Server.SetBasePort.
	 */
	static final int BASE = 3800, HTTPS = 3443; // HTTPS: the port the app's page addresses name
	StubServer server;
	RallaTorActivity main;

	@Before
	public void startServer() throws Exception
	{
		// Retries every 200 ms and gives up once i passes 900, after 901 waits, about three
		// minutes.
		for (int i = 0; server == null; i++) // another run may hold the pages' port for a while
			try { server = new StubServer(BASE, HTTPS).start(); }
			catch (BindException e) { if (i > 900) throw e; Thread.sleep(200); }
		Session.Server.SetBasePort(BASE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContactsProviderStub.install();
		// launch() activates ME again to get the answer it stores in the preferences.
		server.activate(FRIEND);
		server.activate(ME);
	}

	@After
	public void stopServer() throws Exception
	{
		// The app's statics outlive the test's Application: stop its threads and forget the session.
		RegistrationThread registration = ReflectionHelpers.getStaticField(CallManager.class, "registrationThread");
		// Shutdown comes before cancel, so the thread stops rather than starting another pass once
		// the interrupt wakes it.
		registration.Shutdown();
		registration.cancel(true); // wakes it from a back-off
		server.stop();
		Thread.sleep(300); // its last pass sets the status: before the next test's log-in
		ReflectionHelpers.setStaticField(CallManager.class, "registrationThread", null);
		ReflectionHelpers.setStaticField(CallManager.class, "isStarted", false);
		ReflectionHelpers.setStaticField(CallManager.class, "loginThread", null); // its end may not have reached the looper
		// Clears the shared user info, so waits on ServerHub.userInfo in the next test see only
		// that test's own log-in.
		ServerHub.userInfo = null;
		UserInfoGeneric.SetUserStatus("test", 1);
	}

	/** Top-up from the status tab: only a voucher the server holds is credited, once; the next log-in agrees; its page buttons open. */
	@Test
	public void voucherTopUpCreditsOnlyAVoucherTheServerHolds() throws Exception
	{
		signIn(0);
		Activity status = tab(4);
		click(status, R.id.buttonTopUp);
		Activity topUp = App.follow(status);
		assertEquals("0.00", text(topUp, R.id.textViewCurrentBalanceAmount));
		// Before the server holds any voucher, a code is refused and the balance stays at 0.00.
		assertEquals("Voucher 123456 is not valid", redeem(topUp, "123456"));
		server.addVoucher("777888999", 250);
		assertEquals("Voucher accepted: 2.50 added", redeem(topUp, "777888999"));
		assertEquals("2.50", text(topUp, R.id.textViewCurrentBalanceAmount));
		// The server keeps cents, so the 2.50 shown is 250 on the server.
		assertEquals(250, server.balance(ME));
		// The same code a second time is refused, which shows it was credited once.
		assertEquals("Voucher 777888999 is not valid", redeem(topUp, "777888999"));
		int[] buttons = { R.id.buttonHelp, R.id.buttonCreditCard, R.id.buttonInstantTopUp };
		String[] pages = { "Frequently asked questions", "not taken for +" + ME, "not taken for +" + ME };
		// buttons[i] must open a page containing pages[i]; the last two buttons lead to pages with
		// the same text.
		for (int i = 0; i < 3; i++)
		{
			click(topUp, buttons[i]);
			assertTrue(page(App.follow(topUp)).contains(pages[i]));
		}
		click(status, R.id.buttonLogin);
		// A fresh log-in must report the server's 250 cents, not a value kept by the screen.
		waitFor(() -> ServerHub.userInfo != null && "2.50".equals(text(tab(4), R.id.textViewCreditBalance)));
	}

	/** From a contact's view: an amount past the balance is refused; else it moves to the cent on the server, the whole balance too, and the app's balance follows. */
	@Test
	public void creditTransferIsRefusedPastTheBalanceElseMovesTheAmount() throws Exception
	{
		signIn(470);
		AlertDialog transfer = transferDialog();
		// 6 means 600 cents, which is more than the 470 held, so the dialog stays open and nothing
		// moves.
		assertEquals("You do not have enough credit for this transfer.", confirm(transfer, "6"));
		assertTrue(transfer.isShowing() && server.balance(ME) == 470);
		// 2.35 moves 235 cents, leaving 470 - 235 = 235 for ME.
		confirm(transfer, "2.35");
		waitFor(() -> server.balance(FRIEND) == 235);
		assertEquals(235, server.balance(ME));
		waitFor(() -> "2.35".equals(text(tab(4), R.id.textViewCreditBalance)));
		// transferDialog adds the contact again; the remaining 235 cents equal the amount, so the
		// whole balance moves and ME ends at 0.
		confirm(transferDialog(), "2.35"); // the whole balance
		waitFor(() -> server.balance(FRIEND) == 470);
		assertEquals(0, server.balance(ME));
	}

	/** Sync on the status tab brings the balance and the waiting count; download fetches; registering again syncs and fetches. */
	@Test
	public void syncBringsBalanceAndWaitingMessagesAndDownloadFetchesThem() throws Exception
	{
		signIn(0);
		Activity status = tab(4);
		// Going offline before the server-side changes means the balance shown after Sync comes
		// from that press.
		offline(status);
		server.addCredit(ME, 120);
		server.sendText(FRIEND, ME, "Waiting");
		click(status, R.id.buttonSync);
		waitFor(() -> "1.20".equals(text(status, R.id.textViewCreditBalance)));
		MessageContactsFragmentActivity messages = (MessageContactsFragmentActivity) tab(3);
		MessageContactsFragmentActivity.ShowConversationsFragment(); // its "Messages" button
		idle();
		View chats = messages.getSupportFragmentManager().findFragmentByTag(MessageContactsFragmentActivity.ConversationFragmentTag).getView();
		assertEquals("1", ((TextView) chats.findViewById(R.id.textViewNewMessages)).getText().toString());
		chats.findViewById(R.id.buttonDownloadMessages).performClick();
		// Index 0 is the message sent above; it must be marked delivered on the server and stored
		// exactly once in the app.
		waitFor(() -> server.messagesFor(ME).get(0).delivered && stored("Waiting"));
		server.sendText(FRIEND, ME, "After");
		click(tab(4), R.id.toggleButtonOnline);
		// Switching back online registers, and the second message (index 1) must arrive without
		// pressing download.
		waitFor(() -> server.isRegistered(ME) && server.messagesFor(ME).get(1).delivered && stored("After"));
	}

	/** The status tab: number, balance, status; offline and online again; log in registers; settings and the account page. */
	@Test
	public void statusTabShowsTheAccountAndItsButtonsWork() throws Exception
	{
		signIn(0);
		Activity status = tab(4);
		waitFor(() -> "Registered".equals(text(status, R.id.textViewUserStatus)));
		assertEquals("+" + ME, text(status, R.id.textViewUserExtension));
		assertEquals("0.00", text(status, R.id.textViewCreditBalance));
		offline(status);
		// Switching offline also turns automatic registration off.
		assertFalse(Preferences.getBoolean(Preference.AutoRegister));
		click(status, R.id.toggleButtonOnline);
		waitFor(() -> server.isRegistered(ME) && "Registered".equals(text(status, R.id.textViewUserStatus)));
		offline(status);
		click(status, R.id.buttonLogin);
		waitFor(() -> server.isRegistered(ME) && "Registered".equals(text(status, R.id.textViewUserStatus)));
		click(status, R.id.buttonAdvanced);
		assertEquals(SettingsActivity.class, App.follow(status).getClass());
		click(status, R.id.buttonHelp);
		String account = page(App.follow(status));
		assertTrue(account, account.contains("Account +" + ME) && account.contains("Balance 0.00"));
	}

	/** Activated by its app link, the app shows the server's greeting page once. */
	@Test
	public void greetingPageShowsOnceAfterActivation() throws Exception
	{
		// The token comes from the quick-register page, as the user's browser would get it.
		Activity link = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rallator://provision?webtoken=" + token(ME))));
		Activity provisioning = App.follow(link);
		ShadowRenderingWebView.idleUntilLoaded();
		// The chain runs link, then provisioning, then two more started activities; the last is
		// the web page with the greeting.
		assertTrue(page(App.follow(App.follow(provisioning))).contains("Welcome, +" + ME));
		// A later launch starts nothing more, so the greeting is shown once.
		assertNull(App.follow(App.launch()));
	}

	/** A user the server blocks gets the purchase page on every start until the page's userdetails link reaches the app. */
	@Test
	public void blockedUserGetsThePurchasePageUntilTheUserDetailsLink() throws Exception
	{
		server.block(ME);
		signIn(0);
		Activity[] purchase = new Activity[1];
		// A one-slot array lets the lambda keep the activity it found, since a lambda cannot
		// assign a local variable.
		waitFor(() -> (purchase[0] = App.follow(main)) != null);
		assertTrue(page(purchase[0]).contains("Your details are needed") && main.isFinishing());
		// The page fetched directly, without the app's PIN, refuses the request.
		assertTrue(get("/account/userdetails?cli=" + ME).contains("Unknown number or PIN.")); // without the PIN
		assertTrue(page(App.follow(App.launch())).contains("Your details are needed"));
		// The link goes through WebViewActivity's handler as an https link, so it loads inside the
		// view.
		ShadowRenderingWebView.last().clickLink("https://127.0.0.1:" + HTTPS + "/account/userdetails");
		ShadowRenderingWebView.idleUntilLoaded();
		// A link that is not http(s) or file is handed to the system as a view intent, which is
		// read back next.
		ShadowRenderingWebView.last().clickLink("rallator://");
		Intent back = shadowOf(purchase[0]).getNextStartedActivity();
		assertEquals("rallator://userdetails", back.getDataString());
		main = App.launch(back);
		// The userdetails link clears the block and keeps the main activity open.
		assertFalse(Preferences.getBoolean(Preference.BlockUser) || main.isFinishing());
		click(tab(4), R.id.buttonLogin);
		waitFor(() -> ServerHub.userInfo != null);
		assertFalse(Preferences.getBoolean(Preference.BlockUser));
		// After the next log-in, no purchase page is started.
		assertNull(App.follow(main));
	}

	/** A terminal id shorter than its 10-byte field, and generic data without its last fields (version 5, then 7), still log in and register. */
	@Test
	public void logInTakesAShortTerminalIdAndShortGenericData() throws Exception
	{
		// The server sends an 8-character terminal id into a field of 10 bytes.
		server.terminalLength = 8;
		server.loginGenericData = "5;0;524288;0;100;0;1;2;0;No package;active;-1;0;0;1";
		signIn(0);
		Activity status = tab(4);
		waitFor(() -> "Registered".equals(text(status, R.id.textViewUserStatus)));
		offline(status);
		// A second, shorter data layout is checked at a manual log-in after going offline.
		server.loginGenericData = "7;0;524288;0;100;0;1;2;0;;1;800";
		click(status, R.id.buttonLogin);
		waitFor(() -> server.isRegistered(ME) && "Registered".equals(text(status, R.id.textViewUserStatus)));
	}

	/** A log-in answered "wrong version" (203) shows the update prompt, whose Update goes to the store. */
	@Test
	public void logInAnsweredWrongVersionShowsTheUpdatePrompt() throws Exception
	{
		// The server answers any log-in from a client below this version with "wrong version".
		server.minClientVersion = 8;
		launch();
		click(tab(4), R.id.buttonLogin);
		AlertDialog prompt = dialog();
		assertEquals("RallaTor is out of date", shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=id.co.rallator", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Log-ins answered "out of date" with an address: the prompt comes at each one, while the last still shows too, and its Update opens the address. */
	@Test
	public void outOfDateWithAnAddressIsPromptedAtEachLogIn() throws Exception
	{
		String url = "https://127.0.0.1/rallator.apk";
		server.loginGenericData = "1203;This version is out of date. Update it to go on.;" + url;
		launch();
		// The first prompt comes from the automatic log-in at launch.
		waitFor(() -> updatePrompts().size() == 1);
		click(tab(4), R.id.buttonLogin);
		// The manual log-in adds a second prompt while the first is still showing.
		waitFor(() -> updatePrompts().size() == 2);
		// Index 1 is the newer prompt, since updatePrompts lists the oldest first.
		updatePrompts().get(1).findViewById(R.id.buttonConfirm).performClick();
		idle();
		assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** An account the server marks terminated is wiped from the app, which says so and closes. */
	@Test
	public void terminatedAccountIsWipedAndToldSo() throws Exception
	{
		server.setStatus(ME, "terminated");
		launch();
		AlertDialog told = dialog();
		assertEquals("This account has been closed and its details were removed from this phone.", shadowOf(told).getMessage().toString());
		// Both stored numbers are expected to add up to 0 after the wipe.
		assertEquals(0, Preferences.getLong(Preference.UserExt) + Preferences.getLong(Preference.TerminalPin1));
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured) || Preferences.getBoolean(Preference.AutoRegister));
		told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	/** Suspended: shown so, and data messages (a credit transfer) are refused; expired: the log-in is refused and shown so. */
	@Test
	public void suspendedOrExpiredAccountIsShownSoAndKeptFromWhatItMayNotDo() throws Exception
	{
		server.setStatus(ME, "suspended");
		signIn(500);
		waitFor(() -> "Suspended".equals(text(tab(4), R.id.textViewUserStatus)));
		// A transfer of 1.00 with 500 cents held is still refused while the account is suspended,
		// and no balance changes.
		confirm(transferDialog(), "1");
		waitFor(() -> "You are out of credit. Top up to go on.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(server.balance(ME) == 500 && server.balance(FRIEND) == 0);
		server.setStatus(ME, "expired");
		Activity status = tab(4);
		click(status, R.id.buttonLogin);
		waitFor(() -> "Expired".equals(text(status, R.id.textViewUserStatus)));
		// An expired account ends logged out, with automatic registration off.
		assertFalse(Session.IsLoggedIn() || Preferences.getBoolean(Preference.AutoRegister));
		assertEquals(View.INVISIBLE, status.findViewById(R.id.relativeLayoutTopUp).getVisibility());
	}

	/** The app as an earlier activation left it (ProvisioningActivity.ParseValues), started from its launcher. */
	void launch() throws Exception
	{
		// The activation answer is split on ';'. Fields 0 to 6 fill the keys below by position;
		// field 2 is the terminal id, stored as a string, hence the null slot. Field 9 sets the
		// sync-packet flag.
		String[] p = server.activate(ME).split(";");
		Preference[] keys = { Preference.UserExt, Preference.UserPIN, null, Preference.BillingID, Preference.TerminalPin1, Preference.TerminalPin2, Preference.TerminalPin3 };
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null)
				Preferences.setLong(keys[i], Long.parseLong(p[i]));
		Preferences.setString(Preference.TerminalID, p[2]);
		Preferences.setBoolean(Preference.SendSyncPacket, "1".equals(p[9]));
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setInt(Preference.CountryCode, 62);
		main = App.launch();
	}

	/** Launched with this much credit, logged in and registered. */
	void signIn(int cents) throws Exception
	{
		// Credit is added before launch, so the first log-in already reports it.
		server.addCredit(ME, cents);
		launch();
		waitFor(() -> Session.IsLoggedIn() && server.isRegistered(ME));
	}

	/** The online toggle switched off: unregistered; then a user's pause (the registration loop looks every 100 ms). */
	void offline(Activity status) throws Exception
	{
		click(status, R.id.toggleButtonOnline);
		waitFor(() -> !server.isRegistered(ME) && "Active".equals(text(status, R.id.textViewUserStatus)));
		Thread.sleep(300);
	}

	/** The credit-transfer dialog of a contact holding FRIEND's number, opened as a tap on the contact does. */
	static AlertDialog transferDialog()
	{
		// Each call adds a new contact and uses the id it returns.
		long id = ContactsProviderStub.addContact("Friend", "+" + FRIEND);
		ContactsFragmentActivity contacts = (ContactsFragmentActivity) tab(1);
		contacts.ShowViewContactFragment(String.valueOf(id), "Friend");
		// Lets the contact fragment attach before its transfer button is looked up.
		idle();
		click(contacts, R.id.buttonCreditTransfer);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Enters an amount and presses Transfer; returns the message of the dialog then on top. */
	static String confirm(AlertDialog transfer, String amount)
	{
		((EditText) transfer.findViewById(R.id.editTextValue)).setText(amount);
		transfer.findViewById(R.id.buttonConfirm).performClick();
		// After a refusal the latest dialog is the message shown above the transfer dialog; after
		// a transfer, callers ignore the result.
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewMessage);
		return message.getText().toString();
	}

	/** Sends a voucher code; returns what the top-up screen then says. */
	static String redeem(Activity topUp, String code)
	{
		((EditText) topUp.findViewById(R.id.editTextVoucherCode)).setText(code);
		click(topUp, R.id.buttonSendVoucher);
		ShadowRenderingWebView.idleUntilLoaded();
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	/** The page a WebViewActivity shows, once loaded. */
	static String page(Activity web)
	{
		assertEquals(WebViewActivity.class, web.getClass());
		ShadowRenderingWebView.idleUntilLoaded();
		return ShadowRenderingWebView.last().getHtml();
	}

	/** A token for the number from the quick-register page, as the user's browser gets it. */
	static String token(long number) throws Exception
	{
		// The first run of digits after "webtoken=" is taken; assertTrue fails the test when the
		// page has none.
		Matcher m = Pattern.compile("webtoken=(\\d+)").matcher(get("/quick_register?cli=" + number));
		assertTrue(m.find());
		return m.group(1);
	}

	/** A page as a browser gets it. */
	static String get(String page) throws Exception
	{
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + HTTPS + page).openConnection();
		// The test's client SSL context lets the connection accept the local server's certificate.
		c.setSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
		return new String(c.getInputStream().readAllBytes());
	}

	/**
	 * True only for exactly one stored row, so a duplicate fails as surely as a missing one.
	 */
	static boolean stored(String text) { return MessagesFragmentTest.number("SELECT COUNT(*) FROM Messages WHERE Message=?", text) == 1; }
	static void click(Activity activity, int id) { activity.findViewById(id).performClick(); }
	static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
	static void idle() { ShadowLooper.idleMainLooper(); }

	/** The update prompts with an address (AlertDialogWrongVersionWithUrl) on screen, oldest first. */
	static java.util.List<android.app.Dialog> updatePrompts()
	{
		java.util.List<android.app.Dialog> prompts = new java.util.ArrayList<>();
		// A prompt is any showing dialog that has both the confirm and the cancel button.
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (shown.isShowing() && shown.findViewById(R.id.buttonConfirm) != null && shown.findViewById(R.id.buttonCancel) != null)
				prompts.add(shown);
		return prompts;
	}

	static AlertDialog dialog() throws Exception
	{
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Activity tab(int index)
	{
		// The looper is idled so the tab's activity exists before it is looked up.
		MainActivity.SwitchTab(index);
		idle();
		return TabHostStandIn.activityOf(index);
	}

	/** Waits up to 15 s, running the main looper, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Each pass runs the main looper so the results that background threads post reach the
		// views; the 301st failed check ends the test after about 300 × 50 ms = 15 s.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue(i < 300);
			Thread.sleep(50);
			idle();
		}
	}
}
