package com.garsavex.network.api;

import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.flights.FlightBookingProvider;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the flight offer from
 * {@code <flight_booking_info url provider price currency route_label/>}; provider is the name of
 * a {@link FlightBookingProvider}, route_label a format with one %s for the price.
 */
public class GetFlightBookingInfoResponse extends XMLResponse {

    private FlightBookingInfo mFlightBookingInfo;

    protected GetFlightBookingInfoResponse(GetFlightBookingInfoRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                if ("flight_booking_info".equals(localName)) {
                    mFlightBookingInfo = new FlightBookingInfo(
                            atts.getValue("url"),
                            FlightBookingProvider.valueOf(parseString("provider", atts).toUpperCase(Locale.US)),
                            parseDouble(atts.getValue("price"), 0),
                            atts.getValue("currency"),
                            atts.getValue("route_label"));
                }
            }
        };
    }

    /**
     * @return the flight offer, or null when there is none.
     */
    public FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }
}
