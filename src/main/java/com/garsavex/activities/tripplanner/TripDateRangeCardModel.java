/*
 * Card model for a trip's date range, shown as the date card in the place list grid. Two cards are
 * equal when they belong to the same place list.
 */
package com.garsavex.activities.tripplanner;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TripDateRangeCardModel implements PlaceListItemGridCardModel {

        private final UUID placeListId;
        public final Date startDate;
        public final Date endDate;

    /**
     * startDate must be non-null. endDate is inclusive: days 3 gives an end two days (172,800,000
     * ms) after the start, and days 1 gives the start itself.
     */
    public TripDateRangeCardModel(UUID placeListId, Date startDate, int days) {
            this.startDate = startDate;
            this.placeListId = placeListId;
            this.endDate = new Date(startDate.getTime() + TimeUnit.MILLISECONDS.convert(days-1, TimeUnit.DAYS));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TripDateRangeCardModel that = (TripDateRangeCardModel) o;

            // Only placeListId counts, so cards with different dates for the same list compare
            // equal.
            return placeListId.equals(that.placeListId);
        }

        @Override
        public int hashCode() {
            return placeListId.hashCode();
        }
    }
