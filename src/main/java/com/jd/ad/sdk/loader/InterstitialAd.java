/*
 * Loads, renders and reports one interstitial ad on top of BaseAd, with the object itself acting
 * as the render listener. loadAd checks the requested size, replaces it with the normalized AdSize
 * and loads once. loadAdData wraps the result in an InterstitialAdProxy, copies its extra into the
 * ad info, notifies success and starts rendering. renderAd binds this object, and a video listener
 * for video material, to the proxy and then puts the proxy's view in a container. Render and click
 * callbacks turn into notify and report calls that share the slot's timestamps. Only onError and
 * onAdViewReady among the render callbacks check the destroyed flag.
 */
package com.jd.ad.sdk.loader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jd.ad.sdk.constant.AdConstants;
import com.jd.ad.sdk.core.AdLoader;
import com.jd.ad.sdk.core.AdRenderer;
import com.jd.ad.sdk.core.AdSize;
import com.jd.ad.sdk.core.SizeInfo;
import com.jd.ad.sdk.core.VideoListener;
import com.jd.ad.sdk.data.AdData;
import com.jd.ad.sdk.interstitial.InterstitialAdProxy;
import com.jd.ad.sdk.interstitial.InterstitialProxyBase;
import com.jd.ad.sdk.listener.AdListener;
import com.jd.ad.sdk.model.AdRequest;
import com.jd.ad.sdk.model.ClickInfo;
import com.jd.ad.sdk.report.EventReporter;
import com.jd.ad.sdk.report.UrlTracker;
import com.jd.ad.sdk.slot.AdSlot;
import com.jd.ad.sdk.util.Logger;

public class InterstitialAd extends BaseAd implements AdRenderer.Listener, AdLoader.Callback {
    /**
     * Replaced by each successful loadAdData and null before it and after destroy. showAd and
     * renderAd throw while it is null, and onAdClosed dereferences it without a check.
     */
    public InterstitialAdProxy interstitialAd;

    public InterstitialAd(Context context, AdSlot jadSlot, AdListener listener) {
        super(context, jadSlot, listener);
    }


    @Override
    public AdConstants.AdType getAdType() {
        return AdConstants.AdType.INTERSTITIAL;
    }

    @Override
    public void onError(int code, String message) {
        // Render errors that arrive after destroy are ignored.
        if (destroyed) {
            return;
        }
        notifyRenderFailed(code, message);
    }

    public void reportIllegalSize(int width, int height) {
        EventReporter.reportSizeError(requestId, EventReporter.TYPE_REQUEST_ERROR, -700, adSlot.getTraceId(), placementId, AdConstants.Source.AN, AdConstants.AdType.INTERSTITIAL, height, width, position);
    }


    @Override
    public void onAdViewReady(View view, AdData jadData) {
        if (destroyed) {
            return;
        }
        notifyRenderSuccess(view);
    }

    @Override
    public void onAdShown(View view, AdData jadData, int renderType) {
        // No destroyed check here. renderType is stored before reportAdShow sends it.
        this.renderType = renderType;
        reportAdShow();
        notifyShown();
    }

    @Override
    public void onAdClick(View view, AdData jadData, boolean isCloseClick, ClickInfo clickInfo, int type) {
        // A close click is reported as a close and calls notifyClick. An ordinary click is only
        // reported.
        if (isCloseClick) {
            reportAdClose(clickInfo, type);
            notifyClick();
        } else {
            reportAdClick(clickInfo, type);
        }
    }

    @Override
    public void onAdClosed(View view, AdData jadData) {
        // The close event is sent only when the proxy asks for it, while listeners are notified
        // every time.
        if (interstitialAd.shouldReportClose()) {
            reportCloseEvent();
        }
        notifyClosed();
    }

    public void reportAdClick(ClickInfo clickInfo, int type) {
        // The event time set here becomes the base of delay4 in later show and close reports.
        adSlot.setEventTime(System.currentTimeMillis());
        long delay1 = adSlot.getEventTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getEventTime() - adSlot.getLoadEndTime();
        EventReporter.reportClick(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), adSlot.getTraceId(), 1, type, delay1, delay2, 0, 100, clickInfo.getClickArea());
    }

    public void reportAdClose(ClickInfo clickInfo, int type) {
        // Stamps the click time, then tracks the proxy's impression URLs, which may be null.
        adSlot.setClickTime(System.currentTimeMillis());
        long delay1 = adSlot.getClickTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getClickTime() - adSlot.getLoadEndTime();
        EventReporter.reportClick(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), adSlot.getTraceId(), 1, type, delay1, delay2, 0, 100, clickInfo.getClickArea());
        UrlTracker.getInstance().track(getImpressionUrls());
    }

    public void reportAdShow() {
        adSlot.setShowTime(System.currentTimeMillis());
        // delay1 counts from load start, delay2 from load end and delay4 from the last event time.
        // Example: a load end of 2000 and a show at 2500 give delay2 500.
        long delay1 = adSlot.getShowTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getShowTime() - adSlot.getLoadEndTime();
        long delay4 = adSlot.getShowTime() - adSlot.getEventTime();
        EventReporter.reportEvent(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), AdConstants.EventType.AD, adSlot.getTraceId(), 1, renderType, delay1, delay2, delay4, 0, 100);
        UrlTracker.getInstance().track(getClickUrls());
    }

    public void reportCloseEvent() {
        // The close moment overwrites the show time, and renderType is sent as -1.
        adSlot.setShowTime(System.currentTimeMillis());
        long delay1 = adSlot.getShowTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getShowTime() - adSlot.getLoadEndTime();
        long delay4 = adSlot.getShowTime() - adSlot.getEventTime();
        EventReporter.reportEvent(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), AdConstants.EventType.CLOSE, adSlot.getTraceId(), 1, -1, delay1, delay2, delay4, 0, 100);
    }


    @Override
    public void destroy() {
        // Logs first, then runs the parent cleanup and then destroys the proxy. Unlike BannerAd,
        // adLoader is left set.
        Logger.d("[load] JadInterstitial destroy ");
        super.destroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = null;
    }

    @Override
    public void onLoadError(int code, String msg) {
        // Logs even after destroy, then drops the error without notifying.
        Logger.d("[load] JadInterstitial load error, pid: " + placementId + ", code: " + code + ", message: " + msg);
        if (destroyed) {
            return;
        }
        notifyLoadFailed(code, msg);
    }


    @Override
    public void loadAd(final Context context, final AdRequest request) {
        Logger.d("[load] JadInterstitial load ");
        float height = request.getHeight();
        float width = request.getWidth();
        // Zero or negative sizes fail with -700, and the reported values are truncated to ints.
        if (height <= 0 || width <= 0) {
            Logger.e("[load] err JadInterstitial height or width (" + height + " , " + width + ")");
            notifyLoadFailed(-700, "Jad wrong height or width");
            reportIllegalSize((int) width, (int) height);
            return;
        }

        // ofInterstitial signals rejection with the ILLEGAL_SIZE sentinel, which is compared by
        // reference.
        AdSize jadExchangeSize = AdSize.ofInterstitial(width, height);
        if (AdSize.ILLEGAL_SIZE == jadExchangeSize) {
            Logger.e("[load] JadInterstitial Ad Size is illegal");
            notifyLoadFailed(-700, "Jad wrong height or width");
            reportIllegalSize((int) width, (int) height);
            return;
        }
        // The request carries the normalized size, while SizeInfo below uses the original width
        // and height.
        request.setWidth(jadExchangeSize.getWidth());
        request.setHeight(jadExchangeSize.getHeight());


        setSizeInfo(SizeInfo.forInterstitial(width, height));

        // A single load with no load type set, so whatever type the request already carries is
        // sent.
        adLoader.load(context, request, this, getAdType());
    }

    @Override
    public void showAd(Context context, ViewGroup viewGroup) throws Throwable {
        if (interstitialAd == null) {
            throw new Throwable("Interstitial showAdImpl error");
        }
        interstitialAd.show(context, viewGroup);
    }

    @Override
    public void renderAd(Context context) throws Throwable {
        Logger.d("[load] JadInterstitial b & w, " + this);
        if (destroyed) {
            return;
        }
        if (interstitialAd == null) {
            EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20042, "ad is null");
            throw new Throwable("Ad is null");
        }
        // The listeners are bound before the view is created and rendered.
        bindListener(interstitialAd);

        View adView = interstitialAd.createAdView(context, position, adSlot);
        if (adView != null) {
            // A view can have only one parent, so it is detached and its container takes its place
            // in that parent.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            FrameLayout container = interstitialAd.createContainer(context);
            if (container == null) {
                notifyRenderFailed(20039, "create ad view failed");
                EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20039, "create ad view failed");
                return;
            }
            container.addView(adView);
            if (parent != null) {
                parent.addView(container);
            }
            interstitialAd.setContainer(container);
            interstitialAd.render(context, adSlot);
        } else {
            // A null view fails with code 20023 and the field requestId. A null container fails
            // with 20039 and the slot's request id.
            notifyRenderFailed(20023, "ad view is null");
            EventReporter.reportError(requestId, EventReporter.TYPE_AD_ERROR, 20023, "ad view is null");
        }
    }

    @Override
    public void loadAdData(AdData jadData, AdRequest request) {
        if (destroyed) {
            EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20041, "This ad object has been destroyed");
            return;
        }
        interstitialAd = new InterstitialAdProxy(jadData);
        // The extra comes from the proxy here, while BannerAd reads it from AdData.getExtra.
        getAdInfo().setExtra(interstitialAd.getExtra());
        notifyLoadSuccess();
        startRender();
    }

    private int getPosition() {
        return position;
    }

    /**
     * Both URL getters return null once the proxy is gone.
     */
    private String[] getImpressionUrls() {
        if (interstitialAd != null) {
            return interstitialAd.getImpressionUrls();
        }
        return null;
    }

    private String[] getClickUrls() {
        if (interstitialAd != null) {
            return interstitialAd.getClickUrls();
        }
        return null;
    }

    private void bindListener(InterstitialProxyBase proxy) {
        proxy.setListener(this);
        // Only a video creative gets a video listener. It overrides nothing, so only the interface
        // defaults apply.
        if (proxy.getMaterialType() == InterstitialProxyBase.MATERIAL_VIDEO) {
            proxy.setVideoListener(new VideoListener() {
            });
        }
    }
}
