// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Entry point: init keeps the settings, start makes the SDK ready. */
public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();
    private static Context context;
    private static TTAdConfig config;
    private static boolean initialized;
    private static boolean ready;

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static boolean init(Context context, TTAdConfig config) {
        TTAdSdk.context = context;
        TTAdSdk.config = config;
        initialized = true;
        return true;
    }

    /** Answers on the main thread: success once ready, fail when init was not called. */
    public static void start(Callback callback) {
        final boolean ok = initialized;
        ready = ok;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) callback.success();
            else callback.fail(4000, "TTAdSdk.init was not called");
        });
    }

    public static boolean isInitSuccess() { return initialized; }

    public static boolean isSdkReady() { return ready; }

    public static TTAdManager getAdManager() { return MANAGER; }
}
