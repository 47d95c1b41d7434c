// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/** Banner ad: its view reports the show when attached; a long press is "not interested". */
public final class TTNativeExpressAd extends StubAd {
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context) {
        super(context);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) { this.listener = listener; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    public View getExpressAdView() { return adView(0xFFEF6C00, "横幅广告"); }

    public void destroy() { release(); }

    @Override
    void onShown() {
        if (listener != null) listener.onAdShow(view, 1);
    }
}
