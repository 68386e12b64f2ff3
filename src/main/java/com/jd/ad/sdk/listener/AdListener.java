package com.jd.ad.sdk.listener;

import android.view.View;

/**
 * Implemented by the app to follow an ad from load to close.
 */
public interface AdListener {
    void onLoadSuccess();

    void onLoadFailed(int code, String message);

    void onRenderSuccess(View view);

    void onRenderFailed(int code, String message);

    void onShown();

    void onClick();

    void onClosed();
}
