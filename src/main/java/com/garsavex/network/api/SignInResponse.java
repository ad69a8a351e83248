/*
 * Reads the sign-in answer through a SAX handler that is called once per start tag. The response
 * element fills the user id, the code and the device limit, and each device element appends one
 * device. The getters return the field defaults (0, null, an empty list) until parsing has run.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Result of a sign-in: the user's id, and a code to complete a sign-up (err_code 1008) or to
 * deactivate a device when the device limit is reached (err_code 1009, with the user's devices).
 */
public class SignInResponse extends XMLResponse {

    /**
     * Set from the user_id attribute, with 0 passed as the fallback to parseLong.
     */
    private long mUserId;
    private String mCode;
    private int mActiveDeviceLimit;
    private final List<UserDevice> mDevices = new ArrayList<>();

    protected SignInResponse(SignInRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                switch (localName) {
                    case ELEMENT_RESPONSE:
                        mUserId = parseLong(atts.getValue("user_id"), 0);
                        mCode = atts.getValue("code");
                        // The attribute name comes from GetUserDevicesResponse, so both responses
                        // read the device limit under the same name.
                        mActiveDeviceLimit = parseInt(atts.getValue(GetUserDevicesResponse.ATTR_ACTIVE_DEVICE_LIMIT), 0);
                        break;
                    case GetUserDevicesResponse.ELEMENT_DEVICE:
                        // Parsed by the same helper as the device list response. Devices are kept
                        // in document order, and duplicates are not filtered.
                        mDevices.add(GetUserDevicesResponse.parseDevice(atts));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public long getUserId() {
        return mUserId;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this response.
     */
    public List<UserDevice> getDevices() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }
}
