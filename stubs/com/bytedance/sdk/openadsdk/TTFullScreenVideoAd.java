// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

/** Interstitial (full-screen video): shown on AdPlayActivity. */
public final class TTFullScreenVideoAd extends StubAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(Context context) {
        super(context);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        if (!destroyed) AdPlayActivity.open(activity, this);
    }

    @Override
    void play(int event) {
        FullScreenVideoAdInteractionListener l = listener;
        if (l == null || destroyed) return;
        switch (event) {
            case SHOW: l.onAdShow(); break;
            case CLICK: l.onAdVideoBarClick(); break;
            case SKIP: l.onSkippedVideo(); break;
            case COMPLETE: l.onVideoComplete(); break;
            default: l.onAdClose();
        }
    }
}
