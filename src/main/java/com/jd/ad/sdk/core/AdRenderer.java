/*
 * Drives one ad's views in order. createAdView builds the creative, and createContainer with
 * setContainer makes the frame and its close button. render loads the image off the main thread
 * and reports ready, and show puts the frame into the app's layout. destroy removes the frame and
 * drops the listener, and render's posted result checks for that before calling back.
 */
package com.jd.ad.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jd.ad.sdk.data.AdData;
import com.jd.ad.sdk.model.ClickInfo;
import com.jd.ad.sdk.slot.AdSlot;
import com.jd.ad.sdk.util.ThreadUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Turns one ad's data into views: the creative, a container around it with a close button, and
 * the callbacks that tell the ad what happened to them.
 */
public abstract class AdRenderer {
    /**
     * The view passed is the container for ready, shown and closed, and the tapped view for
     * clicks.
     */
    public interface Listener {
        void onError(int code, String message);

        void onAdViewReady(View view, AdData data);

        void onAdShown(View view, AdData data, int renderType);

        void onAdClick(View view, AdData data, boolean isCloseClick, ClickInfo clickInfo, int type);

        void onAdClosed(View view, AdData data);
    }

    protected final AdData data;
    // Dropped by destroy, so no callback arrives after it
    protected Listener listener;
    protected FrameLayout container;
    private ImageView imageView;

    protected AdRenderer(AdData data) {
        this.data = data;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sizes the view from the slot's SizeInfo, so that must be set on the slot first; keeps the
     * view so render can fill it.
     */
    public View createAdView(final Context context, int position, AdSlot slot) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(sizedFrom(context, slot));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK lets the landing page start from a non-Activity context
                // such as the Application.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getClickUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Creative taps report click area 1 and type 1, against 2 and 0 for the close
                // button.
                listener.onAdClick(view, data, false, new ClickInfo(1), 1);
            }
        });
        return imageView;
    }

    // The slot's SizeInfo is in dp
    protected static FrameLayout.LayoutParams sizedFrom(Context context, AdSlot slot) {
        // For example, 320 x 50 dp at density 2.0 gives 640 x 100 pixels, each rounded to the
        // nearest pixel.
        float density = context.getResources().getDisplayMetrics().density;
        SizeInfo size = slot.getSizeInfo();
        return new FrameLayout.LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density));
    }

    public FrameLayout createContainer(Context context) {
        return new FrameLayout(context);
    }

    public void setContainer(final FrameLayout container) {
        this.container = container;
        Button close = new Button(container.getContext());
        close.setText("X");
        // END follows the layout direction, so the button sits top-right in left-to-right layouts.
        close.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClick(view, data, true, new ClickInfo(2), 0);
                // Detached before onAdClosed, so the listener sees the frame already out of its
                // parent.
                detach();
                // The app may have destroyed the ad in its onClick
                if (listener != null) {
                    listener.onAdClosed(container, data);
                }
            }
        });
        container.addView(close);
    }

    public void render(Context context, AdSlot slot) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(data.getImageUrl()).openStream()) {
                    // decodeStream returns null for bytes it cannot decode, which joins the
                    // failed-fetch case below.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // Reported below as an image that failed to load
                }
                final Bitmap image = bitmap;
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // destroy cleared the listener, so a result arriving after it is dropped.
                        if (listener == null) {
                            return;
                        }
                        if (image == null) {
                            // Code 20040 covers both an unreachable image URL and undecodable
                            // data.
                            listener.onError(20040, "image load failed");
                            return;
                        }
                        // Needs createAdView to have run earlier, since that is where imageView is
                        // set.
                        imageView.setImageBitmap(image);
                        listener.onAdViewReady(container, data);
                    }
                });
            }
        });
    }

    public void show(Context context, ViewGroup viewGroup) {
        viewGroup.addView(container);
        // The material type from the ad data is passed as the render type.
        listener.onAdShown(container, data, data.getMaterialType());
    }

    public void destroy() {
        detach();
        listener = null;
    }

    /**
     * Does nothing when the frame was never set or has no parent, so a close followed by destroy
     * removes it once.
     */
    private void detach() {
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }
}
