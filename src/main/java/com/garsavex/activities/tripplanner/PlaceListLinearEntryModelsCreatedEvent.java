package com.garsavex.activities.tripplanner;

import java.util.List;

/**
 * Posted by CreatePlaceListLinearEntryModelsTask with one row per list.
 */
public class PlaceListLinearEntryModelsCreatedEvent {
    public final List<PlaceListLinearEntryModel> models;

    public PlaceListLinearEntryModelsCreatedEvent(List<PlaceListLinearEntryModel> models) {
        this.models = models;
    }
}
