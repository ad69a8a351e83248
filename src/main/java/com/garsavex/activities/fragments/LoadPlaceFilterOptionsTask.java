/*
 * Loads place filter defaults in the background, plus the saved options for the config's guide
 * unless defaultOnly is set, and posts both on the default EventBus in a
 * PlaceFilterOptionsLoadedEvent. Only an integer caller id is kept, and receivers compare it to
 * pick out their own results.
 */
package com.garsavex.activities.fragments;

import android.os.AsyncTask;

import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

public class LoadPlaceFilterOptionsTask extends AsyncTask<Void, Void, Void> {

    private final int callerId;
    private final PlaceFilterConfig config;
    private final Language language;
    private final boolean defaultOnly;

    public LoadPlaceFilterOptionsTask(Object caller, Language language, PlaceFilterConfig config) {
        this(caller, language, config, false);
    }

    public LoadPlaceFilterOptionsTask(Object caller, Language language, PlaceFilterConfig config, boolean defaultOnly) {
        super();
        // Only the derived id is stored, so the task holds no reference to the caller while it
        // runs.
        this.callerId = PlaceFilterOptionsLoadedEvent.getCallerId(caller);
        this.config = config;
        this.language = language;
        this.defaultOnly = defaultOnly;
    }

    protected Void doInBackground(Void... args) {

        // The post happens on the worker thread. Subscribers using onEventMainThread receive the
        // event on the main thread.
        EventBus.getDefault().post(
                new PlaceFilterOptionsLoadedEvent(callerId,
                        defaultOnly ? null : PlaceFilterActivity.loadSavedOptions(config.guideId),
                        PlaceFilterActivity.loadDefaultOptions(config, language)));

        return null;
    }

}
