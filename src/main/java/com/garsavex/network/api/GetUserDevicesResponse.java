/*
 * Parses the user's device list: the SAX handler reads the active-device limit from the response
 * element and turns each device element into a UserDevice through parseDevice, which is
 * package-visible along with the element and attribute names. The limit and the list fill in as
 * parsing proceeds, so the getters only give complete values after parsing.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;
import com.garsavex.helpers.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the devices of the signed-in user and the number of devices that may be active at once.
 */
public class GetUserDevicesResponse extends XMLResponse {

    static final String ELEMENT_DEVICE = "device";
    static final String ATTR_ACTIVE_DEVICE_LIMIT = "active_device_limit";

    private final List<UserDevice> mDevices = new ArrayList<>();
    private int mActiveDeviceLimit;

    protected GetUserDevicesResponse(GetUserDevicesRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // Case labels must be compile-time constants, which is why the element names are
                // static final strings.
                switch (localName) {
                    case ELEMENT_RESPONSE:
                        mActiveDeviceLimit = parseInt(atts.getValue(ATTR_ACTIVE_DEVICE_LIMIT), 0);
                        break;
                    case ELEMENT_DEVICE:
                        mDevices.add(parseDevice(atts));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Reads one {@code <device ua_hash model platform_id is_current is_active last_synced/>}
     * element; last_synced is in seconds since the epoch, 0 or missing for never synced.
     */
    static UserDevice parseDevice(Attributes atts) {
        final int platformId = parseInt(atts.getValue("platform_id"), 0);
        // An unknown platform id leaves platform null instead of failing; for example, a
        // platform_id of 99 with no matching Platform yields null.
        Platform platform = null;
        // The loop does not stop at a match, so if two platforms shared an id, the later one in
        // declaration order would be chosen.
        for (Platform candidate : Platform.values()) {
            if (candidate.getId() == platformId) {
                platform = candidate;
            }
        }
        final long lastSyncedSeconds = parseLong(atts.getValue("last_synced"), 0);

        // The flags are true only for the value 1; a last_synced of 1500000000 seconds becomes a
        // Date of 1500000000000 ms.
        return new UserDevice(atts.getValue("ua_hash"),
                atts.getValue("model"),
                platform,
                parseInt(atts.getValue("is_current"), 0) == 1,
                parseInt(atts.getValue("is_active"), 0) == 1,
                lastSyncedSeconds == 0 ? null : new Date(1000L * lastSyncedSeconds));
    }

    public List<UserDevice> getDevices() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }
}
