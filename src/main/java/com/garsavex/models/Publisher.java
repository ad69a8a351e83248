package com.garsavex.models;

import com.garsavex.AppState;

/**
 * The numeric ids are matched by fromPublisherId, so each must stay unique.
 */
public enum Publisher {
    NONE(0),
    MARCO_POLO(1),
    FODORS_TRAVEL(2),
    WIKIPEDIA(3),
    GARSAVEX(4),
    WIKIPEDIA_ADAPTED(5),
    QUANDOO(6),
    BOOKING_COM(7),
    GET_YOUR_GUIDE(8),
    YELP(9),
    WIKIVOYAGE(10);

    public final int id;

    Publisher(int publisherId) {
        this.id = publisherId;
    }

    /**
     * Both id 0 and any id not listed, e.g. 42, give NONE.
     */
    public static Publisher fromPublisherId(int publisherId) {
        for (Publisher publisher : Publisher.values()) {
            if (publisher.id == publisherId) return publisher;
        }
        return Publisher.NONE;
    }

    /**
     * Get the publisher for the given author from the server config
     *
     * @param authorId The author
     * @return The publisher of the given author
     */
    public static Publisher fromAuthorId(int authorId) {
        // Depends on the server config already being loaded into AppState; the result is whatever
        // that config maps.
        return AppState.getInstance().getServerConfig().getPublisherForAuthorId(authorId);
    }

    /**
     * Select a default publisher for the given language. If more advanced logic is needed, see {@link #fromAuthorId(int)}.
     *
     * @param language The language to get a preferred publisher
     * @return The publisher giving chosen content for the given language
     */
    public static Publisher getDefaultForLanguage(Language language) {
        // Only de, en and ru have a default; every other language gets NONE. A null language
        // throws when switched on.
        switch (language) {
            case de:
                return Publisher.MARCO_POLO;
            case en:
                return Publisher.FODORS_TRAVEL;
            case ru:
                return Publisher.WIKIPEDIA;
            default:
                return Publisher.NONE;
        }
    }
}
