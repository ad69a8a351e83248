/*
 * Holds a category row built from a SyntheticCategoryOption, with a display title; its subcategory
 * rows are typed as SyntheticSubcategoryListItem.
 */
package com.garsavex.helpers.filtering;

import lombok.Getter;

final class SyntheticCategoryListItem extends PlaceFilterOptionCategoryListItem<SyntheticSubcategoryListItem> {

    final String title;

    @Getter
    final SyntheticCategoryOption option;

    SyntheticCategoryListItem(String title, SyntheticCategoryOption option) {
        this.title = title;
        this.option = option;
    }

    /**
     * Two rows are equal exactly when they have the same option; the title is ignored by equals
     * and by hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SyntheticCategoryListItem that = (SyntheticCategoryListItem) o;
        return option == that.option;
    }

    @Override
    public int hashCode() {
        return option.hashCode();
    }

    @Override
    public String getTitle() {
        return title;
    }

}
