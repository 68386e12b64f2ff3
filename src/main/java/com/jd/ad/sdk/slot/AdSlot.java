/*
 * Per-placement state shared by the request, the loader and the renderer. The dp size and the ids
 * are fixed at construction, while the refresh interval, position, size info and timestamps are
 * set later by other code. Each new AdSlot draws fresh random request and trace ids, so reusing
 * one slot keeps the same ids across every load made with it.
 */
package com.jd.ad.sdk.slot;

import com.jd.ad.sdk.core.SizeInfo;

import java.util.UUID;

/**
 * One ad placement as the app asks for it: the size in dp, and the times stamped while the ad
 * loads, shows and is clicked.
 */
public class AdSlot {
    private final String placementId;
    private final float width;
    private final float height;
    /**
     * Random for each instance; AdLoader sends it as rid, and BaseAd copies it at construction.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final String traceId = UUID.randomUUID().toString();
    // Milliseconds; a banner refreshes once when it lies within the banner's exposure bounds
    private long refreshInterval;
    /**
     * Defaults to 0 until setPosition is called.
     */
    private int position;
    /**
     * Wall-clock milliseconds. AdLoader sets the start before the request and sets the end only on
     * success, so after a failed load the end keeps its old value, which is 0 on a fresh slot.
     */
    private long loadStartTime;
    private long loadEndTime;
    private long eventTime;
    private long showTime;
    private long clickTime;
    /**
     * Null until BaseAd.setSizeInfo runs; AdRenderer reads it to size the creative view.
     */
    private SizeInfo sizeInfo;

    public AdSlot(String placementId, float width, float height) {
        this.placementId = placementId;
        this.width = width;
        this.height = height;
    }

    public String getPlacementId() {
        return placementId;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public long getLoadEndTime() {
        return loadEndTime;
    }

    public void setLoadEndTime(long loadEndTime) {
        this.loadEndTime = loadEndTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getClickTime() {
        return clickTime;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }

    public SizeInfo getSizeInfo() {
        return sizeInfo;
    }

    public void setSizeInfo(SizeInfo sizeInfo) {
        this.sizeInfo = sizeInfo;
    }
}
