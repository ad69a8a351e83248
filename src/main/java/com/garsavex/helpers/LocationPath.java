package com.garsavex.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path of integer location ids separated by '/', kept with its original string; the id list is
 * read-only.
 */
public final class LocationPath implements Serializable {

    /**
     * Also returned by ofSingle when any element fails to parse.
     */
    public static final LocationPath EMPTY = new LocationPath("", Collections.<Integer>emptyList());

    public final String pathString;
    public final List<Integer> locationIds;

    private LocationPath(@NonNull String pathString, @NonNull List<Integer> locationIds) {
        this.pathString = pathString;
        this.locationIds = Collections.unmodifiableList(locationIds);
    }

    /**
     * Returns the {@link Location#isPoi(int) POI} elements in a {@code path} (the destination elements).
     */
    public List<Integer> getDestinationElements() {
        return CollectionUtils.filter(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(Integer input) {
                return Location.isPoi(input);
            }
        });
    }

    /**
     * Returns the <b>first</b> POI element in a path.
     */
    @Nullable
    public Integer getFirstDestinationElement() {
        return CollectionUtils.find(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(Integer input) {
                return Location.isPoi(input);
            }
        });
    }

    /**
     * Returns the <b>last</b> POI element in a path.
     */
    @Nullable
    public Integer getLastDestinationElement() {
        return CollectionUtils.findLast(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(Integer input) {
                return Location.isPoi(input);
            }
        });
    }

    /**
     * This is the {@link #getLastDestinationElement()} method formatted as a path segment.
     */
    @NonNull
    public String getLastDestinationSegment() {
        final Integer lastDestinationElement = getLastDestinationElement();
        // For ids [1, 5, 9] with 5 as the last POI this gives "/5/".
        return lastDestinationElement != null ? "/" + lastDestinationElement + "/" : "";
    }

    /**
     * Returns the part of the path from the start until the last destination element (or an empty string if this element cannot be found).
     */
    @NonNull
    public String getSegmentUpToLastDestination() {
        final Integer lastDestinationElement = getLastDestinationElement();
        if (lastDestinationElement == null) {
            return "";
        }

        // lastIndexOf finds the last occurrence, so the segment is cut at the last POI even if its
        // id also appears earlier.
        final int lastLocationIndex = locationIds.lastIndexOf(lastDestinationElement);
        if (lastLocationIndex == -1) {
            // should never happen, since the path element should have been found
            return "";
        }
        // The POI itself is excluded: [1, 5, 9] with 5 as the last POI gives "/1/"; a POI at index
        // 0 gives "".
        final List<Integer> beginning = locationIds.subList(0, lastLocationIndex);
        return beginning.isEmpty() ? "" : "/" + StringUtils.join(beginning, '/') + "/";
    }

    @Nullable
    public Integer getLast() {
        if (locationIds.isEmpty()) {
            return null;
        }
        return locationIds.get(locationIds.size() - 1);
    }
    /**
     * This returns the segment <b>after</b> the last destination element (last POI element).
     */
    public String getSegmentAfterLastDestination() {
        final Integer lastDestinationElement = getLastDestinationElement();
        if (lastDestinationElement == null) {
            return "";
        }

        final int lastDestinationElemIndex = locationIds.lastIndexOf(lastDestinationElement);
        final int pathSize = locationIds.size();
        // last location element not found / was the last element
        if (lastDestinationElemIndex == -1 || lastDestinationElemIndex + 1 >= pathSize) {
            return "";
        }

        final List<Integer> afterLocation = locationIds.subList(lastDestinationElemIndex + 1, pathSize);
        return afterLocation.isEmpty() ? "" : "/" + StringUtils.join(afterLocation, '/') + "/";
    }

    public boolean isEmpty() {
        return locationIds.isEmpty();
    }

    @NonNull
    public static LocationPath ofSingle(@NonNull String pathString) {
        // String.split drops trailing empty pieces, so "/1/2/" yields "", "1", "2". The leading
        // empty piece is skipped below, while an inner one as in "1//2" fails parsing.
        final String[] pathElements = pathString.split("/");
        final List<Integer> locationIds = new ArrayList<>(pathElements.length);
        for (int i = 0, j = pathElements.length; i < j; i++) {
            final String pathElement = pathElements[i];
            if (pathElement.isEmpty() && (i == 0 || i == j - 1)) {
                continue;
            }
            try {
                locationIds.add(Integer.valueOf(pathElement));
            } catch (NumberFormatException e) {
                TwLog.w(LocationPath.class, "Invalid path element: " + pathElement);
                // One bad element discards the whole path, including its original string.
                return LocationPath.EMPTY;
            }
        }
        // Keeps the raw string, so "/1/2/" and "1/2" have equal ids but are not equal paths.
        return new LocationPath(pathString, locationIds);
    }

    @NonNull
    public static List<LocationPath> ofMultiple(@Nullable String pathString) {
        final List<LocationPath> paths;
        if (pathString != null && !pathString.isEmpty()) {
            // Paths are separated by ';'. An invalid path becomes EMPTY in place rather than being
            // dropped, and an empty piece from ";;" becomes a path with no ids.
            final String[] pathArray = pathString.split(";");
            paths = new ArrayList<>(pathArray.length);
            for (String path : pathArray) {
                paths.add(ofSingle(path));
            }
        } else {
            // The returned empty list is immutable.
            paths = Collections.emptyList();
        }
        return paths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationPath that = (LocationPath) o;

        return pathString.equals(that.pathString) && locationIds.equals(that.locationIds);

    }

    @Override
    public int hashCode() {
        int result = pathString.hashCode();
        result = 31 * result + locationIds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LocationPath{" +
                "pathString='" + pathString + '\'' +
                ", locationIds=" + locationIds +
                '}';
    }

}
