package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

import com.garsavex.helpers.TwLog;

import java.util.concurrent.TimeUnit;

/**
 * A free preview that lasts a number of hours from the first time the guide's restrictions are
 * loaded after its download. Once the time is up the guide is restricted locally
 * ("pgr_is_guide_restricted_local" = "1"). The clock is checked on every load and every hook, so
 * the restriction takes effect without any alarm.
 */
public class RestrictionByHoursSinceGuideDownloadHandler implements RestrictionModeHandler {

	/**
	 * Length of the preview in {@link #getRestrictionTimeUnit()}, as given by the guide's data.
	 */
	private static final String KEY_RESTRICTION_TIMEOUT = "pgr_restriction_timeout_hours";
	/**
	 * When the preview started, in milliseconds since the epoch; written by this handler.
	 */
	private static final String KEY_RESTRICTION_START_TIME = "pgr_restriction_start_time_millis";
	private static final String KEY_IS_GUIDE_RESTRICTED_LOCAL = "pgr_is_guide_restricted_local";
	/**
	 * Used when the guide's data gives no valid timeout.
	 */
	private static final long DEFAULT_RESTRICTION_TIMEOUT = 48;

	/**
	 * @return the length of the preview in {@link #getRestrictionTimeUnit()}.
	 */
	public static long getRestrictionTimeout(Bundle metaData) {
		String timeout = metaData.getString(KEY_RESTRICTION_TIMEOUT);
		if (timeout != null) {
			try {
				return Long.parseLong(timeout.trim());
			} catch (NumberFormatException e) {
				TwLog.e(RestrictionByHoursSinceGuideDownloadHandler.class, "Can't parse restriction timeout: " + timeout);
			}
		}
		return DEFAULT_RESTRICTION_TIMEOUT;
	}

	public static TimeUnit getRestrictionTimeUnit() {
		return TimeUnit.HOURS;
	}

	/**
	 * @return the milliseconds left of the preview, 0 once it is over. Before the preview has
	 * started, the whole length.
	 */
	public static long getRemainingTime(Bundle metaData) {
		long timeoutMillis = TimeUnit.MILLISECONDS.convert(getRestrictionTimeout(metaData), getRestrictionTimeUnit());
		String startTime = metaData.getString(KEY_RESTRICTION_START_TIME);
		if (startTime == null) {
			return timeoutMillis;
		}
		return Math.max(0, Long.parseLong(startTime) + timeoutMillis - System.currentTimeMillis());
	}

	/**
	 * Starts the preview clock on the first load, then restricts the guide once the time is up.
	 */
	@Override
	public boolean initialize(Bundle metaData, long userId, Context context) {
		boolean changed = false;
		if (metaData.getString(KEY_RESTRICTION_START_TIME) == null) {
			metaData.putString(KEY_RESTRICTION_START_TIME, String.valueOf(System.currentTimeMillis()));
			changed = true;
		}
		return restrictIfExpired(metaData) || changed;
	}

	/**
	 * Nothing is kept outside the guide's own data, which goes with the guide.
	 */
	@Override
	public void onClearDeletedGuideRestrictions(Context context, Bundle metaData) {
	}

	@Override
	public boolean onResume(Bundle metaData) {
		return restrictIfExpired(metaData);
	}

	@Override
	public boolean onPause(Bundle metaData) {
		return restrictIfExpired(metaData);
	}

	@Override
	public boolean onGuideOpened(Bundle metaData) {
		return restrictIfExpired(metaData);
	}

	@Override
	public boolean onGuideClosed(Bundle metaData) {
		return restrictIfExpired(metaData);
	}

	@Override
	public boolean onPoiDetailViewed(Bundle metaData) {
		return restrictIfExpired(metaData);
	}

	/**
	 * @return true when this call restricted the guide.
	 */
	private static boolean restrictIfExpired(Bundle metaData) {
		if (!"1".equals(metaData.getString(KEY_IS_GUIDE_RESTRICTED_LOCAL)) && metaData.getString(KEY_RESTRICTION_START_TIME) != null
				&& getRemainingTime(metaData) == 0) {
			metaData.putString(KEY_IS_GUIDE_RESTRICTED_LOCAL, "1");
			return true;
		}
		return false;
	}
}
