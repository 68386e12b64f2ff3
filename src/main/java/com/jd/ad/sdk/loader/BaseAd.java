/*
 * Base of an ad's lifecycle. The constructor copies the slot's request id, placement id and
 * position into public fields, and subclasses implement load, render and show. The notify methods
 * pass each outcome straight to the app's AdListener. startRender runs renderAd and turns any
 * Throwable into a render failure with code -1.
 */
package com.jd.ad.sdk.loader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jd.ad.sdk.constant.AdConstants;
import com.jd.ad.sdk.core.AdLoader;
import com.jd.ad.sdk.core.SizeInfo;
import com.jd.ad.sdk.listener.AdListener;
import com.jd.ad.sdk.model.AdInfo;
import com.jd.ad.sdk.model.AdRequest;
import com.jd.ad.sdk.slot.AdSlot;

/**
 * What a banner and an interstitial share: the slot, the loader, and the forwarding of each
 * step to the app's listener.
 */
public abstract class BaseAd {
    public final AdSlot adSlot;
    public final String requestId;
    public final String placementId;
    /**
     * Read once here, so a later setPosition on the slot is not reflected.
     */
    public final int position;
    public int renderType;
    public boolean destroyed;
    public AdLoader adLoader = new AdLoader();

    private final Context context;
    private final AdListener listener;
    private final AdInfo adInfo = new AdInfo();

    public BaseAd(Context context, AdSlot adSlot, AdListener listener) {
        this.context = context;
        this.adSlot = adSlot;
        this.listener = listener;
        this.requestId = adSlot.getRequestId();
        this.placementId = adSlot.getPlacementId();
        this.position = adSlot.getPosition();
    }

    public abstract AdConstants.AdType getAdType();

    public abstract void loadAd(Context context, AdRequest request);

    public abstract void renderAd(Context context) throws Throwable;

    public abstract void showAd(Context context, ViewGroup viewGroup) throws Throwable;

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * The slot's SizeInfo is what AdRenderer.sizedFrom reads to size the creative.
     */
    protected void setSizeInfo(SizeInfo sizeInfo) {
        adSlot.setSizeInfo(sizeInfo);
    }

    protected void startRender() {
        try {
            renderAd(context);
        } catch (Throwable t) {
            // t.getMessage() may be null and is passed on as it is.
            notifyRenderFailed(-1, t.getMessage());
        }
    }

    public void destroy() {
        // Only records the flag; nothing in this class reads it or holds back the notify methods.
        destroyed = true;
    }

    protected void notifyLoadSuccess() {
        listener.onLoadSuccess();
    }

    protected void notifyLoadFailed(int code, String message) {
        listener.onLoadFailed(code, message);
    }

    protected void notifyRenderSuccess(View view) {
        listener.onRenderSuccess(view);
    }

    protected void notifyRenderFailed(int code, String message) {
        listener.onRenderFailed(code, message);
    }

    protected void notifyShown() {
        listener.onShown();
    }

    protected void notifyClick() {
        listener.onClick();
    }

    protected void notifyClosed() {
        listener.onClosed();
    }
}
