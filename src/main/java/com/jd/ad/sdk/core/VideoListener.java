package com.jd.ad.sdk.core;

/**
 * Follows a video creative; every method has an empty default, so a caller overrides only what
 * it needs.
 */
public interface VideoListener {
    default void onVideoStart() {
    }

    default void onVideoComplete() {
    }
}
