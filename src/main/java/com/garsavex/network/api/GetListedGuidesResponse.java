package com.garsavex.network.api;

import com.garsavex.database.GuideProductType;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the guide catalogue: one "list" element per guide. The same format is used by the guide
 * list bundled with the app, which is parsed with this class's handler outside of a request.
 */
public class GetListedGuidesResponse extends XMLResponse {

    private static final String ELEMENT_GUIDE = "list";

    private final Language mLanguage;
    private final List<TransientGuide> mGuides = new ArrayList<>();

    protected GetListedGuidesResponse(Language language, GetListedGuidesRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
        mLanguage = language;
    }

    /**
     * Public, because the bundled guide list is parsed with it directly (by a parser that may not
     * be namespace-aware).
     */
    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if (ELEMENT_GUIDE.equals(localName)) {
                    mGuides.add(parseGuide(atts));
                }
            }
        };
    }

    private TransientGuide parseGuide(Attributes atts) {
        final TransientGuide guide = new TransientGuide();
        final int guideId = parseInt(atts.getValue("guide_id"), 0);

        guide.setGuideId(guideId);
        // A guide is the location of its destination, so the location id defaults to the guide id.
        guide.setLocationId(parseInt(atts.getValue("location_id"), guideId));
        guide.setLanguage(mLanguage);
        guide.setName(parseString("name", atts));
        guide.setCommonName(atts.getValue("common_name"));
        guide.setInAppProductId(atts.getValue("iapp_id"));
        guide.setProductType(GuideProductType.valueOf(parseInt(atts.getValue("product_type"), GuideProductType.PREMIUM.getId())));
        guide.setCategorySubId(parseInt(atts.getValue("location_type_id"), 0));
        guide.setLatitude(parseDouble(atts.getValue("latitude"), 0));
        guide.setLongitude(parseDouble(atts.getValue("longitude"), 0));
        guide.setFormattedPrice(atts.getValue("price"));
        guide.setDiscountText(atts.getValue("discount"));
        guide.setContentPartnerProductId(parseInt(atts.getValue("content_partner_product_id"), 0));
        guide.setNumberOfLocations(parseInt(atts.getValue("number_of_locations"), 0));
        guide.setCommunicatedNumberOfLocations(parseInt(atts.getValue("communicated_number_of_locations"), 0));
        guide.setKeywords(atts.getValue("keywords"));
        guide.setBookShelfImageURL(atts.getValue("bookshelf_image_url"));
        guide.setMainPublisherId(parseInt(atts.getValue("main_publisher_id"), 0));

        // Seconds since the epoch; 0 or missing means no major update.
        final long majorUpdateSeconds = parseLong(atts.getValue("major_update"), 0);
        guide.setMajorUpdate(majorUpdateSeconds == 0 ? null : new Date(1000L * majorUpdateSeconds));

        return guide;
    }

    public List<TransientGuide> getGuides() {
        return mGuides;
    }
}
