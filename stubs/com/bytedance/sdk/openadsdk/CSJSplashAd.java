// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

/** Splash ad: its view reports the show when attached and closes on a tap or 5 s after the show. */
public final class CSJSplashAd extends StubAd {
    private SplashAdListener listener;
    private boolean closed;

    CSJSplashAd(Context context) {
        super(context);
    }

    public interface SplashAdListener {
        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setSplashAdListener(SplashAdListener listener) { this.listener = listener; }

    public View getSplashView() {
        View v = adView(0xFF00796B, "开屏广告");
        v.setOnClickListener(x -> close(1));
        return v;
    }

    @Override
    void onShown() {
        if (listener != null) listener.onSplashAdShow(this);
        main.postDelayed(() -> close(2), 5000);
    }

    /** closeType 1: tapped, 2: time over. */
    private void close(int closeType) {
        if (closed || destroyed) return;
        closed = true;
        if (listener != null) listener.onSplashAdClose(this, closeType);
    }
}
