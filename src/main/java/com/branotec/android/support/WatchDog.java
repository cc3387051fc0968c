/*
 * Times a window that starts at the first Update after construction or Stop; later Updates don't
 * move that start. IsTimedOut reads the clock on each call and is true once the elapsed
 * milliseconds reach the timeout, so a 5000 timeout is reached at exactly 5000 ms.
 */
package com.branotec.android.support;

public class WatchDog 
{
	
	 private long firstTick;
	 private long lastTick;
	 private long udpTimeout;
	 private boolean timeoutStarted;

	 public WatchDog(int timeout)
	 {
		 lastTick = 0;
		 timeoutStarted = false;
		 udpTimeout = timeout;
	 }

	 public boolean IsStarted()
	 {
		 return timeoutStarted;
	 }

	 public void Update()
	 {
		if(!timeoutStarted)
		{
			timeoutStarted = true;
			firstTick = System.currentTimeMillis();
		}
	 }

	 public void Stop()
	 {
		 timeoutStarted = false;
	 }

	 public boolean IsTimedOut()
	 {
		boolean isTimedOut = false;

		if(timeoutStarted)
		{
			lastTick = System.currentTimeMillis();
			long timeDiff = lastTick -firstTick; 

			if(timeDiff >= udpTimeout)
			{
			  	isTimedOut = true;
			}
		}

		return isTimedOut;
	 }
}
