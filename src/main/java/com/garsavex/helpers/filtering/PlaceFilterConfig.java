/*
 * Immutable, serializable settings for a filter screen: the sections to show, a guide id, a path
 * with a descend flag, and whether changes persist. Builder creates it, either from scratch or
 * starting from an existing config so only a few fields need to change.
 */
package com.garsavex.helpers.filtering;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlaceFilterConfig implements Serializable {
  public final Set<PlaceFilterSection> requestedSections;
  public final int guideId;
  public final String path;
  public final boolean descendPath;
  public final boolean persistChanges;

  private PlaceFilterConfig(Set<PlaceFilterSection> requestedSections, int guideId, String path, boolean descendPath, boolean persistChanges) {
    // Built configs cannot change their set, and setRequestedSections on a builder creates a new
    // set rather than altering one already handed out.
    this.requestedSections = Collections.unmodifiableSet(requestedSections);
    this.guideId = guideId;
    this.path = path;
    this.descendPath = descendPath;
    this.persistChanges = persistChanges;
  }

  public static class Builder {
    /**
     * With no sections requested, build gives an empty set, never null.
     */
    private Set<PlaceFilterSection> mRequestedSections = Collections.emptySet();
    private int guideId;
    private String path;
    private boolean descendPath;
    private boolean persistChanges;

    public Builder() {
    }

    public Builder(PlaceFilterConfig config) {
      mRequestedSections = config.requestedSections;
      guideId = config.guideId;
      path = config.path;
      descendPath = config.descendPath;
      persistChanges = config.persistChanges;
    }

    public Builder setRequestedSections(PlaceFilterSection... requestedSections) {
      // LinkedHashSet drops duplicates and keeps the first-given order; for example, DISTANCE,
      // DISTANCE yields one entry.
      mRequestedSections = new LinkedHashSet<>(Arrays.asList(requestedSections));
      return this;
    }

    public Builder setGuideId(int guideId) {
      this.guideId = guideId;
      return this;
    }

    public Builder setPath(String path) {
      this.path = path;
      return this;
    }

    public Builder setDescendPath(boolean descendPath) {
      this.descendPath = descendPath;
      return this;
    }

    public Builder setPersistChanges(boolean persistChanges) {
      this.persistChanges = persistChanges;
      return this;
    }

    public PlaceFilterConfig build() {
      return new PlaceFilterConfig(mRequestedSections, guideId, path, descendPath, persistChanges);
    }
  }
}
