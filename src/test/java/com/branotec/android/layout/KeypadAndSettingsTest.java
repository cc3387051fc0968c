/*
 * Tests the keypad tab and the settings screen through PhoneApp's helpers. Keypad tests press
 * buttons on tab 2 and read the number display, the call-quality icons and any intent the app
 * starts. Digits, erase and long presses edit the number, '*' outside a call cycles the call
 * quality, '#' after a number opens its chat, and dialled codes starting 0000 act as service
 * codes. Settings tests open SettingsActivity from the status tab, flip toggles and fill fields,
 * close the screen and reopen it, and check both what it reads back and the code elsewhere that
 * uses those values. The GPS, find-users and tracking tests drive shadow location providers and
 * the stub server.
 */
package com.branotec.android.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.location.*;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.*;
import com.branotec.android.*;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallDetails;
import contacts.ContactsProviderStub;
import host.TabHostStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeypadAndSettingsTest extends PhoneApp {
	@Test
	public void keypadDigitsWithTonesEraseClearPlusAndStarForCallQuality() {
		// Erase removes the last digit, so 0, 8, 1, 9 leaves "081". Each press also plays its tone
		// through the keypad's sounds pool, checked here for 8.
		press(R.id.button0, R.id.button8, R.id.button1, R.id.button9, R.id.buttonErase);
		assertEquals("081", number());
		assertTrue(shadowOf(((KeypadActivity) TabHostStandIn.activityOf(2)).sounds).wasResourcePlayed(R.raw.dtmf_8));
		// A long press on 0 appends '+'.
		find(2, R.id.button0).performLongClick();
		assertEquals("081+", number());
		// A long press on erase clears the whole number.
		find(2, R.id.buttonErase).performLongClick();
		assertEquals("", number());
		// Outside a call "*" cycles the call quality instead.
		assertEquals(2, Preferences.getInt(Preference.CallQuality));
		for (int quality = 0; quality <= 2; quality++) {
			press(R.id.buttonAsterisk);
			assertEquals(quality, Preferences.getInt(Preference.CallQuality));
			assertEquals(quality >= 1, find(2, R.id.imageViewQuality2).getVisibility() == View.VISIBLE);
			assertEquals(quality >= 2, find(2, R.id.imageViewQuality3).getVisibility() == View.VISIBLE);
		}
		// Cycling quality never writes '*' into the number.
		assertEquals("", number());
	}

	@Test
	public void keypadHashAfterANumberOpensItsChat() {
		// '#' on an empty display is simply shown and opens nothing.
		press(R.id.buttonHash);
		assertEquals("#", number());
		dial("08222000444", R.id.buttonHash);
		assertEquals("+628222000444", chatNumber());
	}

	@Test
	public void keypadServiceCodesAndAddToContacts() {
		// A service code changes a preference and shows its result in the display instead of
		// calling.
		dial("00003897", R.id.buttonCall);
		assertEquals(7, Preferences.getInt(Preference.DtxSkip));
		assertEquals("7", number());
		dial("00003246", R.id.buttonCall);
		// The shown string ends with the current AudioProfile, so the expected value reads it back
		// rather than fixing a number.
		assertEquals("1;800;24;" + Preferences.getInt(Preference.AudioProfile), number());
		// Neither service code started an activity.
		assertNull(next());
		installHandler(new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE));
		// The add-person button starts a contact insert carrying the typed number as the phone
		// extra.
		dial("08222000444", R.id.buttonAddPerson);
		assertEquals("08222000444", next().getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void settingsAreSavedAndReadBackWhereUsedAndHelpOpensTheFaq() throws Exception {
		// toggles[i] pairs with keys[i] by index, so both arrays must keep the same length and
		// order.
		int[] toggles = { R.id.toggleButtonAutoRegister, R.id.toggleButtonRegistrationSound, R.id.toggleButtonAutoDownloadVoicemails,
				R.id.toggleButtonAutoUploadVoicemails, R.id.toggleButtonAutoSync, R.id.toggleButtonEchoCancel, R.id.toggleButtonForceUnmuteMic,
				R.id.toggleButtonHideKeyboardOnSendMessage, R.id.toggleButtonUseNewMessagingType };
		Preference[] keys = { Preference.AutoRegister, Preference.RegistrationSound, Preference.AutoDownloadVoicemails,
				Preference.AutoUploadVoicemails, Preference.SendSyncPacket, Preference.EchoCancel, Preference.ForceUnmutedMic,
				Preference.HideKeyboardOnSendMessage, Preference.UseNewMessagingType };
		int[] fields = { R.id.editTextCountryCode, R.id.editTextEchoTailLength, R.id.editTextEchoDelayBufferSize, R.id.editTextRecordingBuffer, R.id.editTextPlaybackBuffer };
		String[] values = { "44", "900", "30", "16000", "24000" };
		boolean[] was = new boolean[keys.length];
		ActivityController<SettingsActivity> settings = openSettings();
		for (int i = 0; i < keys.length; i++) {
			was[i] = Preferences.getBoolean(keys[i]);
			// Each toggle must open in its preference's state, and a click changes that preference
			// at once, before the screen closes.
			assertEquals(keys[i].name(), was[i], ((ToggleButton) settings.get().findViewById(toggles[i])).isChecked());
			settings.get().findViewById(toggles[i]).performClick();
			assertEquals(keys[i].name(), !was[i], Preferences.getBoolean(keys[i]));
		}
		// Fields are filled without any click. Their values are checked only after the screen is
		// destroyed and reopened.
		for (int i = 0; i < fields.length; i++)
			((TextView) settings.get().findViewById(fields[i])).setText(values[i]);
		settings.get().findViewById(R.id.buttonIncreaseMinPackets).performClick();
		settings.pause().stop().destroy();
		// One press of the increase button leaves MinPackets at 3.
		assertEquals(3, Preferences.getInt(Preference.MinPackets));
		// The saved country code 44 is used in dialling: a leading 0 becomes 0044, so
		// "02079460000" gives "00442079460000".
		assertEquals("00442079460000", CallDetails.ApplyDiallingRules("02079460000"));
		// A new instance, so every check below reads values loaded from Preferences.
		settings = openSettings();
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i].name(), !was[i], ((ToggleButton) settings.get().findViewById(toggles[i])).isChecked());
		for (int i = 0; i < fields.length; i++)
			assertEquals(values[i], text(settings.get().findViewById(fields[i])));
		assertEquals("3", text(settings.get().findViewById(R.id.textViewMinPackets)));
		// Real-time voicemail is asked for at log-in, so a change logs in again (which brings the server's echo settings).
		Object session = ServerHub.userInfo;
		boolean voicemail = Preferences.getBoolean(Preference.RealTimeVoicemail);
		settings.get().findViewById(R.id.toggleButtonRegisterForVoicemail).performClick();
		// The pause is what applies the change and starts the new log-in.
		settings.pause();
		assertEquals(!voicemail, Preferences.getBoolean(Preference.RealTimeVoicemail));
		waitFor(() -> ServerHub.userInfo != null && ServerHub.userInfo != session);
		settings.get().findViewById(R.id.buttonHelp).performClick();
		Intent help = next();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		// Help opens WebViewActivity with the faq_page string as EXTRA_URL.
		assertEquals(app.getString(R.string.faq_page), help.getStringExtra("EXTRA_URL"));
	}

	@Test
	public void settingsGetAGpsFixAndFindTheContactsThatUseTheApp() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-6.2088);
		fix.setLongitude(106.8456);
		fix.setAccuracy(8); // metres
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// An enabled GPS provider with a last known fix, which GetGPS can read at once.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ActivityController<SettingsActivity> settings = openSettings();
		// The locale changes after the screen was set up but before GetGPS, yet the fields must
		// still show a decimal point. The fix rounds to two places: -6.2088 gives "-6.21" and
		// 106.8456 gives "106.85".
		java.util.Locale.setDefault(new java.util.Locale("in", "ID")); // a device whose numbers have a decimal comma
		settings.get().GetGPS(null);
		waitFor(() -> text(settings.get().findViewById(R.id.editTextGPSLatitude)).equals("-6.21"));
		assertEquals("106.85", text(settings.get().findViewById(R.id.editTextGPSLongitude)));
		settings.pause();
		// The latitude is saved as a float on pause, so it is compared within 0.001.
		assertEquals(-6.21f, Preferences.getFloat(Preference.GPSLatitude), 0.001f);
		// Find users: the server answers which of each contact's numbers use the app, a contact's only number too.
		server.activate(628444000444L);
		ContactsProviderStub.addContact("Far Friend", "+62 822 2000 444", "+62 833 3000 555");
		ContactsProviderStub.addContact("Near Friend", "+62 844 4000 444");
		settings.get().findViewById(R.id.buttonFindUsers).performClick();
		// Waits for both contacts' app users: one number of the first contact and the only number
		// of the second. The other number stays unmarked.
		waitFor(() -> Session.IsAppUser("+628222000444") && Session.IsAppUser("+628444000444"));
		assertFalse(Session.IsAppUser("+628333000555"));
	}

	/** Tracking switched on while location is off: after the system's location settings turn it on, the trackers run. */
	@Test
	public void trackingTurnedOnInTheLocationSettingsStartsTheTrackers() throws Exception {
		// The server allows tracking for ME, and a log-in carries that into the TrackingAllowed
		// preference.
		server.allowTracking(ME);
		tab(4);
		find(4, id.co.rallator.R.id.buttonLogin).performClick();
		waitFor(() -> Preferences.getBoolean(Preference.TrackingAllowed));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, turning tracking on has to send the user to the location
		// settings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<SettingsActivity> settings = openSettings();
		while (shadowOf(settings.get()).getNextStartedActivityForResult() != null); // the status tab's, for settings
		settings.get().findViewById(R.id.toggleButtonEnableTracking).performClick();
		// Confirms the dialog that offers to open the location settings.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent request = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.getAction());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The settings screen returns RESULT_CANCELED, yet tracking is switched on. The app
		// therefore goes by the providers' state after the return, not by the result code.
		shadowOf(settings.get()).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(Preferences.getBoolean(Preference.EnableTracking));
		// A registered GPS listener is the sign that the trackers are running.
		assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** Settings, opened from the status tab. */
	ActivityController<SettingsActivity> openSettings() {
		tab(4);
		find(4, R.id.buttonAdvanced).performClick();
		// Built from the intent the advanced button started, so the screen gets the same extras as
		// when the app opens it.
		return Robolectric.buildActivity(SettingsActivity.class, next()).setup();
	}

	void dial(String digits, int button) {
		// Sets the display's text directly, then presses a single button on it.
		type(2, R.id.textViewPhoneNumber, digits);
		press(button);
	}

	void press(int... buttons) {
		for (int button : buttons)
			find(2, button).performClick();
	}

	/**
	 * The keypad's number display, as shown.
	 */
	String number() { return text(find(2, R.id.textViewPhoneNumber)); }
}
