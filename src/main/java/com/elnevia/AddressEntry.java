package com.elnevia;

/**
 * One line of a cities file: place name and detail.
 */
final class AddressEntry {
    final String name;
    final String detail;

    AddressEntry(String name, String detail) {
        this.name = name;
        this.detail = detail;
    }
}
