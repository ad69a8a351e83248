package com.garsavex.activities.fragments;

/**
 * Map download screen of one guide, hosted by GuideDownloadActivity: the guide's main map and its
 * individual map entries, as listed by {@link MultipleMapDownloadFragment}.
 */
public class GuideDownloadFragment extends MultipleMapDownloadFragment {
}
