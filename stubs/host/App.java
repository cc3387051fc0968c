/*
 * Stand-in for the device's launcher and installer, the one entry point tests and the start command
 * use to run the app under Robolectric: launch() grants the permissions the manifest requests (as
 * an installer would), starts the launcher activity RallaTorActivity with the launcher's Intent,
 * runs the services it started and idles the main looper; follow(from) starts the next activity
 * the app asked for, as the system would. runStartedServices() runs services started since (see
 * InstrumentationStandIn). The shadows of this package are enabled in robolectric.properties.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import id.co.rallator.layout.RallaTorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

public final class App
{
	private App()
	{
	}

	/** Starts the app from its launcher icon. */
	public static RallaTorActivity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts RallaTorActivity with the given Intent (an app link, a dialler's call, ...), as a freshly installed app. */
	public static RallaTorActivity launch(Intent intent)
	{
		Application app = RuntimeEnvironment.getApplication();
		try
		{
			// Every permission the manifest requests is granted at once, runtime ones included,
			// whereas a device would ask the user for those.
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		RallaTorActivity main = Robolectric.buildActivity(RallaTorActivity.class, intent).setup().get();
		runStartedServices();
		return main;
	}

	/** Starts (create, start, resume, visible) the next activity the app started, or returns null if it started none. */
	public static Activity follow(Activity from)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return null;
		Class<? extends Activity> type;
		try
		{
			type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("No activity " + next.getComponent(), e);
		}
		// The activity that started this one is neither paused nor stopped, unlike on a device.
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		runStartedServices();
		return activity;
	}

	/** Runs the app's services started so far (onCreate once, then onStartCommand per start) and idles the main looper. */
	public static void runStartedServices()
	{
		ShadowLooper.idleMainLooper();
		((InstrumentationStandIn) Shadow.extract(ShadowInstrumentation.getInstrumentation())).runStartedServices();
		ShadowLooper.idleMainLooper();
	}
}
