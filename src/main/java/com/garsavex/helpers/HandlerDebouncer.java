package com.garsavex.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A true debouncer implementation that uses off-the-shelf mechanisms instead of doing the throttling logic manually.
 *
 * IMPORTANT: The class is NOT thread-safe!
 */
public class HandlerDebouncer
{
	private final Handler handler;

	public final long timeMilliseconds;

	/**
	 * @param time number of units for which a message should be delayed;
	 * @param timeUnit the unit of time for the delay.
	 * @param handler the handler to delay messages with
	 */
	public HandlerDebouncer(long time, TimeUnit timeUnit, Handler handler)
	{
		this.handler = handler;
		// Truncates to whole milliseconds, e.g. 1500 microseconds become 1.
		this.timeMilliseconds = TimeUnit.MILLISECONDS.convert(time, timeUnit);
	}

	/**
	 * @param time number of units for which a message should be delayed;
	 * @param timeUnit the unit of time for the delay.
	 */
	public HandlerDebouncer(long time, TimeUnit timeUnit)
	{
		this(time, timeUnit, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Debounces a runnable method for the given time. I.e. removes all pending event callbacks (if any) and delays this one.
	 * @param event the message to debounce
	 */
	public void debounce(Runnable event)
	{
		// With a 300 ms delay, calls at 0, 100 and 200 ms run only the last runnable, at 500 ms.
		removeCallbacks();

		this.handler.postDelayed(event, timeMilliseconds);
	}

	/**
	 * Removes all pending callbacks and messages of the handler.
	 */
	public void removeCallbacks()
	{
		// Clears everything on this handler, including posts from other code if the handler is
		// shared.
		this.handler.removeCallbacksAndMessages(null);
	}
}
