// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Rewarded video: shown on AdPlayActivity; the end of play grants the reward. */
public final class TTRewardVideoAd extends StubAd {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(Context context) {
        super(context);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    public void showRewardVideoAd(Activity activity) {
        if (!destroyed) AdPlayActivity.open(activity, this);
    }

    @Override
    void play(int event) {
        RewardAdInteractionListener l = listener;
        if (l == null || destroyed) return;
        switch (event) {
            case SHOW: l.onAdShow(); break;
            case CLICK: l.onAdVideoBarClick(); break;
            case SKIP: l.onSkippedVideo(); break;
            case COMPLETE:
                // Completion always reports a valid reward of type 0 with an empty Bundle, while
                // the SDK can report an invalid one. onVideoError is never called here.
                l.onRewardArrived(true, 0, new Bundle());
                if (!destroyed) l.onVideoComplete();
                break;
            default: l.onAdClose();
        }
    }
}
