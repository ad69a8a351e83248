/*
 * Base for a parent row in a two-level filter list, holding a three-state enabled value, an
 * expanded flag, a color and the child rows. updateParent derives the parent's state from its
 * children, and updateChildren pushes the parent's state down to them. After a change on either
 * side, the matching call is needed to keep the two levels in step.
 */
package com.garsavex.helpers.filtering;

import java.util.Collections;
import java.util.List;

abstract class PlaceFilterOptionCategoryListItem<T extends PlaceFilterOptionSubcategoryListItem> implements PlaceFilterOptionListItem {
  /**
   * True, false, or null when the children are mixed; see updateParent.
   */
  private Boolean enabled;
  /**
   * Starts empty, so updateParent on a new item sets it to false.
   */
  private List<T> children = Collections.emptyList();
  private boolean expanded;
  private Integer color;

  public final Boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public final boolean isExpanded() {
    return expanded;
  }

  public abstract String getTitle();

  public final List<T> getChildren() {
    return children;
  }

  public final void setChildren(List<T> children) {
    this.children = children;
  }

  public final void setColor(Integer color) {
    this.color = color;
  }

  public final Integer getColor() {
    return color;
  }

  public static void updateParent(PlaceFilterOptionCategoryListItem categoryListItem) {
    int numberOfTrueChildren = 0;
    int numberOfFalseChildren = 0;

    for (PlaceFilterOptionSubcategoryListItem child : (List<PlaceFilterOptionSubcategoryListItem>) categoryListItem.getChildren()) {
      if (child.enabled) {
        ++numberOfTrueChildren;
      } else {
        ++numberOfFalseChildren;
      }

      // stop once a mixed state is certain
      if (numberOfTrueChildren != numberOfFalseChildren &&
          numberOfTrueChildren != 0 && numberOfFalseChildren != 0) {

        break;
      }
    }

    // No children and all-disabled children both give false, all-enabled children give true, and a
    // mix gives null.
    if (numberOfTrueChildren == 0 && numberOfFalseChildren == 0) {
      categoryListItem.setEnabled(false);
    } else if (numberOfTrueChildren == 0) {
      categoryListItem.setEnabled(false);
    } else if (numberOfFalseChildren == 0) {
      categoryListItem.setEnabled(true);
    } else {
      categoryListItem.setEnabled(null);
    }
  }

  public static void updateChildren(PlaceFilterOptionCategoryListItem categoryListItem) {
    final Boolean parentIsEnabled = categoryListItem.isEnabled();
    final boolean parentIsExpanded = categoryListItem.isExpanded();

    for (PlaceFilterOptionSubcategoryListItem child : (List<PlaceFilterOptionSubcategoryListItem>) categoryListItem.getChildren()) {
      // A null (mixed) parent leaves each child's enabled flag as it is, but expansion is copied
      // to every child.
      if (parentIsEnabled != null) {
        child.enabled = parentIsEnabled;
      }
      child.expanded = parentIsExpanded;
    }
  }
}
