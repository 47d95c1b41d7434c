// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BiConsumer;

/** Makes the TTAdNative that loads ads; every load answers by a post to the main looper. */
public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            // The timeout argument is ignored in this stub. The answer is always a single
            // main-looper post.
            @Override
            public void loadSplashAd(AdSlot slot, CSJSplashAdListener l, int timeout) {
                answer(slot, (code, msg) -> l.onSplashLoadFail(new CSJAdError(code, msg)), () -> {
                    CSJSplashAd ad = new CSJSplashAd(context);
                    l.onSplashLoadSuccess(ad);
                    l.onSplashRenderSuccess(ad);
                });
            }

            @Override
            public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
                answer(slot, l::onError, () -> {
                    TTRewardVideoAd ad = new TTRewardVideoAd(context);
                    l.onRewardVideoAdLoad(ad);
                    l.onRewardVideoCached(ad);
                });
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
                answer(slot, l::onError, () -> {
                    TTFullScreenVideoAd ad = new TTFullScreenVideoAd(context);
                    l.onFullScreenVideoAdLoad(ad);
                    l.onFullScreenVideoCached(ad);
                });
            }

            @Override
            public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
                answer(slot, l::onError,
                        () -> l.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context))));
            }

            @Override
            public void loadFeedAd(AdSlot slot, FeedAdListener l) {
                answer(slot, l::onError,
                        () -> l.onFeedAdLoad(Collections.singletonList(new TTFeedAd(context, slot))));
            }
        };
    }

    /** Posts the error when the SDK is not ready or the slot has no code id, else the delivery. */
    private static void answer(AdSlot slot, BiConsumer<Integer, String> error, Runnable deliver) {
        Runnable r;
        if (!TTAdSdk.isSdkReady()) {
            r = () -> error.accept(4001, "SDK not ready");
        } else if (slot == null || slot.codeId == null || slot.codeId.isEmpty()) {
            r = () -> error.accept(4002, "empty code id");
        } else {
            r = deliver;
        }
        new Handler(Looper.getMainLooper()).post(r);
    }
}
