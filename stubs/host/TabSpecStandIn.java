/*
 * Stand-in for the device's TabHost.TabSpec under Robolectric, whose own ShadowTabSpec keeps the
 * indicator and content to itself. This shadow shadows nothing, so TabSpec runs as on a device and
 * the framework's TabHost (see TabHostStandIn) can build each tab's indicator and content.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class TabSpecStandIn
{
}
