/*
 * Removes expired tours from a chapter's child list, then hands the shortened list to the parent
 * class's post-processing. A tour is expired when its expiration-date fact, read as epoch seconds,
 * is at or before the current time. Best-seller tours are switched off for this grid. The static
 * helper builds a tracking string from the event label, a resource postfix, the language and the
 * active A/B tests, and puts it into a booking URL.
 */
package com.garsavex.activities.fragments;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.Analyzer;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ToursFilteringFragment extends FilteringSscGridFragment {

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) {
        // A database error stops filtering part way: chapters already removed stay removed, and
        // the parent hook still runs below.
        try {
            FactDao factDao = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getFactDao();
            // Current time in seconds, because the fact value is compared as epoch seconds rather
            // than milliseconds.
            long now = System.currentTimeMillis() / 1000;
            Iterator<ServerSideChapter> iter = childChapters.iterator();
            while (iter.hasNext()) {
                ServerSideChapter chapter = iter.next();
                Fact fact = factDao.findFact(chapter, getLanguage(), FactType.EXPIRATION_DATE);
                // A chapter with no expiration fact is never removed.
                if (fact != null) {
                    // A value that is not a number is ignored, so that tour stays in the list.
                    try {
                        // filter out expired tours
                        long expiration = Long.parseLong(fact.getValue());
                        if (expiration <= now) {
                            // Removing through the iterator lets the list shrink during the loop
                            // without a ConcurrentModificationException.
                            iter.remove();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs after filtering, so the parent only ever sees tours that have not expired.
        super.onPostProcessChildChapters(parentChapter, childChapters);
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    /**
     * For label L, postfix P and active tests {a=1, b=2}, the result is "L" + P + "_language_" +
     * lang + "_a_test_1_b_test_2". Test order follows the map's iteration order. The string then
     * replaces the tour-launched-from placeholder in the URL.
     */
    public static String formatTourBookingUrl(String url, Analyzer.TourEventLabel label, Context context,
                                              Language lang) {
        // event label + language + active A/B tests for booking URL
        String tourLaunchedFrom = label.name() +
                context.getString(R.string.tour_booking_source_postfix) +
                "_language_" + lang + "_" +
                StringUtils.join(CollectionUtils.flatMap(AbTestConfig.get().getActiveTests(), new Mapper<Map.Entry<String, String>, String>() {
                    @Override
                    public String apply(Map.Entry<String, String> entry) {
                        return entry.getKey() + "_test_" + entry.getValue();
                    }
                }), "_");
        return StringUtils.replaceTourLaunchedFromPlaceholder(url, tourLaunchedFrom);
    }
}
