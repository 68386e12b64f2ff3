package com.jd.ad.sdk.core;

/**
 * A creative size that the ad server serves. A requested size maps to the first one whose
 * width/height ratio lies within 10 % of the requested ratio.
 */
public class AdSize {
    // A sentinel, compared by identity
    public static final AdSize ILLEGAL_SIZE = new AdSize(0, 0);

    private static final AdSize[] BANNER_SIZES = {
            new AdSize(640, 100), new AdSize(600, 150), new AdSize(600, 300)};
    private static final AdSize[] INTERSTITIAL_SIZES = {
            new AdSize(600, 600), new AdSize(600, 800), new AdSize(600, 900)};

    private final float width;
    private final float height;

    private AdSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize ofBanner(float width, float height) {
        return match(BANNER_SIZES, width, height);
    }

    public static AdSize ofInterstitial(float width, float height) {
        return match(INTERSTITIAL_SIZES, width, height);
    }

    private static AdSize match(AdSize[] sizes, float width, float height) {
        float ratio = width / height;
        for (AdSize size : sizes) {
            if (Math.abs(size.width / size.height - ratio) <= ratio * 0.1f) {
                return size;
            }
        }
        return ILLEGAL_SIZE;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
