package com.garsavex.helpers;

/**
 * The client platform, as identified to the content server.
 */
public enum Platform {
    IOS(1),
    WINDOWS(2),
    /**
     * The same id the requests send as mobile_notification_platform_id.
     */
    ANDROID(3);

    private final int id;

    Platform(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
