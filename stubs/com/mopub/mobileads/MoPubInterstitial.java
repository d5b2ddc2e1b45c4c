/*
 * Stand-in for the ad SDK's MoPubInterstitial (the SDK is served by no registry here). There is no
 * ad network: load answers through the listener on the main looper with NO_FILL, unless a test
 * has called setFillForTest(true).
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private static boolean fill;

    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        // No ad network to send the ad unit id to.
    }

    /** Only tests call this, to take the loaded and shown branches. */
    public static void setFillForTest(boolean fillAds) {
        fill = fillAds;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                ready = fill;
                if (ready) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (ready && listener != null) {
            listener.onInterstitialShown(this);
        }
        return ready;
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
