package com.garsavex.guide;

/**
 * Posted when the current package list has been rebuilt.
 */
public class PackageListUpdatedEvent {

    private final PackageList mPackageList;

    public PackageListUpdatedEvent(final PackageList packageList) {
        this.mPackageList = packageList;
    }

    public PackageList getPackageList() {
        return mPackageList;
    }
}
