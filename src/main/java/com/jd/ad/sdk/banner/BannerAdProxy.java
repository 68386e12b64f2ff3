/*
 * Banner renderer drawn wholly by AdRenderer; its two getters read tracking URL lists from the
 * AdData argument, not from the one it holds.
 */
package com.jd.ad.sdk.banner;

import com.jd.ad.sdk.core.AdRenderer;
import com.jd.ad.sdk.data.AdData;

public class BannerAdProxy extends AdRenderer {
    public BannerAdProxy(AdData data) {
        super(data);
    }

    public String[] getImpressionUrls(AdData data) {
        return data.getImpressionUrls();
    }

    public String[] getClickUrls(AdData data) {
        return data.getClickUrls();
    }
}
