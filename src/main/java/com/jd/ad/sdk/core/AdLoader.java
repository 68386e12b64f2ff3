/*
 * Fetches one ad. load stamps the slot's start time and builds a GET URL from the slot's ids and
 * the request's size and load type, then makes the HTTP call on a background thread. A 200 body is
 * parsed into AdData, and Callback.loadAdData runs on the main thread. Any other status, and any
 * exception, goes to Callback.onLoadError on the main thread.
 */
package com.jd.ad.sdk.core;

import android.content.Context;

import com.jd.ad.sdk.constant.AdConstants;
import com.jd.ad.sdk.data.AdData;
import com.jd.ad.sdk.model.AdRequest;
import com.jd.ad.sdk.slot.AdSlot;
import com.jd.ad.sdk.util.Logger;
import com.jd.ad.sdk.util.ThreadUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the ad server for one ad and hands the answer back on the main thread.
 */
public class AdLoader {
    // The ad server's base address, such as http://localhost:8080; the app sets it
    public static String serverUrl;

    /**
     * Exactly one of the two methods runs per load, always on the main thread.
     */
    public interface Callback {
        void loadAdData(AdData data, AdRequest request);

        void onLoadError(int code, String message);
    }

    /**
     * Returns at once; the result arrives later through callback.
     */
    public void load(Context context, final AdRequest request, final Callback callback, AdConstants.AdType type) {
        final AdSlot slot = request.getSlot();
        // Stamped before the request, so the gap to the end stamp covers network, parsing and the
        // hop to the main thread.
        slot.setLoadStartTime(System.currentTimeMillis());
        // Built now, since the banner's second load changes the shared request afterwards
        final String url = serverUrl + "/ad?pid=" + encode(slot.getPlacementId())
                + "&rid=" + encode(slot.getRequestId()) + "&tid=" + encode(slot.getTraceId())
                + "&type=" + type + "&w=" + request.getWidth() + "&h=" + request.getHeight()
                + "&loadType=" + request.getLoadType();
        Logger.d("[load] request " + url);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final int status = connection.getResponseCode();
                    // A non-200 answer carries its body on the error stream, which can be null;
                    // the body is then taken as empty.
                    InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                    final String body = in == null ? "" : read(in);
                    connection.disconnect();
                    // The non-200 status itself becomes the error code, for example 400, with the
                    // server's body as the message.
                    if (status != HttpURLConnection.HTTP_OK) {
                        fail(callback, status, body);
                        return;
                    }
                    // A malformed body or a missing materialType throws JSONException here, which
                    // the catch below reports as -1.
                    final AdData data = new AdData(new JSONObject(body));
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            slot.setLoadEndTime(System.currentTimeMillis());
                            callback.loadAdData(data, request);
                        }
                    });
                } catch (Exception e) {
                    // Network failures such as a refused connection also report -1; String.valueOf
                    // turns a null message into "null".
                    fail(callback, -1, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static void fail(final Callback callback, final int code, final String message) {
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onLoadError(code, message);
            }
        });
    }

    /**
     * Drains the stream in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A null value becomes the text "null" before encoding; Java always supports UTF-8, so the
     * rethrow does not happen in practice.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
