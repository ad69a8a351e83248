/*
 * Parses a guide-info XML reply with one SAX handler whose callbacks fill this response's fields
 * as the document streams in. The root response element gives cover media, sunrise, sunset and
 * time zone. Each location element adds a chapter to the top-locations list. Each
 * product_description start opens a fresh item list that the following description_item elements
 * fill, and its end element files the finished description as free or value. The guide ID comes
 * from the request in the constructor, so it is set before parsing and is stamped on every
 * chapter.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GuideInfoResponse extends XMLResponse {

    private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
    private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";
    private static final String ELEMENT_LOCATION = "location";

    private static final String ATTR_PUBLISHER_IDS = "publisher_ids";
    private static final String ATTR_ICON = "icon";
    private static final String ATTR_TEXT = "text";
    private static final String ATTR_INTRO = "intro";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_LOCATION_ID = "location_id";
    private static final String ATTR_LOCATION_NAME = "location_name";
    private static final String ATTR_LOCATION_TYPE = "location_type";
    private static final String ATTR_COVER_MEDIA_ID = "cover_media_id";
    private static final String ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
    private static final String ATTR_SUNRISE = "sunrise";
    private static final String ATTR_SUNSET = "sunset";
    private static final String ATTR_TIMEZONE_ID = "timezone_id";

    /**
     * Filled from the root response element's attributes. mCoverMediaId uses 0 as its parse
     * fallback, and the string fields hold null when an attribute is absent, because SAX
     * Attributes.getValue returns null for a missing name.
     */
    private int mCoverMediaId;
    private String mCoverMediaAuthor;
    private String mSunrise;
    private String mSunset;
    private String mTimeZoneId;

    private int mGuideId;

    /**
     * Hold the most recently closed description of each type, so a second FREE description
     * replaces the first.
     */
    private ProductDescription freeDescription;
    private ProductDescription valueDescription;
    /**
     * Scratch state for the product_description element being parsed: reset at its start and read
     * at its end.
     */
    private String productDescriptionIntro = "";
    private ProductDescriptionType productDescriptionType = ProductDescriptionType.NONE;
    private List<ProductDescriptionItem> productDescriptionItems = new ArrayList<>();
    /**
     * Chapters built from location elements, in document order.
     */
    private List<ServerSideChapter> mTopLocations = new ArrayList<>();

    /**
     * The guide ID is read here, before parsing, because the handler tags every location chapter
     * with it and keys the stored time zone by it.
     */
    protected GuideInfoResponse(final GuideInfoRequest request, HttpResponse response, Exception error) {
        super(request, response, error);
        //noinspection ConstantConditions
        mGuideId = request.getGuideId();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException {
                switch (localName) {

                    case "response":
                        mCoverMediaId = parseInt(atts.getValue(ATTR_COVER_MEDIA_ID), 0);
                        mCoverMediaAuthor = atts.getValue(ATTR_COVER_MEDIA_AUTHOR);
                        mSunrise = atts.getValue(ATTR_SUNRISE);
                        mSunset = atts.getValue(ATTR_SUNSET);
                        mTimeZoneId = atts.getValue(ATTR_TIMEZONE_ID);

                        // Writes the time zone into user preferences as a side effect of parsing,
                        // keyed by guide ID. A missing or empty value skips the write and leaves
                        // any stored value as it was.
                        if (!TextUtils.isEmpty(mTimeZoneId)) {
                            UserSharedPreferences.get().setGuideTimeZoneId(mGuideId, mTimeZoneId);
                        }
                        break;

                    case ELEMENT_LOCATION:
                        ServerSideChapter chapter = new ServerSideChapter();
                        chapter.setGuideId(mGuideId);
                        // These top locations belong to the guide rather than to a trip, so the
                        // trip ID is 0. The language comes from the inherited getLanguage().
                        chapter.setTripId(0);
                        chapter.setLanguage(getLanguage());

                        // A missing or non-numeric location_id becomes 0.
                        chapter.setLocationId(parseInt(atts.getValue(ATTR_LOCATION_ID), 0));
                        chapter.setTitle(atts.getValue(ATTR_LOCATION_NAME));
                        chapter.setCategorySubName(atts.getValue(ATTR_LOCATION_TYPE));
                        chapter.setItemType(ListItemType.LocationListItem);

                        mTopLocations.add(chapter);
                        break;

                    case ELEMENT_PRODUCT_DESCRIPTION:
                        // Assigns a new list rather than calling clear(), so each description
                        // starts with no items and a list already handed to an earlier
                        // ProductDescription is not changed.
                        productDescriptionItems = new ArrayList<>();
                        productDescriptionType = ProductDescriptionType.from(parseString(ATTR_TYPE, atts));
                        productDescriptionIntro = parseString(ATTR_INTRO, atts);
                        break;

                    case ELEMENT_DESCRIPTION_ITEM:
                        // Publisher IDs arrive as a comma-separated list. For example, "3,7"
                        // splits into "3" and "7" and maps to fromPublisherId(3) and
                        // fromPublisherId(7). An entry that is not a number is passed as -1.
                        productDescriptionItems.add(new ProductDescriptionItem(
                                ProductDescriptionItemIcon.from(parseString(ATTR_ICON, atts)),
                                CollectionUtils.map(Arrays.asList(StringUtils.split(parseString(ATTR_PUBLISHER_IDS, atts), ',')),
                                        new Mapper<String, Publisher>() {
                                            @Override
                                            public Publisher apply(String s) {
                                                return Publisher.fromPublisherId(parseInt(s, -1));
                                            }
                                        }),
                                parseString(ATTR_TEXT, atts)));
                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                // The base handler runs first so its own end-of-element handling is kept before
                // this class reacts.
                super.endElement(uri, localName, name);

                switch (localName) {
                    case ELEMENT_PRODUCT_DESCRIPTION:
                        ProductDescription productDescription = new ProductDescription(
                                productDescriptionIntro,
                                productDescriptionType,
                                productDescriptionItems
                        );
                        // Only FREE and VALUE descriptions are kept; one of any other type, such
                        // as NONE, is built and then dropped.
                        if (productDescription.type == ProductDescriptionType.FREE) {
                            freeDescription = productDescription;
                        } else if (productDescription.type == ProductDescriptionType.VALUE) {
                            valueDescription = productDescription;
                        }
                        break;
                }
            }
        };
    }

    public int getCoverMediaId() {
        return mCoverMediaId;
    }

    public String getCoverMediaAuthor() {
        return mCoverMediaAuthor;
    }

    public String getSunrise() {
        return mSunrise;
    }

    public String getSunset() {
        return mSunset;
    }

    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this response's data.
     */
    public List<ServerSideChapter> getTopLocations() {
        return mTopLocations;
    }

    public ProductDescription getFreeDescription() {
        return freeDescription;
    }

    public ProductDescription getValueDescription() {
        return valueDescription;
    }
}
