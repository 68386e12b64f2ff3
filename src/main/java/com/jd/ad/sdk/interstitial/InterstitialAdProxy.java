/*
 * Interstitial renderer that records whether show has run, and reads the extra and tracking URL
 * lists from its ad data.
 */
package com.jd.ad.sdk.interstitial;

import android.content.Context;
import android.view.ViewGroup;

import com.jd.ad.sdk.data.AdData;

public class InterstitialAdProxy extends InterstitialProxyBase {
    private boolean shown;

    public InterstitialAdProxy(AdData data) {
        super(data);
    }

    public String getExtra() {
        return data.getExtra();
    }

    public String[] getImpressionUrls() {
        return data.getImpressionUrls();
    }

    public String[] getClickUrls() {
        return data.getClickUrls();
    }

    // A close is worth reporting only for an ad that was on screen
    public boolean shouldReportClose() {
        return shown;
    }

    @Override
    public void show(Context context, ViewGroup viewGroup) {
        // Set before the super call, so the flag is already true when onAdShown runs inside it.
        shown = true;
        super.show(context, viewGroup);
    }
}
