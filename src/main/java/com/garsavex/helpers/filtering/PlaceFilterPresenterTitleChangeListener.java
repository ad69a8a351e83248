package com.garsavex.helpers.filtering;

/**
 * Told when a page changes its title, so the host can update its tab or toolbar.
 */
public interface PlaceFilterPresenterTitleChangeListener {
  void onTitleChanged(FilterOptionsPresenter presenter, String title);
}
