/*
 * Opens the top-level POI search screen inside the chapter activity with its own layout. One
 * newIntent carries only the chapter extras; the other adds the default and current filter
 * options, a filter whitelist, and check-in and check-out dates under separate keys.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.TopLevelGuidePoiSearchFragment;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.util.Date;

public class TopLevelGuidePoiSearchActivity extends SscActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return TopLevelGuidePoiSearchFragment.class;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, Activity caller)
    {
        return SscActivity.newIntent(guide, parentChapter, sscPath, caller, TopLevelGuidePoiSearchActivity.class);
    }

    /**
     * Builds the basic chapter intent first, then adds the search state; the STATE_ prefixed keys
     * name the default and current filters so the fragment can start from both.
     */
    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, PlaceFilterOptions defaultOptions, PlaceFilterOptions currentOptions, PlaceFilterOptions placeFilterOptionsWhitelist, Date accommodationBookingCheckInDate, Date accommodationBookingCheckOutDate, Activity caller)
    {
        final Intent result = SscActivity.newIntent(guide, parentChapter, sscPath, caller, TopLevelGuidePoiSearchActivity.class);
        result.putExtra("STATE_DEFAULT_PLACE_FILTER_OPTIONS", defaultOptions);
        result.putExtra("STATE_PLACE_FILTER_OPTIONS", currentOptions);
        result.putExtra("KEY_PLACE_FILTER_OPTIONS_WHITELIST", placeFilterOptionsWhitelist);
        result.putExtra("KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE", accommodationBookingCheckInDate);
        result.putExtra("KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE", accommodationBookingCheckOutDate);
        return result;
    }

    /**
     * Overrides the default single-fragment layout with the place search layout.
     */
    @Override
    public int getLayoutResId()
    {
        return R.layout.activity_place_search;
    }
}
