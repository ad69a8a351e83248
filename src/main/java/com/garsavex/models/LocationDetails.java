/*
 * Collects what a location detail view shows: a tour list, the offset and repeat rate used for
 * showing tours, and affiliates that the constructor sorts into Yelp, accommodation and restaurant
 * slots. The accommodation getters read their values from whichever affiliate landed in the
 * accommodation slot.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

public class LocationDetails implements Serializable {
    private final List<Tour> tours;
    private final int tourDisplayOffset;
    private final int tourRepeatRate;
    private final Affiliate yelp;
    private final Affiliate accommodation;
    public final Affiliate restaurant;

    public LocationDetails(
            List<Tour> tours,
            int tourDisplayOffset,
            int tourRepeatRate,
            List<Affiliate> affiliates
    ) {
        this.tours = tours;
        this.tourDisplayOffset = tourDisplayOffset;
        this.tourRepeatRate = tourRepeatRate;

        Affiliate yelp = null;
        Affiliate accommodation = null;
        Affiliate restaurant = null;
        // affiliates must not be null. An affiliate whose partner id maps to a booking provider
        // other than NONE goes to accommodation; otherwise it is checked for YELP and QUANDOO. A
        // later match overwrites an earlier one, so the last matching affiliate in the list wins
        // each slot.
        for (Affiliate affiliate : affiliates) {
            if (AccommodationBookingProvider.fromAffiliateId(affiliate.partner.id) != AccommodationBookingProvider
                    .NONE) {
                accommodation = affiliate;
            } else {
                if (affiliate.partner == AffiliatePartner.YELP) {
                    yelp = affiliate;
                }
                if (affiliate.partner == AffiliatePartner.QUANDOO) {
                    restaurant = affiliate;
                }
            }
        }
        this.yelp = yelp;
        // Accommodation and restaurant fall back to a new empty Affiliate when nothing matched,
        // but yelp stays null, so callers of getYelp must handle null.
        this.accommodation = accommodation == null ? new Affiliate() : accommodation;

        this.restaurant = restaurant == null ? new Affiliate() : restaurant;
    }

    public List<Tour> getTours() {
        return tours;
    }

    public Affiliate getYelp() {
        return yelp;
    }

    /**
     * The int fields are boxed on return, so these getters never return null.
     */
    public Integer getDisplayOffset() {
        return tourDisplayOffset;
    }

    public Integer getDisplayRepeatRate() {
        return tourRepeatRate;
    }

    public AccommodationBookingProvider getAccommodationBookingProvider() {
        return AccommodationBookingProvider.fromAffiliateId(accommodation.partner.id);
    }

    public String getAccommodationBookingUrl() {
        return accommodation.url;
    }

    public double getAccommodationBookingFromPrice() {
           return accommodation.fromPrice;
    }

    public String getAccommodationBookingCurrencyCode() {
        return accommodation.currencyCode;
    }

    public Affiliate getRestaurant() {
        return restaurant;
    }
}
