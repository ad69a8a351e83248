/*
 * Builds one PlaceListLinearEntryModel per PlaceList on a background thread, giving each the
 * list's name and color and whether the given place-list item or POI is already in that list. The
 * models are then posted in a PlaceListLinearEntryModelsCreatedEvent on the default EventBus.
 * Membership comes from PlaceListToPlaceListItemDao; if the DAO or a single check fails, the
 * affected entries are marked as not set. Cancellation is checked before the loop, for every list
 * and before posting, and a cancelled task posts nothing.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CreatePlaceListLinearEntryModelsTask extends AsyncTask<Void, Void, Void> {
	private List<PlaceList> mPlaceLists;
	private ServerSideChapter mPoi;
	private PlaceListItem mPlaceListItem;

	/**
	 * Constructor.
	 * 
	 * @param placeLists
	 *            The PlaceList's to create the models for.
	 */
	private CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists) {
		if (placeLists == null) {
			throw new IllegalArgumentException("PlaceLists must not be null!");
		}
		mPlaceLists = placeLists;
	}

	/**
	 * Constructor.
	 * 
	 * @param placeLists
	 *            The PlaceList's to create the models for.
	 * @param placeListItem
	 *            The PlaceListItem to associate with those PlaceList's.
	 */
	public CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists, PlaceListItem placeListItem) {
		// Each public constructor sets exactly one target, either the item or the POI, and rejects
		// null for it.
		this(placeLists);

		if (placeListItem == null) {
			throw new IllegalArgumentException("placeListItem must not be null!");
		}

		mPlaceListItem = placeListItem;
	}

	/**
	 * Constructor.
	 * 
	 * @param placeLists
	 *            The PlaceList's to create the models for.
	 * @param poi
	 *            The POI to associate with those PlaceList's.
	 */
	public CreatePlaceListLinearEntryModelsTask(List<PlaceList> placeLists, ServerSideChapter poi) {
		this(placeLists);

		if (poi == null) {
			throw new IllegalArgumentException("poi must not be null!");
		}

		mPoi = poi;
	}

	/**
	 * Creates the models.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		int count = mPlaceLists.size();
		List<PlaceListLinearEntryModel> result = new ArrayList<PlaceListLinearEntryModel>(count);

		PlaceListToPlaceListItemDao ptopiDao = null;

		// The DAO is needed only for membership checks; both public constructors set one of the
		// two targets, so for them this branch always runs.
		if (mPlaceListItem != null || mPoi != null) {
			try {
				ptopiDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao();
			} catch (SQLException e) {
				TwLog.w(getClass(), "Could not access PlaceListToPlaceListItemDao!");
			}
		}

		if (!isCancelled()) {
			for (int i = 0; i < count; i++) {
				PlaceList list = mPlaceLists.get(i);
				boolean isSet = false;

				if (ptopiDao != null) {
					try {
						// The item is tested before the POI. A SQLException leaves isSet false for
						// this list and the loop continues. Example: lists A, B and C with the
						// item only in B give models whose isSet is false, true, false.
						if (mPlaceListItem != null && ptopiDao.isItemInList(mPlaceListItem, list)) {
							isSet = true;
						} else if (mPoi != null && ptopiDao.isPoiInList(mPoi, list)) {
							isSet = true;
						}
					} catch (SQLException e) {
						TwLog.w(getClass(), "Could not check if item " + (mPoi != null ? mPoi : mPlaceListItem)
								+ " is in list: " + list);
					}
				}

				if (!isCancelled()) {
					result.add(new PlaceListLinearEntryModel(list.getName(), list.getColor(), isSet));
				} else {
					clean();
					return null;
				}
			}
		} else {
			clean();
			return null;
		}

		if (!isCancelled()) {
			EventBus.getDefault().post(new PlaceListLinearEntryModelsCreatedEvent(result));
		}
		// Drops the references to the lists and to the target once the work is done, as every
		// other exit path also does.
		clean();
		return null;
	}

	private void clean() {
		mPlaceListItem = null;
		mPlaceLists = null;
		mPoi = null;
	}
}
