package com.garsavex.network.api;

import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses one {@code <map location_id name version file_size last_generated/>} element per
 * available offline map. The list is empty when the request failed.
 */
public class AvailableMapsResponse extends XMLResponse {

    private final List<LocationMapEntry> mEntries = new ArrayList<>();

    protected AvailableMapsResponse(AvailableMapsRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if ("map".equals(localName)) {
                    final LocationMapEntry entry = new LocationMapEntry();
                    entry.setLocationId(parseInt(atts.getValue("location_id"), 0));
                    entry.setName(atts.getValue("name"));
                    entry.setVersion(atts.getValue("version"));
                    entry.setFileSize(parseLong(atts.getValue("file_size"), 0));
                    // Milliseconds since the epoch, compared with the local install time.
                    entry.setLastGenerated(parseLong(atts.getValue("last_generated"), 0));
                    mEntries.add(entry);
                }
            }
        };
    }

    public List<LocationMapEntry> getEntries() {
        return mEntries;
    }
}
