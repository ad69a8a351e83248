package com.garsavex.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Publisher;
import com.garsavex.network.api.GuideInfoResponse;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The fragment with quick facts for the guide. */
public class QuickFactsFragment extends AbstractFragment implements BestAvailableLocationListener {

/** Enum describing the direction of the colors in the scrim. */
public enum ScrimOrientation { TOP_TO_BOTTOM, BOTTOM_TO_TOP }

/** Distance formatter. */
private DistanceFormatter mDistanceFormatter;

/** The time formatter used to show the current time. */
private DateFormat mTimeFormat;

/** Progress for the time. */
private View mQuickFactTimeProgress;

/** The current time. */
private TextView mQuickFactTimeText;

/** Distance icon */
private ImageView mQuickFactsDistanceIcon;

/** Progress for the distance. */
private View mQuickFactDistanceProgress;

/** The distance from the user's location to the location. */
private TextView mQuickFactDistanceText;

/** Publisher logo image view. */
private ImageView mPublisherBrandLogo;

/** Guide to display facts for. */
private Guide mGuide;

/** Broadcast receiver to update the time display every minute. */
private TimeUpdateReceiver mTimeUpdateReceiver;

/** Calendar for the current time */
private Calendar mGuideCalendar;

/** The api response for the guide info. */
private GuideInfoResponse guideInfoResponse;

/** Consumer notified when a guide info response has been received. */
private Consumer<GuideInfoResponse> mGuideInfoResponseConnectionListener;

/** Whether this fragment will use a top-to-bottom scrim or a bottom-to-top scrim. */
private ScrimOrientation mScrimOrientation;

/**
 * Sets up the formatters and the time receiver, and defaults the scrim direction.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// initialize members
	mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
	mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
	mTimeUpdateReceiver = new TimeUpdateReceiver();

	// The scrim orientation may already have been set through setScrimOrientation before onCreate,
	// so the default applies only when it is still unset.
	if (mScrimOrientation == null) {
		mScrimOrientation = ScrimOrientation.TOP_TO_BOTTOM;
	}
}

/**
 * Main initializations of the fragment.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// The base class inflates the layout into mContentView, which the lookups below depend on.
	super.onCreateView(inflater, container, savedInstanceState); // sets up the content view

	// get the actual views
	mQuickFactTimeProgress = findViewById(R.id.QuickFactTime_Progress);
	mQuickFactTimeText = (TextView) findViewById(R.id.QuickFactTime_Text);
	mQuickFactsDistanceIcon = (ImageView) findViewById(R.id.QuickFactDistance_Icon);
	mQuickFactDistanceProgress = findViewById(R.id.QuickFactDistance_Progress);
	mQuickFactDistanceText = (TextView) findViewById(R.id.QuickFactDistance_Text);
	mPublisherBrandLogo = (ImageView) findViewById(R.id.PublisherBrandLogo);

	// set the view properties if the guide was already set, e.g. screen rotation or fragment re-attach
	if (mGuide != null) {
		loadQuickFacts();
	} else {
		// The content stays hidden until a guide is given; setGuide then calls loadQuickFacts,
		// which makes it visible.
		mContentView.setVisibility(View.INVISIBLE);
	}

	// attach scrim orientation
	applyScrimOrientation();

	// start listening for the time update
	getActivity().getApplicationContext().registerReceiver(mTimeUpdateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));


	return mContentView;
}

@Override
public void onResume() {
	super.onResume();

	// start listening for location updates (stops occur in pause)
	LocationManager.getInstance().addListener(this);

	// load guide info
	if (shouldReloadGuideInfo()) {
		loadGuideInfo();
	}
}

@Override
public void onPause() {

	// cancel location updates for this activity
	LocationManager.getInstance().removeListener(this);

	super.onPause();
}

@Override
public void setUserVisibleHint(boolean isVisibleToUser) {
	super.setUserVisibleHint(isVisibleToUser);
	if (isVisibleToUser) {

		// update guide info when making this fragment visible, e.g. on app navigation
		if (shouldReloadGuideInfo()) {
			loadGuideInfo();
		}
	}
}

@Override
public void onDestroyView() {

	// stop hearing time updates
	try {
		// The receiver was registered on the application context, so it has to be unregistered on
		// that same context.
		getActivity().getApplicationContext().unregisterReceiver(mTimeUpdateReceiver);
	} catch (IllegalArgumentException e) {

		// can happen if receiver was never registered
		TwLog.v(getClass(), "Time update receiver already unregistered.");
	}

	// release view references
	mQuickFactTimeProgress = null;
	mQuickFactTimeText = null;
	mQuickFactDistanceProgress = null;
	mQuickFactDistanceText = null;
	mPublisherBrandLogo = null;

	super.onDestroyView();
}

@Override
protected int getContentViewResourceId() {
	return R.layout.fragment_quick_facts;
}

/**
 * Called when the location has changed - update distance display in these cases.
 */
@Override
public void onLocationChanged(Location location) {
	// Only the first fix is used. onResume adds the listener again, so the distance refreshes once
	// per resume.
	LocationManager.getInstance().removeListener(this);

	// update the distance display
	if (mGuide != null) {
		updateDistanceDisplay(location);
	}
}

/** Set the Guide */
public void setGuide(Guide guide) {

	// skip if nothing has changed
	if (mGuide != null && guide.getGuideId() == mGuide.getGuideId()) {
		TwLog.v(getClass(), "Facts already loaded for this guide.");
	} else {

		// load the facts with the views
		mGuide = guide;

		// only load the facts if the view exists
		if ((mContentView != null)) {
			loadQuickFacts();
		}
	}
}

/**
 * Set the consumer to be notified when a guide info response has been received.
 */
public void setGuideInfoListener(Consumer<GuideInfoResponse> guideInfoListener) {
	mGuideInfoResponseConnectionListener = guideInfoListener;
}

/**
 * Set the scrim orientation and update the view if necessary.
 */
public void setScrimOrientation(ScrimOrientation orientation) {
	mScrimOrientation = orientation;
	if (mContentView != null) {
		applyScrimOrientation();
	}
}

/**
 * Choose and apply the orientation-appropriate drawable to the content view.
 */
private void applyScrimOrientation() {
	// Needs mContentView, so callers only run this once the view exists.
	mContentView.setBackgroundResource(
			mScrimOrientation == ScrimOrientation.TOP_TO_BOTTOM ?
					R.drawable.bg_scrim_top_to_bottom : R.drawable.bg_scrim_bottom_to_top
	);
}

/**
 * Load quick facts for the guide
 */
private void loadQuickFacts() {

	// logo
	mPublisherBrandLogo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(mGuide.getMainPublisher()));
	// The logo is hidden for Publisher.NONE. Its resource is still set first.
	mPublisherBrandLogo.setVisibility(mGuide.getMainPublisher() != Publisher.NONE ? View.VISIBLE : View.GONE);

	// make quick facts visible
	mContentView.setVisibility(View.VISIBLE);

	// update distance display
	updateDistanceDisplay(LocationManager.getInstance().getLastKnownLocation());

	// see if we have a time zone for the guide
	String timeZoneId = UserSharedPreferences.get().getGuideTimeZoneId(mGuide.getLocationId());
	if (timeZoneId != null) {

		// set up the calendar
		mGuideCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
		// The shared formatter gets the guide's time zone, so formatted times show the local time
		// at the guide's location.
		mTimeFormat.setTimeZone(mGuideCalendar.getTimeZone());

		// we have the time zone
		mQuickFactTimeProgress.setVisibility(View.INVISIBLE);
		mQuickFactTimeText.setVisibility(View.VISIBLE);
		updateTimeDisplay();
	} else {

		// we don't have a time zone yet, so show progress
		mQuickFactTimeProgress.setVisibility(View.VISIBLE);
		mQuickFactTimeText.setVisibility(View.INVISIBLE);
	}

	// load guide info related to the guide
	loadGuideInfo();
}

/**
 * Determines whether GuideInfo must be reloaded: the view must still exist, a guide must be set,
 * and either no guide info has been received yet or it was received for a different guide.
 *
 * @return Whether GuideInfo needs to be reloaded.
 */
public boolean shouldReloadGuideInfo() {
	// Guide info is requested again only when no response has been stored, or the stored one is
	// for another guide id. This stops onResume and visibility changes from repeating the same
	// request.
	return !isViewDestroyed() && mGuide != null &&
			((guideInfoResponse == null || (guideInfoResponse.getGuideId() != mGuide.getGuideId())));
}

/**
 * Loads guide data for the current guide.
 */
public void loadGuideInfo() {
	if (mGuide != null) {
		// The result comes back through GuideInfoListener, which changes views only by posting to
		// the UI thread.
		GuideManager.getInstance().getGuideInfo(
				mGuide.getGuideId(),
				getLanguage(),
				new GuideInfoListener()
		);
	}
}

/**
 * Updates the distance display.
 */
private void updateDistanceDisplay(Location currentLocation) {
	LocationManager locationManager = LocationManager.getInstance();

	// Without location permission, the icon, progress and text are all hidden.
	if (!locationManager.hasLocationPermission()) {

		// hide distance
		mQuickFactsDistanceIcon.setVisibility(View.GONE);
		mQuickFactDistanceProgress.setVisibility(View.GONE);
		mQuickFactDistanceText.setVisibility(View.GONE);
	} else {
		mQuickFactsDistanceIcon.setVisibility(View.VISIBLE);
		mQuickFactDistanceProgress.setVisibility(View.VISIBLE);

		// A latitude or longitude of exactly 0 counts as no fix. The progress view then stays
		// visible and the old text is left in place.
		if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {

			// compute distance
			float[] distance = new float[1];
			Location.distanceBetween(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(),
					mGuide.getLatitude(),
					mGuide.getLongitude(),
					distance
			);

			// update the display
			mQuickFactDistanceProgress.setVisibility(View.INVISIBLE);
			mQuickFactDistanceText.setVisibility(View.VISIBLE);
			// distanceBetween writes the distance in meters into element 0.
			mQuickFactDistanceText.setText(mDistanceFormatter.format(distance[0], DistanceUnit.METERS));
		}
	}
}

/**
 * Updates the time (at the location) display.
 */
private void updateTimeDisplay() {
	mQuickFactTimeText.setText(mTimeFormat.format(mGuideCalendar.getTime()));
}

/**
 * Listens for the time changed intent to update the time display each minute.
 */
private class TimeUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// update the time display
		if (mGuideCalendar != null) {
			// The calendar is read from the clock again on each ACTION_TIME_TICK, so missed ticks
			// do not leave the shown time behind.
			mGuideCalendar.setTimeInMillis(System.currentTimeMillis());
			updateTimeDisplay();
		}
	}
}

/**
 * Loads data for the Guide that this activity shows quick facts for.
 */
private class GuideInfoListener implements Consumer<GuideInfoResponse> {

@Override
public void consume(final GuideInfoResponse response) {
	// Responses that fail, are null, or arrive after the view is gone are dropped.
	// guideInfoResponse then stays unchanged, so shouldReloadGuideInfo asks again later.
	if (!isViewDestroyed() && response != null && response.isApiStatusOK()
			&& mGuide != null && response.getGuideId() == mGuide.getGuideId()) {

		// remember the response
		guideInfoResponse = response;

		// save the time zone
		String timeZoneId = response.getTimeZoneId();
		// A missing time zone clears the calendar, which stops the tick updates and hides the
		// time.
		mGuideCalendar = timeZoneId == null ? null : Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

		// set the time format to use the time zone
		if (mGuideCalendar != null) {
			mTimeFormat.setTimeZone(mGuideCalendar.getTimeZone());
		}

		// update the view
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked again because the view may be destroyed before the posted runnable runs.
				if (!isViewDestroyed()) {

					// we have an update (if we have the data)
					mQuickFactTimeProgress.setVisibility(View.INVISIBLE);
					if (mGuideCalendar != null) {
						mQuickFactTimeText.setVisibility(View.VISIBLE);
						updateTimeDisplay();
					} else {
						mQuickFactTimeText.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// notify the consumer
		if (mGuideInfoResponseConnectionListener != null) {
			mGuideInfoResponseConnectionListener.consume(response);
		}
	}
}

}

}
