package com.garsavex.helpers.filtering;

import java.util.List;

/**
 * A page of the filter screen: it shows the options of its sections and adds the enabled ones to
 * the result.
 */
public interface FilterOptionsPresenter {
  List<PlaceFilterSection> getHandledFilterSections();

  void addEnabledOptions(PlaceFilterOptions.Builder builder);

  void setFilterScreenConfig(PlaceFilterConfig config);

  /**
   * @param whitelistedOptions the only options offered, or null for all
   */
  void setOptionsWhitelist(PlaceFilterOptions whitelistedOptions);

  void setOptions(PlaceFilterOptions options);

  boolean areOptionsLoaded();
}
