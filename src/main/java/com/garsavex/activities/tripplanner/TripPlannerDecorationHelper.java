package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.graphics.Color;

import com.garsavex.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods and utility methods for decorating place lists, cards, maps, etc.
 */
public class TripPlannerDecorationHelper {


    private TripPlannerDecorationHelper() {
        // Throws even if the constructor is reached through reflection.
        throw new IllegalAccessError("This should never be instantiated");
    }

    /**
     * Trip color constant identifying the fixed 'My Pins' trip/place list.
     */
    public static final int MY_PINS_TRIP_COLOR = Color.BLACK;

    /**
     * Booking label constant for identifying the home base guide.
     */
    public static final String BOOKING_LABEL_HOME_BASE = "HOME_BASE";

    /**
     * Limit the selectable trip colors to this set.
     */
    public static final Set<Integer> TRIP_COLORS = new LinkedHashSet<>(Arrays.asList(
            0xFFD44000,
            0xFF326EE8,
            0xFF2CAF85,
            0xFFFF9501,
            0xFF99161B));

    /**
     * Returns the hero image path used for a list item card.
     */
    public static String getHeroImagePath(PlaceListItem item, int guideId, Context context) {
        // A null item uses the guide's location image. Only GARSAVEX_LOCATION items with a
        // location id get a path, and all others return null.
        String heroImagePath = null;

        if (item == null) {
            heroImagePath = PhotoManager.getLocationImagePath(context, guideId, PhotoManager.getInstance().getStandardCardImageFormat());
        } else {
            switch (item.getType()) {


                case GARSAVEX_LOCATION:
                    Integer locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
                    if (locationId != null) {
                        heroImagePath = PhotoManager.getLocationImagePath(context, locationId, PhotoManager.getInstance().getStandardCardImageFormat());
                    }
                    break;


            }
        }


        return heroImagePath;
    }

    /**
     * Returns the fallback hero image resource id used for a list item card.
     */
    public static int getHeroImageResId(PlaceListItem item) {
        // Only PIN items have a fallback image, and all others get R.drawable.empty.
        int heroImageResId = R.drawable.empty;
        if (item != null) {
            switch (item.getType()) {
                case PIN:
                    heroImageResId = R.drawable.bg_map_snapshot_fallback;
                    break;
            }
        }

        return heroImageResId;
    }

    /**
     * Gets the map pin shape drawable resource id.
     */
    public static int getMapShapeResId(PlaceListItem item) {
        // R.drawable.empty is the marker the card adapter checks to hide the shape view.
        int mapShapeResId = R.drawable.empty;
        if (item != null) {
            switch (item.getType()) {
                case PIN:
                    mapShapeResId = R.drawable.ic_custom_pin_background;
                    break;
            }
        }

        return mapShapeResId;
    }

    /**
     * Gets the map pin icon drawable resource id.
     */
    public static int getMapIconResId(PlaceListItem item) {
        int mapIconResId = R.drawable.empty;
        if (item != null) {
            switch (item.getType()) {
                case PIN:
                    // A missing pin type id is looked up as 0.
                    Integer pinTypeId = item.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
                    mapIconResId = getCustomPinIconResId(pinTypeId != null ? pinTypeId : 0);
                    break;
            }
        }

        return mapIconResId;
    }

    /**
     * Gets the icon resource for a custom map pin type.
     */
    public static int getCustomPinIconResId(int pinTypeId) {
        return PlaceItemPinType.getById(pinTypeId).getDrawableResId();
    }


    /**
     * Finds the least used tripColor within a given set of place lists.
     * <p/>
     * The place list color is only considered a usable tripColor if it is a member of {@link #TRIP_COLORS}.
     *
     * @param placeLists the place lists to search through
     * @return the least-used tripColor
     */
    public static int getLeastUsedColor(List<PlaceList> placeLists) {
        // Every trip color starts at 0, so a color no list uses can win. The map keeps the order
        // of TRIP_COLORS.
        Map<Integer, Integer> colorAvailability = new LinkedHashMap<>();

        for (int color : TRIP_COLORS) {
            colorAvailability.put(color, 0);
        }

        // Count the number of place lists using each color that exists in the set
        for (PlaceList placeList : placeLists) {
            // Colors that are not in TRIP_COLORS are not counted.
            int colorKey = placeList.getColor();
            Integer count = colorAvailability.get(colorKey);
            if (count != null) {
                colorAvailability.put(colorKey, count + 1);
            }
        }

        List<Map.Entry<Integer, Integer>> sortedEntries = new ArrayList<>(colorAvailability.entrySet());
        // Collections.sort is stable, so on equal counts the color that comes first in TRIP_COLORS
        // wins. Example: counts 1, 0, 0, 2, 0 give the second color, and an empty list gives the
        // first.
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> lhs, Map.Entry<Integer, Integer> rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        });

        // TRIP_COLORS is not empty, so there is always an entry here.
        return sortedEntries.get(0).getKey();
    }

    /**
     * Returns the subtitle displayed on place list cards.
     */
    public static String getPlaceListCardSubtitle(int nonSeparatorChildCount, Context context) {
        String subtitle = null;
        // A count of 0 gives a null subtitle, 1 the singular text, and anything else the plural
        // text with the count.
        if (nonSeparatorChildCount != 0) {
            int stringResId = nonSeparatorChildCount == 1 ? R.string.common_location_count_single : R.string.common_location_count_multiple;
            subtitle = context.getString(stringResId, nonSeparatorChildCount);
        }


        return subtitle;
    }

    /**
     * Returns the id of the menu for the specified place list.
     */
    public static int getPlaceListCardContextMenuResId(PlaceList placeList) {
        return placeList.isMyPinsList() ? R.menu.menu_card_place_list_my_pins : R.menu.menu_card_place_list;
    }

    /**
     * Creates a place list card model.
     */
    public static PlaceListCardModel newPlaceListCardModel(PlaceList placeList, boolean isUnsynced, PlaceListItem firstNonSeparatorChild, int nonSeparatorChildCount, Context context) {
        return new PlaceListCardModel(
                placeList.getPlaceListId(),
                placeList.isMyPinsList() ? context.getString(R.string.trip_planner_my_pins_name) : placeList.getName(), // The My Pins list is shown with a descriptive title instead of its own name
                getPlaceListCardSubtitle(nonSeparatorChildCount, context),
                placeList.getColor(),
                getHeroImagePath(firstNonSeparatorChild,placeList.getGuideId() , context),
                getHeroImageResId(firstNonSeparatorChild),
                getMapShapeResId(firstNonSeparatorChild),
                getMapIconResId(firstNonSeparatorChild),
                getPlaceListCardContextMenuResId(placeList),
                getPlaceListSyncState(isUnsynced, placeList.getUserId())
        );
    }

    /**
     * Gets the sync state
     */
    public static PlaceListSyncState getPlaceListSyncState(boolean isUnsynced, long userId) {
        PlaceListSyncState syncState;
        // A user id of 0 means never synced, whatever isUnsynced says.
        if (userId == 0L) {
            syncState = PlaceListSyncState.NEVER_SYNCED;
        } else {
            syncState = isUnsynced ? PlaceListSyncState.UNSYNCED : PlaceListSyncState.SYNCED;
        }

        return syncState;
    }

    /**
     * Gets the *Last synced some time ago...* message displayed at the top of the list.
     */
    public static String getPlaceListsLastSyncedMessage(long secondsSinceLastSynced, Context context) {
        // secondsSinceLastSynced is subtracted from the current epoch seconds, so it is used as
        // the sync time in epoch seconds. Example: 90 s elapsed is 1 minute and shows the duration
        // text. Under 60 s shows the less-than-a-minute message.
        long timeSinceLastSynced = (System.currentTimeMillis() / 1000) - secondsSinceLastSynced;
        long minutesSinceLastSynced = timeSinceLastSynced / 60;
        return minutesSinceLastSynced == 0
                ? context.getString(R.string.common_last_synced_notification_less_than_a_minute)
                : context.getString(R.string.common_last_synced_notification, DecorationHelper.getDurationText(context.getResources(), timeSinceLastSynced, false, false));
    }
}
