/*
 * Parses a location-details XML reply into tours, display settings and affiliates, then bundles
 * them into one LocationDetails. The SAX handler turns each list element into a Tour and reads
 * offset and repeat from the tours element. It adds an Affiliate for each affiliate element that
 * has a URL. The tours and affiliates lists fill during parsing, but only endDocument builds
 * mLocationDetails from them. As a result, getTourList, getLocationDetails and getYelpRating need
 * a completed parse. Language and location ID come from the request and are stamped on every tour.
 */
package com.garsavex.network.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.Tour;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Result for GetLocationDetails method, grouping some related fields such as
 * tours and yelp
 */
public class LocationDetailsResponse extends XMLResponse {

    private final static String ELEMENT_TOURS_LIST = "tours";
    private final static String ELEMENT_TOUR = "list";
    private final static String ELEMENT_AFFILIATE = "affiliate";

    private final static String ATTR_TOUR_NAME = "name";
    private final static String ATTR_TOUR_EXTERNAL_ID = "id";
    private final static String ATTR_TOUR_FORMATTED_PRICE = "price";
    private final static String ATTR_TOUR_IMAGE_URL = "image";
    private final static String ATTR_TOUR_OFFSET = "offset";
    private final static String ATTR_TOUR_REPEAT_RATE = "repeat";
    private final static String ATTR_TOUR_DESCRIPTION  = "description";
    private final static String ATTR_TOUR_PROVIDER_ID = "provider_id";
    private final static String ATTR_TOUR_RAW_PRICE= "price_number";

    private final static String ATTR_AFFILIATE_ID = "affiliate_id";
    private final static String ATTR_RATING = "rating";
    private final static String ATTR_REVIEW_TEXT = "review_text";
    private final static String ATTR_URL = "url";
    private final static String ATTR_PROM_PRICE = "from_price";
    private final static String ATTR_CURRENCY = "from_price_currency";

    /**
     * Filled in document order while parsing and handed to LocationDetails in endDocument.
     */
    private List<Affiliate> affiliates = new ArrayList<>();
    private List<Tour> tours = new ArrayList<>();

    private Language mLanguage;
    private int mLocationId;
    /**
     * Read from the tours element; both stay 0 if that element is absent.
     */
    private int displayOffset;
    private int repeatRate;
    private LocationDetails mLocationDetails;

    /**
     * Language and location ID are copied from the request because the handler stamps them on
     * every tour, and getLanguage returns this copy.
     */
    LocationDetailsResponse(final LocationDetailsRequest request, HttpResponse response, Exception error) {
        super(request, response, error);
        //noinspection ConstantConditions
        mLanguage = request.getLanguage();
        mLocationId = request.getLocationId();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                switch (localName) {
                    case ELEMENT_TOUR:
                        Tour tour = new Tour();
                        tour.setTitle(atts.getValue(ATTR_TOUR_NAME));
                        tour.setDescription(atts.getValue(ATTR_TOUR_DESCRIPTION));
                        tour.setExternalId(atts.getValue(ATTR_TOUR_EXTERNAL_ID));
                        tour.setPriceFormatted(atts.getValue(ATTR_TOUR_FORMATTED_PRICE));
                        tour.setImageUrl(atts.getValue(ATTR_TOUR_IMAGE_URL));
                        tour.setUrl(atts.getValue(ATTR_URL));
                        // Price is optional. A missing or empty value leaves the tour's price
                        // unset. A malformed one such as "12,5" is logged and also left unset, so
                        // one bad attribute does not abort the parse.
                        String rawPriceStr = atts.getValue(ATTR_TOUR_RAW_PRICE);

                        try {
                            if (!TextUtils.isEmpty(rawPriceStr)) {
                                tour.setPrice(Double.parseDouble(rawPriceStr));
                            }
                        } catch (NumberFormatException e) {
                            TwLog.e(getClass(), "Invalid Tour price value: " + rawPriceStr +
                                    " expected at key: " + ATTR_TOUR_RAW_PRICE + " error: " + e.getMessage());
                        }

                        // Rating follows the same rules as the raw price.
                        String ratingStr = atts.getValue(ATTR_RATING);
                        try {
                            if (!TextUtils.isEmpty(ratingStr)) {
                                tour.setRating(Double.parseDouble(ratingStr));
                            }
                        } catch (NumberFormatException e) {
                            TwLog.e(getClass(), "Invalid Tour rating: " + ratingStr + " expected at key: " + ATTR_RATING +
                                    " error: " + e.getMessage());
                        }

                        // The creation time is the moment of parsing, not a value sent by the
                        // server.
                        tour.setCreated(new Date());
                        tour.setLanguage(mLanguage);
                        tour.setLocationId(mLocationId);

                        String providerId = atts.getValue(ATTR_TOUR_PROVIDER_ID);
                        // The provider ID is set only for a non-empty, all-digit string: "42"
                        // gives 42, while "42a" or "-1" leave it unset.
                        if (!TextUtils.isEmpty(providerId) && TextUtils.isDigitsOnly(providerId)) {
                            tour.setTourProviderId(Integer.valueOf(providerId));
                        }
                        tours.add(tour);

                        break;
                    case ELEMENT_TOURS_LIST:
                        // Both values share one try block. If offset is "2" and repeat is missing,
                        // Integer.parseInt(null) throws after displayOffset has become 2, so
                        // repeatRate keeps its previous value. If offset itself fails, neither
                        // value changes.
                        try {
                            displayOffset = Integer.parseInt(atts.getValue(ATTR_TOUR_OFFSET));
                            repeatRate = Integer.parseInt(atts.getValue(ATTR_TOUR_REPEAT_RATE));
                        } catch (NumberFormatException e) {
                            TwLog.w(getClass(), "Tour repeat rate and offset are missing for locationId: " + mLocationId +
                                    "error: " + e.getMessage());
                        }
                        break;
                    case ELEMENT_AFFILIATE:
                        // A null URL becomes an empty string so the check below needs no null
                        // test. An absent or non-numeric affiliate_id falls back to
                        // AffiliatePartner.NONE.id.
                        String url = StringUtils.emptyIfNull(atts.getValue(ATTR_URL));
                        int affiliateId = parseInt(atts.getValue(ATTR_AFFILIATE_ID), AffiliatePartner.NONE.id);

                        if (url.isEmpty()) {
                            TwLog.w(getClass(), "Skipping affiliate with empty URL, ID = " + affiliateId);
                            // return leaves doStartElement at once, which here acts like break
                            // because nothing follows the switch.
                            return;
                        }

                        // Rating and from-price fall back to 0. Review text and currency go
                        // through emptyIfNull, as the URL does.
                        affiliates.add(new Affiliate(AffiliatePartner.fromId(affiliateId),
                                url,
                                parseDouble(atts.getValue(ATTR_RATING), 0),
                                StringUtils.emptyIfNull(atts.getValue(ATTR_REVIEW_TEXT)),
                                parseDouble(atts.getValue(ATTR_PROM_PRICE), 0),
                                StringUtils.emptyIfNull(atts.getValue(ATTR_CURRENCY))));
                        break;
                }
            }

            @Override
            public void endDocument() throws SAXException {
                // The base handler's end-of-document work runs first. The details object is built
                // last so that it sees every tour and affiliate.
                super.endDocument();
                mLocationDetails = new LocationDetails(tours, displayOffset, repeatRate, affiliates);
            }
        };
    }

    /**
     * Reads through mLocationDetails, which stays null until endDocument has run.
     */
    public List<Tour> getTourList() {
        return mLocationDetails.getTours();
    }

    @NonNull
    public LocationDetails getLocationDetails() {
        return mLocationDetails;
    }

    /**
     * Delegates to LocationDetails.getYelp on the parsed details; like the other getters, it needs
     * a completed parse.
     */
    public Affiliate getYelpRating() {
        return mLocationDetails.getYelp();
    }

    @Override
    public Language getLanguage() {
        return mLanguage;
    }
}
