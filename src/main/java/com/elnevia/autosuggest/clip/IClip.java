package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Restricts suggestions to an area: keep says whether a suggestion's position stays.
 */
public interface IClip {
  boolean keep(LatLng position);
}
