/*
 * Decides, when run, whether a location opens as a sub-guide in GuideStartActivity or as a place
 * detail page in PlaceDetailActivity. The guide database is searched for a POI chapter with
 * children only if limited detail is off, the location is a destination and the view id allows it.
 * A found chapter opens the sub-guide. No chapter, or an SQL failure, falls back to the place
 * detail page. Both paths do nothing if the activity has been collected or its fragment manager is
 * destroyed. A primary color of 0 means no color is forwarded.
 */
package com.garsavex.activities.placedetail;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Runnable for determining if a POI should be opened as a sub-guide.
 */
public final class OpenPoiAsync implements Runnable {
    /**
     * Held weakly so a queued or running task does not keep a finished activity in memory.
     */
    private WeakReference<FragmentActivity> caller;
    private Guide guide;
    private ServerSideChapter chapter;
    private final String sscPath;
    private Location location;
    private int currentViewId;
    private List<? extends Location> allPois;
    private final int primaryColor;
    private final boolean limitedPlaceDetail;

    public OpenPoiAsync(final FragmentActivity caller, final Location location, final int currentViewId,
                        final String sscPath, final Guide guide, final ServerSideChapter chapter,
                        final List<? extends Location> allPoi, final int primaryColor,
                        final boolean limitedPlaceDetail) {
        this.caller = new WeakReference<>(caller);
        this.location = location;
        this.currentViewId = currentViewId;
        this.sscPath = sscPath;
        this.guide = guide;
        this.chapter = chapter;
        this.allPois = allPoi;
        this.primaryColor = primaryColor;
        this.limitedPlaceDetail = limitedPlaceDetail;
    }

    @Override
    public void run() {
        // A view id of exactly 1000000101 skips the chapter lookup; any other id allows it.
        if (!limitedPlaceDetail && location.isDestination() && currentViewId != 1000000101) {
            try {
                ServerSideChapterDao serverSideChapterDao = DBHelperFactory.getHelper(this.guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao();
                ServerSideChapter poiChapter = serverSideChapterDao.findPoiChapterWithChildren(
                        location.getLocationId(), guide.getGuideId(), guide.getLanguage());

                if (poiChapter != null) {
                    openAsSubGuide(poiChapter);
                    return;
                }
            } catch (SQLException e) {
                // The failure is only logged, and control falls through to openAsPoi so the user
                // still sees the place.
                TwLog.e(getClass(), "Could not determine whether this POI is available as a sub-guide!");
            }
        }

        openAsPoi();
    }

    /**
     * Linear scan returning the first match, or -1 when the list is null or lacks the id. For
     * example, ids [7,12,12] searched for 12 give 1.
     */
    private static int indexOfLocationId(int locationId, final List<? extends Location> allPois) {
        if (allPois != null) {
            for (int n = 0, j = allPois.size(); n < j; ++n) {
                if (allPois.get(n).getLocationId() == locationId) {
                    return n;
                }
            }
        }

        return -1;
    }

    /**
     * A null or empty list is replaced by a one-item list of this location, so the index is then
     * 0. A non-empty list without the location passes -1.
     */
    private void openAsPoi() {
        FragmentActivity caller = this.caller.get();

        // Starting an activity from a destroyed host is avoided by returning early; the fragment
        // manager state stands in for the host's lifecycle.
        if (caller == null
                || caller.getSupportFragmentManager() == null
                || caller.getSupportFragmentManager().isDestroyed()) {
            return;
        }

        // Normalize POIs list
        allPois = (allPois == null || allPois.isEmpty()) ?
                Collections.singletonList(location) : allPois;

        // Generate PlaceDetailItem list
        final List<PlaceDetailItem> itemList = PlaceDetailItem.newItemListFromLocations(allPois);

        // Open PlaceDetail view for this POI
        final Intent poiIntent =
                PlaceDetailActivity.newPlaceDetailIntent(
                        caller, guide, chapter, null, itemList,
                        indexOfLocationId(location.getLocationId(), allPois),
                        limitedPlaceDetail);

        // The extra is added only when a color was given, so the detail page sees no key rather
        // than 0.
        if (primaryColor != 0) {
            poiIntent.putExtra(PlaceDetailActivity.KEY_PRIMARY_COLOR, primaryColor);
        }

        caller.startActivity(poiIntent);
    }

    private void openAsSubGuide(final ServerSideChapter poiChapter) {
        FragmentActivity caller = this.caller.get();

        // Open subChapter in a new Activity
        if (caller == null || caller.getSupportFragmentManager().isDestroyed()) {
            return;
        }

        final Intent poiGuideStartIntent;
        // sscPath is forwarded unchanged so the sub-guide opens at the same chapter path.
        poiGuideStartIntent = GuideStartActivity.newIntent(guide, poiChapter, sscPath, caller);

        // The same nonzero-color rule as openAsPoi, but the extra is attached by ActivityHelper
        // instead of by a key set here.
        if (primaryColor != 0) {
            ActivityHelper.addPrimaryColorToIntent(primaryColor, poiGuideStartIntent);
        }

        caller.startActivity(poiGuideStartIntent);
    }
}
