/*
 * Holds the launching activity through a weak reference, so a running task does not keep the
 * activity from being garbage collected. Subclasses read it through the two accessors.
 */
package com.branotec.android.asynctask;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class AbstractWeakReferenceAsyncTask <Params, Progress, Results> extends AbstractAsyncTask<Params, Progress, Results> 
{
	protected WeakReference<Activity> weakActivity;

	public AbstractWeakReferenceAsyncTask (final Activity activity)
	{
		weakActivity = new WeakReference<Activity>(activity);
	}
	public boolean ActivityNotNull ()
	{
		if (weakActivity.get() != null) return true;
		else return false;
	}
	/**
	 * Returns null once the activity has been collected, so callers check ActivityNotNull first or
	 * handle null.
	 */
	protected Activity GetActivity ()
	{
		return weakActivity.get();
	}
}
