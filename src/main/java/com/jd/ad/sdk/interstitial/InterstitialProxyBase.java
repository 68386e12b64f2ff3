/*
 * Picks, on each call, between AdRenderer's image path and a VideoView path by comparing the ad's
 * material type with MATERIAL_VIDEO. createAdView and render always agree because the type comes
 * from the same final AdData.
 */
package com.jd.ad.sdk.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.jd.ad.sdk.core.AdRenderer;
import com.jd.ad.sdk.core.VideoListener;
import com.jd.ad.sdk.data.AdData;
import com.jd.ad.sdk.slot.AdSlot;

/**
 * An interstitial renderer: an image creative as AdRenderer draws it, or, for material type 4,
 * a video that plays as soon as it is prepared.
 */
public class InterstitialProxyBase extends AdRenderer {
    public static final int MATERIAL_VIDEO = 4;

    /**
     * Receives onVideoStart and onVideoComplete from the player callbacks; set it before the video
     * prepares.
     */
    private VideoListener videoListener;

    public InterstitialProxyBase(AdData data) {
        super(data);
    }

    public int getMaterialType() {
        return data.getMaterialType();
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override
    public View createAdView(Context context, int position, AdSlot slot) {
        if (getMaterialType() != MATERIAL_VIDEO) {
            return super.createAdView(context, position, slot);
        }
        final VideoView videoView = new VideoView(context);
        // Sized from the slot the same way as the image view, dp converted to pixels.
        videoView.setLayoutParams(sizedFrom(context, slot));
        videoView.setVideoURI(Uri.parse(data.getVideoUrl()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoView.start();
                videoListener.onVideoStart();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                videoListener.onVideoComplete();
            }
        });
        return videoView;
    }

    @Override
    public void render(Context context, AdSlot slot) {
        // Unlike the image path, which posts its result after a background fetch, the video path
        // calls onAdViewReady at once on the calling thread.
        if (getMaterialType() != MATERIAL_VIDEO) {
            super.render(context, slot);
        } else {
            // The video streams as it plays, so nothing is fetched first
            listener.onAdViewReady(container, data);
        }
    }
}
