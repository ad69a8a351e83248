package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * A card of the package ("special offers") grid (PackageGridCardModelAdapter).
 */
public interface PackageGridCardModel {

    /**
     * @return the package the card shows, or null for cards that show no package
     */
    PackageDataModel getPackageDataModel();
}
