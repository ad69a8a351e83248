/*
 * Holds the custom permission name strings as constants in a nested permission class.
 */
package com.garsavex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garsavex.miniapp_298511_free.permission.C2D_MESSAGE";
        public static final String GUIDE_DOWNLOAD_INFORMATION = "com.garsavex.permission.GUIDE_DOWNLOAD_INFORMATION";
    }
}
