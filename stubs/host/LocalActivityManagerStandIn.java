/*
 * Stand-in for the device's LocalActivityManager (what a TabActivity uses to run the activities of
 * its tabs inside its own window) under Robolectric, where the real one fails in
 * ActivityThread.startActivityNow. Each embedded activity is run by Robolectric's ActivityController
 * with the tab's Intent and the tab activity as its parent (getParent()); its window is handed to
 * the TabHost, which puts its decor view into @android:id/tabcontent. As on a device, in single
 * mode only the current embedded activity is resumed: starting another one pauses it, and the
 * group's resume, pause, stop and destroy reach the embedded activities.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
@Implements(LocalActivityManager.class)
public class LocalActivityManagerStandIn
{
	// The states of LocalActivityManager.
	static final int INITIALIZING = 0, CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

	private static Activity latestGroup;

	@RealObject
	private LocalActivityManager realManager;

	private final Map<String, Record> records = new LinkedHashMap<>();
	private Record resumed;
	private int state = INITIALIZING;

	private static class Record
	{
		final String id;
		final Intent intent;
		final ActivityController<? extends Activity> controller;
		int state = INITIALIZING;

		Record(String id, Intent intent, ActivityController<? extends Activity> controller)
		{
			this.id = id;
			this.intent = intent;
			this.controller = controller;
		}
	}

	/** The activity whose LocalActivityManager was created last. */
	static Activity latestGroup()
	{
		return latestGroup;
	}

	@Resetter
	public static void reset()
	{
		latestGroup = null;
	}

	@Implementation
	protected void dispatchCreate(Bundle state)
	{
		// The saved-state Bundle is ignored here, so embedded activities are never restored from
		// it, unlike the real dispatchCreate.
		latestGroup = ReflectionHelpers.getField(realManager, "mParent");
		this.state = CREATED;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent)
	{
		if (state == INITIALIZING)
			throw new IllegalStateException("Activities can't be added until the containing group has been created.");

		Record record = records.get(id);
		if (record != null && (!record.intent.filterEquals(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0))
		{
			destroy(record);
			record = null;
		}
		if (resumed != null && resumed != record && state == RESUMED)
			moveTo(resumed, STARTED);
		if (record == null)
		{
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			Class<? extends Activity> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("No activity " + intent.getComponent(), e);
			}
			record = new Record(id, intent, Robolectric.buildActivity(type, intent));
			shadowOf(record.controller.get()).setParent(parent);
			records.put(id, record);
		}
		moveTo(record, state);
		resumed = record;
		return record.controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id)
	{
		Record record = records.get(id);
		return record == null ? null : record.controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity()
	{
		return resumed == null ? null : resumed.controller.get();
	}

	@Implementation
	protected String getCurrentId()
	{
		return resumed == null ? null : resumed.id;
	}

	@Implementation
	protected void dispatchResume()
	{
		state = RESUMED;
		if (resumed != null)
			moveTo(resumed, RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing)
	{
		state = STARTED;
		if (resumed != null)
			moveTo(resumed, STARTED);
	}

	@Implementation
	protected void dispatchStop()
	{
		state = CREATED;
		for (Record record : records.values())
			moveTo(record, CREATED);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing)
	{
		for (Record record : new ArrayList<>(records.values()))
			destroy(record);
		resumed = null;
		state = DESTROYED;
	}

	/** Walks an embedded activity to the state wanted, as LocalActivityManager.moveToState does. */
	private static void moveTo(Record record, int wanted)
	{
		if (record.state == INITIALIZING)
		{
			record.controller.create().start().postCreate(null);
			record.state = STARTED;
			if (wanted != RESUMED)
				return;
		}
		if (record.state == CREATED && wanted > CREATED)
		{
			record.controller.restart();
			record.state = STARTED;
		}
		if (record.state == STARTED && wanted == RESUMED)
		{
			record.controller.resume().postResume();
			record.state = RESUMED;
		}
		if (record.state == RESUMED && wanted < RESUMED)
		{
			record.controller.pause();
			record.state = STARTED;
		}
		if (record.state == STARTED && wanted == CREATED)
		{
			record.controller.stop();
			record.state = CREATED;
		}
	}

	private void destroy(Record record)
	{
		if (record.state != INITIALIZING)
		{
			moveTo(record, CREATED);
			record.controller.destroy();
		}
		records.remove(record.id);
		if (resumed == record)
			resumed = null;
	}
}
