/*
 * Request parameters for AdLoader. width and height start as the slot's dp size and may be
 * overwritten, for example with a mapped ad size, before load reads them; loadType starts at 0.
 */
package com.jd.ad.sdk.model;

import com.jd.ad.sdk.slot.AdSlot;

public class AdRequest {
    private final AdSlot slot;
    private float width;
    private float height;
    private int loadType;

    public AdRequest(AdSlot slot) {
        this.slot = slot;
        this.width = slot.getWidth();
        this.height = slot.getHeight();
    }

    public AdSlot getSlot() {
        return slot;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }
}
