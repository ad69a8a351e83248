/*
 * Wraps one package deal as a package grid card; as it is no TextCardModel, the adapter gives it
 * the one-column package card layout.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * A package deal card of the package grid.
 */
public class PackageCardModel implements PackageGridCardModel {

    private final PackageDataModel mPackageDataModel;

    public PackageCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }
}
