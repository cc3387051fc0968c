/*
 * Stand-in for the device's TabHost under Robolectric, whose own ShadowTabHost keeps tab specs in
 * a list and adds no indicator views. This shadow shadows nothing, so the framework's TabHost runs
 * as on a device: addTab puts the indicator into the TabWidget (a click on it selects the tab),
 * setCurrentTab shows the tab's content in @android:id/tabcontent, hiding the others, and calls
 * the OnTabChangeListener. A tab whose content is an Intent is started by the activity's
 * LocalActivityManager (see LocalActivityManagerStandIn). TabSpecStandIn lets TabSpec run too.
 *
 * Tests get the activity of a tab of the latest tab activity with activityOf(tab), and use the
 * TabHost itself (Robolectric's shadowOf(tabHost) would cast this shadow to ShadowTabHost and fail).
 */
package host;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@SuppressWarnings("deprecation")
@Implements(TabHost.class)
public class TabHostStandIn extends ShadowViewGroup
{
	/** The activity started for tab index {@code tab} of the latest tab activity, or null while that tab was never shown. */
	public static Activity activityOf(int tab)
	{
		TabActivity group = (TabActivity) LocalActivityManagerStandIn.latestGroup();
		// TabHost has no public getter for its specs, so this test helper, which TabHost itself
		// lacks, reads the private mTabSpecs list by reflection.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(group.getTabHost(), "mTabSpecs");
		return group.getLocalActivityManager().getActivity(specs.get(tab).getTag());
	}
}
