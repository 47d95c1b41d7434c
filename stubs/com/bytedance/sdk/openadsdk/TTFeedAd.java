// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

/** Feed ad (express): render() answers on the main looper; its view reports the show when attached. */
public final class TTFeedAd extends StubAd {
    private final AdSlot slot;
    private MediationExpressRenderListener listener;

    TTFeedAd(Context context, AdSlot slot) {
        super(context);
        this.slot = slot;
    }

    @Override
    public MediationNativeManager getMediationManager() { return manager; }

    public void setExpressRenderListener(MediationExpressRenderListener listener) { this.listener = listener; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    public void render() {
        main.post(() -> {
            if (!destroyed && listener != null) listener.onRenderSuccess(getAdView(), slot.width, slot.height, false);
        });
    }

    public View getAdView() { return adView(0xFF2E7D32, "信息流广告"); }

    public void destroy() { release(); }

    @Override
    void onShown() {
        if (listener != null) listener.onAdShow();
    }
}
