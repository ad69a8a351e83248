/*
 * Parses a restore-purchases XML reply into two lists, guide purchases and package purchases. The
 * SAX handler tracks which section, guides or packages, started most recently. It files each list
 * element into the matching list through one of two attribute parsers. Both lists are created in
 * the constructor, filled during parsing, and returned as they are by the getters.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestorePurchasesResponse extends XMLResponse {

    private final Language mLanguage;
    private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
    private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

    protected RestorePurchasesResponse(RestorePurchasesRequest request, HttpResponse response, Exception error) {
        super(request, response, error);
        mLanguage = request.getLanguage();
        mGuideRestoredPurchases = new ArrayList<>();
        mPackageRestoredPurchases = new ArrayList<>();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            // The flags change only when a section opens, never when one closes. A list element
            // therefore goes to whichever section opened last, and list elements before either
            // section are ignored.
            private boolean mIsInGuides;
            private boolean mIsInPackages;

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // The base class handler runs first so its start-element work is kept.
                super.doStartElement(uri, localName, qName, atts);
                switch (localName) {
                    case "guides":
                        mIsInGuides = true;
                        mIsInPackages = false;
                        break;
                    case "packages":
                        mIsInPackages = true;
                        mIsInGuides = false;
                        break;
                    case "list":
                        if (mIsInGuides) {
                            mGuideRestoredPurchases.add(parseGuideRestoredPurchase(atts, mLanguage));
                        } else if (mIsInPackages) {
                            mPackageRestoredPurchases.add(parsePackageRestoredPurchase(atts, mLanguage));
                        }
                        break;
                }
            }
        };
    }

    private PackageRestoredPurchase parsePackageRestoredPurchase(Attributes atts, Language language) {
        // The timestamp is in seconds, so 1500 becomes new Date(1500000). A missing, unparsable or
        // zero value gives a null date.
        long timestamp = parseLong(atts.getValue("timestamp"), 0);
        return new PackageRestoredPurchase(
                language,
                atts.getValue("name"),
                parseLong(atts.getValue("linked_user_id"), 0),
                atts.getValue("linked_user_email"),
                parseLong(atts.getValue("mobile_sale_id"), 0),
                timestamp == 0 ? null : new Date(1000L * timestamp));
    }

    private GuideRestoredPurchase parseGuideRestoredPurchase(Attributes atts, Language language) {
        // Same timestamp rule as for packages. guide_id, location_type_id, linked_user_id and
        // mobile_sale_id fall back to 0 when absent or unparsable.
        long timestamp = parseLong(atts.getValue("timestamp"), 0);
        return new GuideRestoredPurchase(
                parseInt(atts.getValue("guide_id"), 0),
                language,
                LocationTypeLabel.fromId(parseInt(atts.getValue("location_type_id"), 0)),
                atts.getValue("name"),
                parseLong(atts.getValue("linked_user_id"), 0),
                atts.getValue("linked_user_email"),
                parseLong(atts.getValue("mobile_sale_id"), 0),
                timestamp == 0 ? null : new Date(1000L * timestamp)
        );
    }

    public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
        return mGuideRestoredPurchases;
    }

    public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
        return mPackageRestoredPurchases;
    }
}
