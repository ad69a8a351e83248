/*
 * Shows places for a virtual chapter, meaning a chapter defined by a list of location types rather
 * than its own content. The chapter is kept out of the path and shows no introduction. Its filter
 * covers only location types and sorting, descends the chapter path, and does not persist changes.
 * On the first load it reads the comma-separated location type IDs from the parent chapter's facts
 * and loads the location types found under the path. From these it builds one options object, with
 * default sorting and only the listed types. That object is installed as the whitelist, the
 * default and the current filter. The map intent drops location IDs, because the path already
 * limits the places.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.PlaceSortOption;
import com.garsavex.models.FactType;
import com.garsavex.models.LocationType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class VirtualChapterGridFragment extends PoiGridFragment {

    public static final String KEY_GRANDPARENT_CHAPTER = "KEY_GRANDPARENT_CHAPTER";
    /**
     * Filled from the fragment arguments in parseArguments.
     */
    private ServerSideChapter grandparentChapter;

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);

        grandparentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_GRANDPARENT_CHAPTER);
    }

    @Override
    protected boolean includeInPath() {
        // don't add this chapter to path as it's virtual
        return false;
    }

    @Override
    protected boolean showIntroduction() {
        return false;
    }

    @Override
    protected boolean filterWithDefaultOptions() {
        // The grid is filtered with the default options built in onLoadingStarted.
        return true;
    }

    @Override
    protected PlaceFilterConfig newPlaceFilterConfig() {
        // The filter is not persisted, so the user's choices here do not carry over to other
        // screens. Descending the path takes in places from sub-chapters as well.
        return new PlaceFilterConfig.Builder()
                .setPersistChanges(false)
                .setGuideId(getGuide().getGuideId())
                .setPath(getSscPath())
                .setDescendPath(true)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .build();
    }

    @Override
    protected void onLoadingStarted(boolean initial) {
        super.onLoadingStarted(initial);

        // Runs only on the initial load, so later reloads keep whatever filter the user has chosen
        // since.
        if (initial) {
            final ServerSideChapter parentChapter = getParentChapter();
            String locationTypeIdsStr = parentChapter.getFactValue(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS);
            // Without the type-ID fact, an error is logged and no default options are set here.
            if (locationTypeIdsStr.isEmpty()) {
                TwLog.e(getClass(), "Could not find " + FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS +
                        " for chapter " + parentChapter.getTitle());
                return;
            }

            final List<LocationType> typesInPath;
            try {
                typesInPath = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES)
                        .getLocationTypeDao()
                        .getTypesInPathForFiltering(getSscPath(), true, parentChapter.getGuideId(), parentChapter.getLanguage());
            } catch (SQLException e) {
                // On a database error, the filter options are also left unset.
                TwLog.e(getClass(), "Failed to load location type IDs in path for filtering!", e);
                return;
            }

            // The fact value is split on commas and each piece is parsed as an integer. For
            // "3,7,x", 3 and 7 are parsed, while "x" is logged and mapped to null.
            final Set<Integer> enabledIds = CollectionUtils.mapUniqueNotNull(Arrays.asList(StringUtils.split(locationTypeIdsStr, ',')), new Mapper<String, Integer>() {
                @Override
                public Integer apply(String key) {
                    try {
                        return Integer.valueOf(key);
                    } catch (NumberFormatException e) {
                        TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + key, e);
                        return null;
                    }
                }
            });
            PlaceFilterOptions options = new PlaceFilterOptions.Builder()
                    .setPlaceSortOption(PlaceSortOption.DEFAULT)
                    .setLocationTypeFilterOptions(CollectionUtils.mapUniqueNotNull(typesInPath, new Mapper<LocationType, LocationTypeFilterOption>() {
                        @Override
                        public LocationTypeFilterOption apply(LocationType key) {
                            try {
                                // A location type becomes a filter option only if its ID is in the
                                // enabled set. With enabled {3,7}, types 3 and 7 get options and
                                // type 5 maps to null.
                                return enabledIds.contains(Integer.valueOf(key.getLocationTypeId())) ? new LocationTypeFilterOption(key.getLocationTypeId()) : null;
                            } catch (NumberFormatException e) {
                                TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + key, e);
                                return null;
                            }
                        }
                    }))
                    .build();
            // The same options act as whitelist, default and current filter, so the grid opens
            // restricted to the chapter's types with default sorting.
            setPlaceFilterOptionsWhitelist(options);
            setDefaultFilterOptions(options);
            // Clears the loading flag once the defaults exist, and before the current options are
            // applied.
            setDefaultFilterOptionsLoadingInProgress(false);
            setPlaceFilterOptions(options);
        }
    }

    @Override
    public Intent newMapIntent() {
        Intent mapIntent = super.newMapIntent();
        // as we filter by SSC path, we don't need to filter by location IDs
        mapIntent.removeExtra("location_ids");
        return mapIntent;
    }
}
