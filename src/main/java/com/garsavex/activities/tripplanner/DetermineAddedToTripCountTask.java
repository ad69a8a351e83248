package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Recomputes the added-to-trip count in the background, either by item ID or by location ID.
 * Nothing is returned.
 */
public class DetermineAddedToTripCountTask extends AsyncTask<Void, Void, Void> {
	private UUID mPlaceListItemId;
	private int mLocationId;
	private int mGuideId;
	private long mUserId;
	
	private DetermineAddedToTripCountTask(int guideId, long userId) {
		mGuideId = guideId;
		mUserId = userId;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param placeListItemId The ID of the PlaceListItem to determine the count of added includes.
	 */
	public DetermineAddedToTripCountTask(UUID placeListItemId, int guideId, long userId) {
		this(guideId, userId);
		mPlaceListItemId = placeListItemId;
	}

	/**
	 * Constructor.
	 * 
	 * @param locationId The GarsaVex POI ID to determine the count of added includes.
	 */
	public DetermineAddedToTripCountTask(int locationId, int guideId, long userId) {
		this(guideId, userId);
		mLocationId = locationId;
	}

	/**
	 * Determines the count.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A non-null item ID takes precedence. Otherwise the location ID is used, which is 0
			// if the item ID constructor got null.
			if (mPlaceListItemId != null) {
				TripPlannerDataHelper.determineAddedToTripCount(mPlaceListItemId, mGuideId, mUserId);
			} else {
				TripPlannerDataHelper.determineAddedToTripCount(mLocationId, mGuideId, mUserId);
			}
		} catch (SQLException e) {
			// An SQL failure is only logged, and clean still runs.
			TwLog.w(getClass(), "Could not determine added to trip count for "
					+ (mPlaceListItemId != null ? mPlaceListItemId : mLocationId) + ".", e);
		}
		
		clean();
		return null;
	}
	
	/**
	 * Resets every field once the count has been determined or has failed.
	 */
	private void clean() {
		mLocationId = 0;
		mPlaceListItemId = null;
		mGuideId = 0;
		mUserId = 0;
	}
}
