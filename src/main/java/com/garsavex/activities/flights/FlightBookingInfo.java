package com.garsavex.activities.flights;

import java.io.Serializable;

/**
 * A flight offer for a destination: the booking widget to show, its provider, and the lowest
 * price with a route label (a format with one %s for the price).
 */
public class FlightBookingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String httpWidgetUrl;
    private final FlightBookingProvider provider;
    private final double price;
    private final String currency;
    private final String routeLabel;

    public FlightBookingInfo(String httpWidgetUrl, FlightBookingProvider provider, double price, String currency, String routeLabel) {
        this.httpWidgetUrl = httpWidgetUrl;
        this.provider = provider;
        this.price = price;
        this.currency = currency;
        this.routeLabel = routeLabel;
    }

    public String getHttpWidgetUrl() {
        return httpWidgetUrl;
    }

    public FlightBookingProvider getProvider() {
        return provider;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRouteLabel() {
        return routeLabel;
    }
}
