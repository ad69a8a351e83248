/*
 * keep ignores its argument, so even a null position passes.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Keeps every position.
 */
public class ClipNone implements IClip {
  @Override
  public boolean keep(LatLng position) {
    return true;
  }
}
