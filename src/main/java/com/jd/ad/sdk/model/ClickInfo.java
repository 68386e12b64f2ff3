package com.jd.ad.sdk.model;

public class ClickInfo {
    // 1 is the creative, 2 the close button
    private final int clickArea;

    public ClickInfo(int clickArea) {
        this.clickArea = clickArea;
    }

    public int getClickArea() {
        return clickArea;
    }
}
