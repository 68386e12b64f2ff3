/*
 * Fields are read once from one JSON answer: materialType is required, and every other field is
 * optional, with null strings and empty URL arrays when absent.
 */
package com.jd.ad.sdk.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the ad server answers it.
 */
public class AdData {
    private final int materialType;
    private final String imageUrl;
    private final String videoUrl;
    // The landing page that a tap on the creative opens
    private final String clickUrl;
    private final String[] impressionUrls;
    private final String[] clickUrls;
    private final String extra;

    public AdData(JSONObject json) throws JSONException {
        // getInt throws JSONException when materialType is missing, and AdLoader reports that as
        // load error -1.
        materialType = json.getInt("materialType");
        imageUrl = json.optString("imageUrl", null);
        videoUrl = json.optString("videoUrl", null);
        clickUrl = json.optString("clickUrl", null);
        impressionUrls = toArray(json.optJSONArray("impressionUrls"));
        clickUrls = toArray(json.optJSONArray("clickUrls"));
        extra = json.optString("extra", null);
    }

    /**
     * A missing array becomes an empty one, so callers can loop over it without a null check.
     */
    private static String[] toArray(JSONArray array) throws JSONException {
        if (array == null) {
            return new String[0];
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * A null AdData gives a null extra instead of throwing.
     */
    public static String getExtra(AdData data) {
        return data == null ? null : data.getExtra();
    }

    public int getMaterialType() {
        return materialType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Returns the array itself, so a change made by one caller is seen by every later reader.
     */
    public String[] getImpressionUrls() {
        return impressionUrls;
    }

    public String[] getClickUrls() {
        return clickUrls;
    }

    public String getExtra() {
        return extra;
    }
}
