package com.garsavex.models;

import android.net.Uri;

/**
 * Accommodation booking partners, recognised by their affiliate id or by the domain of a booking
 * url. Affiliate ids are those of {@link AffiliatePartner}, where 2 (Yelp) and 3 (Quandoo) are
 * review and restaurant partners; the providers that are no affiliate partner take ids past them.
 */
public enum AccommodationBookingProvider {
    NONE(0, null),
    BOOKING_COM(1, "booking.com"),
    ARUBA(4, "visitaruba.com"),
    HOTELS_COMBINED(5, "hotelscombined.com");

    private final int affiliateId;
    public final String domain;

    AccommodationBookingProvider(int affiliateId, String domain) {
        this.affiliateId = affiliateId;
        this.domain = domain;
    }

    public static AccommodationBookingProvider fromAffiliateId(int affiliateId) {
        for (AccommodationBookingProvider provider : values()) {
            if (provider != NONE && provider.affiliateId == affiliateId) {
                return provider;
            }
        }
        return NONE;
    }

    /**
     * Matches the url's host against each provider's domain, e.g. "https://www.booking.com/x"
     * gives BOOKING_COM. Anything else, null included, gives NONE.
     */
    public static AccommodationBookingProvider fromUrl(String url) {
        String host = url != null ? Uri.parse(url.trim()).getHost() : null;
        if (host != null) {
            for (AccommodationBookingProvider provider : values()) {
                if (provider != NONE && (host.equals(provider.domain) || host.endsWith("." + provider.domain))) {
                    return provider;
                }
            }
        }
        return NONE;
    }
}
