/*
 * Each public method names an event and passes alternating parameter names and values to send.
 * send builds one GET URL under AdLoader.serverUrl and hands it to UrlTracker, so reporting
 * returns at once and a failed report is only logged.
 */
package com.jd.ad.sdk.report;

import com.jd.ad.sdk.constant.AdConstants;
import com.jd.ad.sdk.core.AdLoader;

/**
 * Reports errors, shows, clicks and closes to the ad server as the query of a /report URL.
 */
public class EventReporter {
    public static final int TYPE_REQUEST_ERROR = 1;
    public static final int TYPE_AD_ERROR = 2;

    public static void reportError(String requestId, int type, int code, String message) {
        send("error", "rid", requestId, "type", type, "code", code, "msg", message);
    }

    public static void reportSizeError(String requestId, int type, int code, String traceId, String placementId, AdConstants.Source source, AdConstants.AdType adType, int height, int width, int position) {
        send("sizeError", "rid", requestId, "type", type, "code", code, "tid", traceId, "pid", placementId,
                "source", source, "adType", adType, "h", height, "w", width, "position", position);
    }

    /**
     * The delays are sent as given; this class computes no times.
     */
    public static void reportEvent(String requestId, String placementId, AdConstants.Source source, AdConstants.AdType adType, int position, AdConstants.EventType eventType, String traceId,
                                   int count, int renderType, long delay1, long delay2, long delay4, int flag, int percent) {
        send("event", "rid", requestId, "pid", placementId, "source", source, "adType", adType, "position", position,
                "eventType", eventType, "tid", traceId, "count", count, "renderType", renderType,
                "delay1", delay1, "delay2", delay2, "delay4", delay4, "flag", flag, "percent", percent);
    }

    public static void reportClick(String requestId, String placementId, AdConstants.Source source, AdConstants.AdType adType, int position, String traceId,
                                   int count, int clickType, long delay1, long delay2, int flag, int percent, int clickArea) {
        send("click", "rid", requestId, "pid", placementId, "source", source, "adType", adType, "position", position,
                "tid", traceId, "count", count, "clickType", clickType, "delay1", delay1, "delay2", delay2,
                "flag", flag, "percent", percent, "clickArea", clickArea);
    }

    // Pairs of name and value, in order
    private static void send(String event, Object... params) {
        // serverUrl is read at send time, so the report goes to whatever address is set at that
        // moment.
        StringBuilder url = new StringBuilder().append(AdLoader.serverUrl).append("/report?event=").append(event);
        for (int i = 0; i < params.length; i += 2) {
            // Names go in raw and only values are URL-encoded. For example, send("error", "rid",
            // "r1", "msg", "x y") yields serverUrl + "/report?event=error&rid=r1&msg=x+y". Enum
            // values appear by name, such as BANNER.
            url.append('&').append(params[i]).append('=').append(AdLoader.encode(String.valueOf(params[i + 1])));
        }
        UrlTracker.getInstance().track(new String[]{url.toString()});
    }
}
