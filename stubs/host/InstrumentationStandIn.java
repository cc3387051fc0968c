/*
 * Stand-in for the device's service management (ActivityManager and ActivityThread) for the app's
 * own services under Robolectric, where startService only records the Intent and bindService hands
 * the ServiceConnection a null binder unless the test registered one. Here a service of the app's
 * manifest is created once (Robolectric's ServiceController) when first started or bound and kept
 * running: binding delivers its onBind(intent) binder to the ServiceConnection on the main looper,
 * and runStartedServices() (called by App after launching, or by a test) gives each recorded
 * startService Intent to the running service's onStartCommand. A binder a test registers with
 * ShadowApplication.setComponentNameAndServiceForBindService(ForIntent) still wins. Intents started
 * for other packages are dropped (there is no other app here); stopService is not carried out.
 * As on a device, unbindService does not call onServiceDisconnected (that is for a crashed service).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Instrumentation.class)
public class InstrumentationStandIn extends ShadowInstrumentation
{
	private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
	// Robolectric also lists each bindService Intent among the started services: those are no starts.
	private final List<Intent.FilterComparison> bindings = new ArrayList<>();
	private int lastStartId;

	public InstrumentationStandIn()
	{
		setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent)
	{
		ServiceConnectionDataWrapper given = super.getServiceConnectionDataWrapper(intent);
		if (given.componentNameForBindService != null || given.binderForBindService != null)
			return given;
		Service service = ownService(intent);
		if (service == null)
			return given;
		Intent.FilterComparison key = new Intent.FilterComparison(intent);
		if (!binders.containsKey(key))
			binders.put(key, service.onBind(intent));
		bindings.add(key);
		return new ServiceConnectionDataWrapper(intent.getComponent(), binders.get(key));
	}

	/** Gives every Intent started so far to its (own) service's onStartCommand, in order. */
	void runStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if (bindings.remove(new Intent.FilterComparison(intent)) || ownService(intent) == null)
				continue;
			// A single start id counter is shared by all services, whereas a device numbers each
			// service's starts separately; flags are always 0.
			running.get(intent.getComponent()).withIntent(intent).startCommand(0, ++lastStartId);
		}
	}

	/** The running service of the app's manifest the Intent names, created if needed; null if none. */
	private Service ownService(Intent intent)
	{
		ComponentName component = intent.getComponent();
		Application app = RuntimeEnvironment.getApplication();
		if (component == null || !component.getPackageName().equals(app.getPackageName()))
			return null;
		if (!running.containsKey(component))
		{
			Class<? extends Service> type;
			try
			{
				app.getPackageManager().getServiceInfo(component, 0);
				type = Class.forName(component.getClassName()).asSubclass(Service.class);
			}
			catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
			{
				return null;
			}
			running.put(component, Robolectric.buildService(type, intent).create());
		}
		return running.get(component).get();
	}
}
