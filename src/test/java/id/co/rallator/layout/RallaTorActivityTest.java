/*
 * Checks the EULA gate of a new install. Launching the app must start the register screen, whose
 * first creation shows a licence dialog. Agreeing stores AcceptEULA, so a second creation of the
 * same screen shows no dialog. The register screen is built by hand from the recorded Intent
 * rather than through App.follow, so each creation can be watched on its own.
 */
package id.co.rallator.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;

import host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RallaTorActivityTest
{
	/** A new user starts the app: the register screen opens with the EULA, and "I Agree" keeps it away next time. */
	@Test
	public void launcherOpensRegisterScreenWithEulaUntilAgreed()
	{
		RallaTorActivity main = App.launch();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertTrue(next.getComponent().getClassName().equals(RallaTorRegisterActivity.class.getName()));

		// Built from the launcher's own Intent, which is reused below for the second creation.
		Robolectric.buildActivity(RallaTorRegisterActivity.class, next).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(eula);
		assertTrue(eula.isShowing());
		assertTrue(shadowOf(eula).getMessage().toString().contains("licence"));
		assertFalse(Preferences.getBoolean(Preference.AcceptEULA));

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so that any work the click posted has run before the preference is read.
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getBoolean(Preference.AcceptEULA));

		// Forgets the first dialog, so a null below can only mean the second creation showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(RallaTorRegisterActivity.class, next).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
