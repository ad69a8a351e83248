package com.garsavex.services.download;

/**
 * What a guide download request does. The names are sent to the server as they are.
 */
public enum Mode {
    download,
    update,
    upgrade,
    delete_guide,
    download_map
}
