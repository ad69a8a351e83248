package com.garsavex.image;

/**
 * Posted on EventBus by {@link ClearImageCacheTask} once the image caches are cleared.
 */
public class ImageCacheClearedEvent {
}
