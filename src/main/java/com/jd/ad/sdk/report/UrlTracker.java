/*
 * One shared instance fires a separate background GET for each URL, so the requests may complete
 * in any order.
 */
package com.jd.ad.sdk.report;

import com.jd.ad.sdk.util.Logger;
import com.jd.ad.sdk.util.ThreadUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to each tracking URL in the background; a failure is only logged.
 */
public class UrlTracker {
    private static final UrlTracker INSTANCE = new UrlTracker();

    public static UrlTracker getInstance() {
        return INSTANCE;
    }

    /**
     * A null array or a null entry is skipped without error.
     */
    public void track(String[] urls) {
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            if (url == null) {
                continue;
            }
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Only the status is read; the response body is never consumed.
                        int status = connection.getResponseCode();
                        connection.disconnect();
                        // Any status other than 200, even another 2xx, is logged as an error.
                        if (status != HttpURLConnection.HTTP_OK) {
                            Logger.e("[track] " + url + " answered " + status);
                        }
                    } catch (Exception e) {
                        Logger.e("[track] " + url + " failed: " + e);
                    }
                }
            });
        }
    }
}
