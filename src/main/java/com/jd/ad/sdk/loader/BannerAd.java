/*
 * Loads, renders and reports one banner ad on top of BaseAd. loadAd checks the requested size and
 * replaces it with the normalized AdSize. It then starts a load of type 0 and, after 500 ms, may
 * start a second load of type 1 on the same request. On a successful load, loadAdData wraps the
 * data in a BannerAdProxy, notifies success and starts rendering. renderAd puts the proxy's view
 * in a container and asks the proxy to render. Render and interaction events come back through
 * BannerListener, which holds the banner weakly and turns each event into notify and report calls;
 * the inherited destroyed flag gates most entry points.
 */
package com.jd.ad.sdk.loader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jd.ad.sdk.banner.BannerAdProxy;
import com.jd.ad.sdk.constant.AdConstants;
import com.jd.ad.sdk.core.AdLoader;
import com.jd.ad.sdk.core.AdRenderer;
import com.jd.ad.sdk.core.AdSize;
import com.jd.ad.sdk.core.SizeInfo;
import com.jd.ad.sdk.data.AdData;
import com.jd.ad.sdk.listener.AdListener;
import com.jd.ad.sdk.model.AdRequest;
import com.jd.ad.sdk.model.ClickInfo;
import com.jd.ad.sdk.report.EventReporter;
import com.jd.ad.sdk.report.UrlTracker;
import com.jd.ad.sdk.slot.AdSlot;
import com.jd.ad.sdk.util.Logger;
import com.jd.ad.sdk.util.ThreadUtils;

import java.lang.ref.WeakReference;

public class BannerAd extends BaseAd implements AdLoader.Callback {
    /**
     * Bounds in milliseconds (30000 and 120000) on the slot's refresh interval, both inclusive;
     * the delayed second load in loadAd runs only inside them. They are static and non-final, so
     * changing them affects every banner.
     */
    public static long minExposureTime = 30 * 1000;
    public static long maxExposureTime = 120 * 1000;


    /**
     * Set by BannerListener.onAdViewReady and cleared in destroy.
     */
    public View bannerView;
    /**
     * Replaced by each successful loadAdData and null before the first one and after destroy;
     * renderAd and showAd throw while it is null.
     */
    public BannerAdProxy adProxy;

    public BannerAd(Context context, AdSlot jadSlot, AdListener listener) {
        super(context, jadSlot, listener);
    }


    @Override
    public AdConstants.AdType getAdType() {
        return AdConstants.AdType.BANNER;
    }

    public void reportIllegalSize(int width, int height) {
        // Height is passed before width, the reverse of this method's parameter order.
        EventReporter.reportSizeError(requestId, EventReporter.TYPE_REQUEST_ERROR, -700, adSlot.getTraceId(), placementId, AdConstants.Source.AN, AdConstants.AdType.BANNER, height, width, position);
    }

    @Override
    public void renderAd(Context context) throws Throwable {
        if (destroyed) {
            return;
        }
        // Reports error 20042 and then throws, so the caller of renderAd sees the failure as well.
        if (adProxy == null) {
            EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20042, "ad is null");
            throw new Throwable("Ad is null");
        }
        // The listener reaches this banner only through a weak reference, and every callback is
        // dropped once the banner is collected or destroyed.
        adProxy.setListener(new BannerListener(this));

        View adView = adProxy.createAdView(context, position, adSlot);
        if (adView != null) {
            // An Android View can have only one parent, so an attached view is detached first and
            // its new container is added to the same parent.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            FrameLayout container = adProxy.createContainer(context);
            if (container == null) {
                notifyRenderFailed(20039, "create ad view failed");
                EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20039, "create ad view failed");
                return;
            }

            container.addView(adView);
            // The container is appended to the parent, not put at the index the view was removed
            // from.
            if (parent != null) {
                parent.addView(container);
            }
            // The container is handed to the proxy before render.
            adProxy.setContainer(container);
            adProxy.render(context, adSlot);
        } else {
            notifyRenderFailed(20039, "create ad view failed");
            EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20039, "create ad view failed");
        }
    }

    @Override
    public void showAd(Context context, ViewGroup viewGroup) throws Throwable {
        // No destroyed check here; after destroy adProxy is null, so the call throws.
        if (adProxy == null) {
            throw new Throwable("Banner showAdImpl error");
        }
        adProxy.show(context, viewGroup);
    }

    @Override
    public void loadAd(final Context context, final AdRequest request) {
        float height = request.getHeight();
        float width = request.getWidth();

        // Zero or negative sizes fail at once with -700, before AdSize is asked.
        if (height <= 0 || width <= 0) {
            Logger.e("[load]  JadBanner err height or width (" + height + " , " + width + ")");
            notifyLoadFailed(-700, "Jad wrong height or width");
            // The casts truncate, e.g. 320.7 is reported as 320.
            reportIllegalSize((int) width, (int) height);
            return;
        }

        // ofBanner returns the ILLEGAL_SIZE sentinel, which is compared by reference, for sizes it
        // does not accept.
        AdSize jadExchangeSize = AdSize.ofBanner(width, height);
        if (AdSize.ILLEGAL_SIZE == jadExchangeSize) {
            Logger.e("[load] JadBanner Ad Size is illegal");
            notifyLoadFailed(-700, "Jad wrong height or width");
            reportIllegalSize((int) width, (int) height);
            return;
        }
        // From here the request carries the normalized size, while SizeInfo below is built from
        // the original width and height.
        request.setWidth(jadExchangeSize.getWidth());
        request.setHeight(jadExchangeSize.getHeight());

        setSizeInfo(SizeInfo.forBanner(width, height));

        // The first load uses type 0; the delayed load reuses the same request object with type 1.
        request.setLoadType(0);
        adLoader.load(context, request, this, getAdType());
        // Second request after 500 ms, only when the slot's interval lies within the allowed range
        // and the banner has not been destroyed meanwhile
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The interval is read when the task runs, not at load time. Example: an interval
                // of 60000 lies within 30000..120000, so a second load starts; 10000 or 200000
                // starts none.
                if (!destroyed && adSlot.getRefreshInterval() >= getMinExposureTime() && adSlot.getRefreshInterval() <= getMaxExposureTime()) {
                    request.setLoadType(1);
                    adLoader.load(context, request, BannerAd.this, getAdType());
                }
            }
        }, 500);
    }

    @Override
    public void loadAdData(AdData jadData, AdRequest request) {
        if (destroyed) {
            EventReporter.reportError(adSlot.getRequestId(), EventReporter.TYPE_AD_ERROR, 20041, "This ad object has been destroyed");
            return;
        }
        // Each successful load, including the delayed type 1 load, overwrites this field with a
        // new proxy.
        adProxy = new BannerAdProxy(jadData);
        getAdInfo().setExtra(AdData.getExtra(jadData));
        notifyLoadSuccess();
        startRender();
    }

    /**
     * delay1 counts from load start, delay2 from load end and delay4 from the slot's event time,
     * which reportAdClose sets. Example: load start 1000 and show at 1600 give delay1 600.
     */
    public void reportAdShow(AdData jadData) {
        adSlot.setShowTime(System.currentTimeMillis());

        long delay1 = adSlot.getShowTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getShowTime() - adSlot.getLoadEndTime();
        long delay4 = adSlot.getShowTime() - adSlot.getEventTime();
        // renderType is the value stored by onAdShown just before this call.
        EventReporter.reportEvent(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), AdConstants.EventType.AD, adSlot.getTraceId(), 1, renderType, delay1, delay2, delay4, 0, 100);
        UrlTracker.getInstance().track(getClickUrls(jadData));
    }

    public void reportAdClick(AdData jadData, ClickInfo clickInfo, int type) {
        // The click time stamped here is used only for this report's delays.
        adSlot.setClickTime(System.currentTimeMillis());
        long delay1 = adSlot.getClickTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getClickTime() - adSlot.getLoadEndTime();
        EventReporter.reportClick(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), adSlot.getTraceId(), 1, type, delay1, delay2, 0, 100, clickInfo.getClickArea());
    }

    public void reportAdClose(AdData jadData, ClickInfo clickInfo, int type) {
        // The event time set here becomes the base of delay4 in later show or close reports.
        adSlot.setEventTime(System.currentTimeMillis());
        long delay1 = adSlot.getEventTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getEventTime() - adSlot.getLoadEndTime();
        EventReporter.reportClick(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), adSlot.getTraceId(), 1, type, delay1, delay2, 0, 100, clickInfo.getClickArea());
        UrlTracker.getInstance().track(getImpressionUrls(jadData));
    }

    public void reportCloseEvent() {
        // The close moment overwrites the slot's show time, and renderType is sent as -1.
        adSlot.setShowTime(System.currentTimeMillis());
        long delay1 = adSlot.getShowTime() - adSlot.getLoadStartTime();
        long delay2 = adSlot.getShowTime() - adSlot.getLoadEndTime();
        long delay4 = adSlot.getShowTime() - adSlot.getEventTime();
        EventReporter.reportEvent(requestId, placementId, AdConstants.Source.AN, getAdType(), getPosition(), AdConstants.EventType.CLOSE, adSlot.getTraceId(), 1, -1, delay1, delay2, delay4, 0, 100);
    }

    @Override
    public void destroy() {
        // The parent cleanup runs first. With adLoader cleared, the delayed load in loadAd depends
        // on its destroyed check, which it makes before touching adLoader.
        super.destroy();
        Logger.d("[load] JadBanner destroy ");
        bannerView = null;
        adLoader = null;

        if (adProxy != null) {
            adProxy.destroy();
        }
        adProxy = null;
    }

    /**
     * Returns null once the proxy is gone, and the callers pass that straight to UrlTracker.track.
     */
    private String[] getImpressionUrls(AdData jadData) {
        if (adProxy != null) {
            return adProxy.getImpressionUrls(jadData);
        }
        return null;
    }

    private String[] getClickUrls(AdData jadData) {
        if (adProxy != null) {
            return adProxy.getClickUrls(jadData);
        }
        return null;
    }


    @Override
    public void onLoadError(int code, String msg) {
        // Errors that arrive after destroy are dropped without any notification.
        if (destroyed) {
            return;
        }
        Logger.d("[load] JadBanner load error, pid: " + placementId + ", code: " + code + ", message: " + msg);
        notifyLoadFailed(code, msg);
    }

    public class BannerListener implements AdRenderer.Listener {
        /**
         * Public and set only by the constructor; each callback still checks both the reference
         * and its referent.
         */
        public WeakReference<BannerAd> ref;

        public BannerListener(BannerAd bannerAd) {
            ref = new WeakReference<>(bannerAd);
        }

        @Override
        public void onError(int code, String message) {
            if (ref == null || ref.get() == null) {
                return;
            }
            // The referent is read again after the null check. From here on the local strong
            // reference keeps the banner alive for the rest of the callback.
            BannerAd bannerAd = ref.get();
            if (bannerAd.destroyed) {
                return;
            }
            bannerAd.notifyRenderFailed(code, message);
        }

        @Override
        public void onAdViewReady(View view, AdData jadData) {
            if (ref == null || ref.get() == null) {
                return;
            }
            BannerAd bannerAd = ref.get();
            if (bannerAd.destroyed) {
                return;
            }
            // The view is kept on the banner before listeners are told that rendering succeeded.
            bannerAd.bannerView = view;
            bannerAd.notifyRenderSuccess(view);
        }

        @Override
        public void onAdShown(View view, AdData jadData, int renderType) {
            if (ref == null || ref.get() == null) {
                return;
            }
            BannerAd bannerAd = ref.get();
            if (bannerAd.destroyed) {
                return;
            }
            // Stored first because reportAdShow sends it.
            bannerAd.renderType = renderType;
            bannerAd.notifyShown();
            bannerAd.reportAdShow(jadData);
        }

        @Override
        public void onAdClick(View view, AdData jadData, boolean isCloseClick, ClickInfo clickInfo, int type) {
            if (ref == null || ref.get() == null) {
                return;
            }
            BannerAd bannerAd = ref.get();
            if (bannerAd.destroyed) {
                return;
            }
            // A close click is reported as a close and also calls notifyClick. An ordinary click
            // is only reported and does not call notifyClick.
            if (isCloseClick) {
                bannerAd.reportAdClose(jadData, clickInfo, type);
                bannerAd.notifyClick();
            } else {
                bannerAd.reportAdClick(jadData, clickInfo, type);
            }
        }

        @Override
        public void onAdClosed(View view, AdData jadData) {
            if (ref == null || ref.get() == null) {
                return;
            }
            BannerAd bannerAd = ref.get();
            if (bannerAd.destroyed) {
                return;
            }
            // The close event is reported before listeners are notified.
            bannerAd.reportCloseEvent();
            bannerAd.notifyClosed();
        }
    }

    public static long getMinExposureTime() {
        return minExposureTime;
    }

    public static long getMaxExposureTime() {
        return maxExposureTime;
    }

    private int getPosition() {
        return position;
    }
}
