package com.jd.ad.sdk.core;

/**
 * The width and height in dp that the app asked for, kept apart from the mapped ad size.
 */
public class SizeInfo {
    private final float width;
    private final float height;

    private SizeInfo(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static SizeInfo forBanner(float width, float height) {
        return new SizeInfo(width, height);
    }

    public static SizeInfo forInterstitial(float width, float height) {
        return new SizeInfo(width, height);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
