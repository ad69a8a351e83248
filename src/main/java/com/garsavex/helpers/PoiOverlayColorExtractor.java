package com.garsavex.helpers;

import android.graphics.Color;
import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Utility class that is able to extract overlay colors
 * from a POI's facts.
 */
public class PoiOverlayColorExtractor {

    /**
     * Utility class, do not instantiate.
     */
    private PoiOverlayColorExtractor() {
        // Throws even when the constructor is reached by reflection.
        throw new InstantiationError("This class should not be instantiated!");
    }

    /**
     * Locally queries for the given POI's facts and tries to extract any
     * contained overlay color definitions to a list of integers. Never returns {@code null}.
     * @param poi a POI that has to have a local database with the required facts already present.
     * @return a list of rgb integer color values for each valid color definition.
     */
    public static List<Integer> extract(final ServerSideChapter poi) {
        if(null == poi) {
            throw new IllegalArgumentException("The poi must not be null!");
        }
        // Only chapters that report being a POI can carry overlay facts.
        if(!poi.isPoi()) {
            throw new RuntimeException("The POI must not be null!");
        }
        List<Integer> colors;
        try {
            // The query already filters by type. extract(Collection) filters again, so it also
            // accepts unfiltered fact lists.
            final List<Fact> facts = DBHelperFactory.getHelper(poi.getGuideId(), DatabaseType.GUIDES).getFactDao().queryBuilder()
                    .where().eq("locationId", poi.getLocationId())
                    .and().eq("guideId", poi.getGuideId())
                    .and().eq("tripId", poi.getTripId())
                    .and().eq("language", poi.getLanguage())
                    .and().eq("typeId", FactType.POI_IMAGE_OVERLAY.id)
                    .query();
            colors = extract(facts);
        } catch (SQLException e) {
            e.printStackTrace();
            // lets never crash here, at least return empty list:
            colors = Collections.emptyList();
        }
        return colors;
    }

    /**
     * Extracts any overlay color definitions contained in the given
     * collection of facts to a list of integers. Never returns {@code null}.
     * @param facts list of facts to parse. The list is not being modified, and will not be.
     * @return a list of rgb integer color values for each valid color definition.
     */
    public static List<Integer> extract(final Collection<Fact> facts) {
        final List<Integer> colors = new ArrayList<>();
        // facts must not be null. Facts of other types are ignored.
        for(final Fact fact : facts) {
            if(fact.getTypeId() == FactType.POI_IMAGE_OVERLAY.id) {
                final Integer color = safeParseColor(fact.getValue());
                if(null != color) {
                    colors.add(color);
                } else {
                    TwLog.e(PoiOverlayColorExtractor.class, "Could not add overlay color for POI: " + fact.getLocationId());
                }
            }
        }
        return colors;
    }

    /**
     * Tries to parse the given string as color, returns {@code null} on errors. This method will
     * never crash.
     * @param color A nullable string containing a color for the overlay of the POI images.
     * @return null if the string is empty or unparsable, otherwise the color.
     */
    private static Integer safeParseColor(final String color) {
        Integer argb = null;
        // Both null and "" end up here and yield null.
        if(TextUtils.isEmpty(color)) {
            TwLog.e(PoiOverlayColorExtractor.class, "Empty color string, could not parse overlay color!");
        } else {
            try {
                // For example, "#FF0000" gives 0xFFFF0000, because a six-digit form gets full
                // alpha. A bad hex digit throws NumberFormatException, which is an
                // IllegalArgumentException and is caught as well.
                argb = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                TwLog.e(PoiOverlayColorExtractor.class, "Invalid overlay color string: "+ color);
            }
        }
        return argb;
    }
}
