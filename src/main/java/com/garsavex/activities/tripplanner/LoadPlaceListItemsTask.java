/*
 * Loads the ordered items of a PlaceList in the background and turns them into
 * PlaceListItemCardModels for the trip planner. It takes exactly three params, PlaceList, Guide
 * and Context, reads the mappings from the core database and POI records from the guide's own
 * database, resolves a POI for each location item and drops separators. The result goes out as one
 * PlaceListItemsLoadedEvent on the default EventBus, together with the mappings, an item-ID-to-POI
 * map and a fallback chapter. Bad params, cancellation or a database error, other than in the
 * fallback lookup, end the task without posting.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

public class LoadPlaceListItemsTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		if (params == null || params.length != 3 || !(params[0] instanceof PlaceList) || !(params[1] instanceof Guide)
				|| !(params[2] instanceof Context)) {
			TwLog.w(getClass(), "Invalid parameters! Expected PlaceList, Guide, Context, got: "
					+ Arrays.toString(params));
			return null;
		}

		PlaceList list = (PlaceList) params[0];
		Guide guide = (Guide) params[1];
		Context context = (Context) params[2];
		List<PlaceListToPlaceListItem> ptois = null;
		DatabaseHelper coreDbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

		try {
			// refresh the list before loading its ordered mappings
			coreDbHelper.getPlaceListDao().refresh(list);
			// The mappings come back in list order, and that order is kept in both the mapping
			// list and the card models.
			ptois = coreDbHelper.getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(list);
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load PlaceListItems for PlaceList: " + list, e);
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		int mappingCount = ptois.size();
		List<PlaceListItemCardModel> itemCardModels = new ArrayList<PlaceListItemCardModel>(mappingCount);
		// holds POIs by the ID of their PlaceListItem
		Map<UUID, ServerSideChapter> itemToPoiMap = new HashMap<UUID, ServerSideChapter>(mappingCount);
		ServerSideChapterDao poiDao = null;

		try {
			// POIs live in a per-guide database opened by guide ID; if it cannot be opened the
			// task ends, because location items could not be resolved.
			poiDao = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao();
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not access ServerSideChapter records!", e);
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		// A missing fallback chapter is not fatal: the lookup failure is logged and null goes into
		// the event.
		ServerSideChapter fallbackChapter = null;
		try {
			// The last argument is picked by whether the guide is a city guide.
			fallbackChapter = poiDao.findServerSideChapter(guide.getGuideId(), guide.getTripId(),
					guide.getLanguage(), guide.isCity() ? 1000000004 : 1000000114);
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not find fallback chapter!", e);
		}
		PreviewRestrictionManager prm = PreviewRestrictionManager.getInstance();
		boolean isGuideRestricted = prm.isGuideRestricted();
		boolean showRestrictedPoisAsLocked = prm.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED;

		
		// create item card models
		ListIterator<PlaceListToPlaceListItem> ptoiIterator = ptois.listIterator();
		while (ptoiIterator.hasNext()) {
			if (isCancelled()) {
				return null;
			}

			PlaceListToPlaceListItem ptoi = ptoiIterator.next();
			PlaceListItem item = ptoi.getPlaceListItem();

			// determine card description according to item type
			ServerSideChapter poi = null;
			boolean isSeparator = false, 
					isUnavailable = false,
					isRestricted = false;
			String description = null;

			// Any type other than these three leaves the description null and all three flags
			// false.
			switch (item.getType()) {
			case GARSAVEX_LOCATION:
				try {
					poi = TripPlannerDataHelper.getPoiForItem(item, guide.getGuideId(), guide.getLanguage());
				} catch (SQLException e) {
					TwLog.w(getClass(), "Could not find POI for PlaceListItem: " + ptoi);
				}
				if (poi != null) {
					itemToPoiMap.put(item.getPlaceListItemId(), poi);
					// A POI is shown locked only when all three hold: the display mode is LOCKED,
					// the guide is restricted and the POI itself is preview-restrictable.
					isRestricted = showRestrictedPoisAsLocked && isGuideRestricted && poi.isPreviewRestrictable();
					description = poi.getCategorySubName();
				} else {
					// A lookup error and a missing POI both land here, so the card is marked
					// unavailable, the item gets no map entry and its description stays null.
					isUnavailable = true;
				}
				break;
			case PIN:
				description = context.getString(R.string.common_pin);
				break;
			case SEPARATOR:
				isSeparator = true;
				break;
			}

			// remove separators from the list
			if (isSeparator) {
				// Removing separators from the mapping list, as well as skipping their cards,
				// keeps both lists aligned. Mappings A, separator, B leave mappings A, B and cards
				// A, B, so index i in one matches index i in the other. This is also why
				// isSeparator is always false when a model is built.
				ptoiIterator.remove();
				continue;
			}

			// create model
			itemCardModels.add(new PlaceListItemCardModel(
					ptoi.getPlaceListToPlaceListItemId(), 
					isSeparator, 
					item.getStringData(PlaceListItemDataType.NAME),
					description, 
					list.getColor(), 
					TripPlannerDecorationHelper.getHeroImagePath(item, guide.getGuideId(), context),
					TripPlannerDecorationHelper.getHeroImageResId(item), 
					TripPlannerDecorationHelper.getMapShapeResId(item), 
					TripPlannerDecorationHelper.getMapIconResId(item),
					isUnavailable,
					isRestricted));
		}

		if (isCancelled()) {
			return null;
		}

		EventBus.getDefault().post(
				new PlaceListItemsLoadedEvent(list, ptois, itemToPoiMap, itemCardModels, fallbackChapter));

		return null;
	}
}
