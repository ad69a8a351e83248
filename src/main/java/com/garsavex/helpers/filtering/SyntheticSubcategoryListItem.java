/*
 * A subcategory row under a synthetic category; its constructor is private and its title is empty.
 */
package com.garsavex.helpers.filtering;

final class SyntheticSubcategoryListItem extends PlaceFilterOptionSubcategoryListItem<SyntheticCategoryListItem> {

    private SyntheticSubcategoryListItem(SyntheticCategoryListItem parent) {
        super(parent);
    }

    @Override
    public String getTitle() {
        return "";
    }

}
