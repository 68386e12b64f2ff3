/*
 * Holds one loaded ad's extra string for the app to read.
 */
package com.jd.ad.sdk.model;

public class AdInfo {
    private String extra;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
