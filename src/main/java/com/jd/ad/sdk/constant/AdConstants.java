/*
 * Enum names here appear verbatim in the request and report URLs.
 */
package com.jd.ad.sdk.constant;

public class AdConstants {
    public enum AdType {
        BANNER, INTERSTITIAL
    }

    public enum Source {
        AN
    }

    public enum EventType {
        AD, CLOSE
    }
}
