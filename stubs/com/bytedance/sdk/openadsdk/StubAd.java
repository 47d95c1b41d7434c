// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

/** What every stand-in ad shares: its placeholder view, its mediation manager and its release. */
abstract class StubAd {
    static final String ECPM = "120.50";
    /** Events of a video ad's play page, handed to {@link #play(int)}. */
    static final int SHOW = 0, CLICK = 1, SKIP = 2, COMPLETE = 3, CLOSE = 4;

    final Handler main = new Handler(Looper.getMainLooper());
    final Context context;
    final MediationNativeManager manager = new MediationNativeManager() {
        @Override
        public boolean isExpress() { return true; }

        @Override
        public MediationAdEcpmInfo getShowEcpm() { return () -> ECPM; }

        @Override
        public void destroy() { release(); }
    };
    TTAdDislike.DislikeInteractionCallback dislike;
    View view;
    boolean destroyed;
    private boolean shown;

    StubAd(Context context) {
        this.context = context;
    }

    public MediationBaseManager getMediationManager() { return manager; }

    /** The ad's placeholder: calls onShown once when first attached, a long press is "not interested". */
    View adView(int colour, String text) {
        if (view != null) return view;
        view = placeholder(context, colour, text);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (shown || destroyed) return;
                shown = true;
                onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnLongClickListener(v -> {
            if (!destroyed && dislike != null) dislike.onSelected(0, "不感兴趣", false);
            return true;
        });
        return view;
    }

    void onShown() {
    }

    /** Video ads pass a play-page event to their interaction listener. */
    void play(int event) {
    }

    /** Stops every later listener call and takes the placeholder off its parent. */
    void release() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    static TextView placeholder(Context context, int colour, String text) {
        TextView v = new TextView(context);
        v.setBackgroundColor(colour);
        v.setTextColor(Color.WHITE);
        v.setTextSize(28);
        v.setGravity(Gravity.CENTER);
        v.setText(text);
        return v;
    }
}
