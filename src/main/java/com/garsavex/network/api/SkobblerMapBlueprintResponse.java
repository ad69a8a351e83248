/*
 * Collects the blueprint while the SAX parser runs. The response element sets the meta URL and
 * version, each file element appends one URL, and getMapBlueprint packages the fields once parsing
 * is done.
 */
package com.garsavex.network.api;

import com.garsavex.models.SkobblerMapBlueprint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <response meta_url meta_version><file url/>...</response>}: the map meta data
 * archive and the URLs of the map files.
 */
public class SkobblerMapBlueprintResponse extends XMLResponse {

    private String mMetaUrl;
    /**
     * Kept as the raw attribute text; this class never converts it to a number.
     */
    private String mMetaVersionString;
    private final List<String> mMapFileUrls = new ArrayList<>();

    protected SkobblerMapBlueprintResponse(SkobblerMapBlueprintRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                switch (localName) {
                    case ELEMENT_RESPONSE:
                        mMetaUrl = atts.getValue("meta_url");
                        mMetaVersionString = atts.getValue("meta_version");
                        break;
                    case "file":
                        // A file element without a url attribute adds null, because SAX returns
                        // null for an absent attribute. URLs keep document order.
                        mMapFileUrls.add(atts.getValue("url"));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public SkobblerMapBlueprint getMapBlueprint() {
        // Each call builds a new blueprint from the current fields, so it reflects only what was
        // parsed before the call.
        return new SkobblerMapBlueprint(mMetaUrl, mMetaVersionString, mMapFileUrls);
    }
}
