/*
 * Stand-in for the device's TabActivity under Robolectric, whose own ShadowTabActivity hands out a
 * new TabHost of its own instead of the one in the activity's layout. This shadow lets TabActivity
 * run as on a device (getTabHost() is the layout's @android:id/tabhost, set up with the activity's
 * LocalActivityManager), and getCurrentActivity() is the activity of the current tab. It extends
 * ShadowTabActivity only so that shadowOf(tabActivity) still works.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class TabActivityStandIn extends ShadowTabActivity
{
	@RealObject
	private TabActivity realTabActivity;

	@Implementation
	@Override
	protected TabHost getTabHost()
	{
		return reflector(TabActivityReflector.class, realTabActivity).getTabHost();
	}

	@Implementation
	@Override
	protected TabWidget getTabWidget()
	{
		return reflector(TabActivityReflector.class, realTabActivity).getTabWidget();
	}

	@Override
	protected Activity getCurrentActivity()
	{
		return realTabActivity.getLocalActivityManager().getCurrentActivity();
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector
	{
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}
}
