package com.garsavex.models;

/**
 * Kinds of mobile sales reported to the server.
 */
public enum MobilePurchaseType {
    PREVIEW,
    PREMIUM,
    BASIC_FREE,
    BASIC_PAID,
    PACKAGE,
    GIFT_PACKAGE
}
