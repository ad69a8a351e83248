package com.garsavex.account;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Records what the app posts on its EventBus while registered, on whichever thread it is posted.
 */
public final class PostedEvents {

    private final List<Object> mEvents = new ArrayList<>();

    public static PostedEvents register() {
        PostedEvents events = new PostedEvents();
        EventBus.getDefault().register(events);
        return events;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public synchronized void onEvent(Object event) {
        mEvents.add(event);
    }

    /** The last event of the type posted, or null. */
    public synchronized <T> T last(Class<T> type) {
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (type.isInstance(mEvents.get(i))) {
                return type.cast(mEvents.get(i));
            }
        }
        return null;
    }
}
