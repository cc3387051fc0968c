/*
 * Base class for the package's background tasks. It adds one start method that picks an executor
 * by platform level and logs, rather than throws, when the pool refuses the task.
 */
package com.branotec.android.asynctask;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.branotec.android.Session;

import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractAsyncTask <Params, Progress, Results> extends AsyncTask<Params, Progress, Results> 
{
	private static final String logTag = AbstractAsyncTask.class.getName();
	/**
	 * On Honeycomb and later the shared thread pool lets several tasks run in parallel. If the
	 * pool rejects the task, the exception is only logged and the task never runs.
	 */
	@SuppressLint("NewApi")
	public void Execute (Params... p)
	{
		try 
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, p);
			else
				super.execute(p);
		} 
		catch (RejectedExecutionException ex) {Session.logMessage (logTag, "Too Many Threads At Once.", ex);}
	}
}
