/*
 * Shows one splash ad and reports the outcome to MainActivity.appToGame before closing. onCreate
 * starts a 6 s countdown with a progress dialog, reads userId, msg and extra from the intent, and
 * requests the ad with a 3500 ms load timeout. When the ad renders, its view replaces the
 * container's children and hasShown is set. A show reports success with the ecpm, while load or
 * render failure, an unready SDK or an expired countdown goes through failDiag, which reports
 * failure and finishes. mFinished stops a second failure report or finish, and onDestroy covers
 * closing before any result and releases the ad.
 */
package demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.valdedex.qqxns.cn.R;

/**
 * GroMore 开屏广告 Activity：加载 → 渲染上屏展示 → 关闭。
 * 展示成功与失败均通过 MainActivity.appToGame 回传结果。
 */
public class GroMoreSplashActivity extends Activity {

    private static final String TAG = "GroMoreSplash";
    // 当前开屏广告
    private CSJSplashAd mCsjSplashAd;
    // 开屏加载回调
    private TTAdNative.CSJSplashAdListener mCSJSplashAdListener;
    // 广告交互回调
    private CSJSplashAd.SplashAdListener mCSJSplashInteractionListener;
    // 容器
    private FrameLayout mSplashContainer;

    // 进度条
    private ProgressDialog progressDialog;
    /**
     * Started in showProgressDialog and cancelled only by disProgressDialog; if it reaches
     * onFinish first, the load counts as failed.
     */
    private CountDownTimer timer;

    private String userId = "";
    private String msg = "";
    private String extra = "";
    /**
     * Set on render success or show; once it is true, neither the countdown nor onDestroy treats
     * the page as failed.
     */
    private boolean hasShown = false;
    /**
     * Set by whichever of failDiag or finishGracefully runs first; later calls to either return
     * early.
     */
    private boolean mFinished = false;

    /**
     * Called on render success and on every exit path, so the countdown stops as soon as the ad is
     * on screen.
     */
    private void disProgressDialog() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initListeners() {
        mCSJSplashAdListener = new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.i(TAG, "开屏加载成功");
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                // error may be null; the detail then reads "null" and the error code passed on is
                // empty.
                String detail = error == null ? "null"
                        : ("code=" + error.getCode() + " msg=" + error.getMsg());
                Log.i(TAG, "开屏加载失败 " + detail);
                failDiag("开屏加载失败 " + detail + " codeId=" + Constants.GROMORE_SPLASH_ID
                        + " isSdkReady=" + TTAdSdk.isSdkReady(),
                        error == null ? "" : String.valueOf(error.getCode()));
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                disProgressDialog();
                Log.d(TAG, "splash render success");
                // Kept so onDestroy can release its mediation resources.
                mCsjSplashAd = csjSplashAd;
                csjSplashAd.setSplashAdListener(mCSJSplashInteractionListener);
                View view = csjSplashAd.getSplashView();
                UIUtil.removeFromParent(view);
                // The container is emptied first so that only this ad view is shown.
                mSplashContainer.removeAllViews();
                mSplashContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                hasShown = true; // 渲染成功即标记（即使后续 onAdShow 未回调也不会因超时被判失败）
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                String detail = error == null ? "null"
                        : ("code=" + error.getCode() + " msg=" + error.getMsg());
                Log.d(TAG, "开屏渲染失败 " + detail);
                failDiag("开屏渲染失败 " + detail + " codeId=" + Constants.GROMORE_SPLASH_ID,
                        error == null ? "" : String.valueOf(error.getCode()));
            }
        };

        mCSJSplashInteractionListener = new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                Log.i(TAG, "开屏点击");
            }

            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                Log.i(TAG, "开屏展示");
                hasShown = true;
                String ecpm = "";
                // Any link in this chain may be null; ecpm then stays empty and success is still
                // reported.
                if (csjSplashAd != null && csjSplashAd.getMediationManager() != null
                        && csjSplashAd.getMediationManager().getShowEcpm() != null) {
                    ecpm = csjSplashAd.getMediationManager().getShowEcpm().getEcpm();
                }
                // If MainActivity is not alive, the result is dropped, not queued.
                if (MainActivity.instance != null) {
                    MainActivity.instance.appToGame(msg, extra, "成功", ecpm);
                }
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                Log.d(TAG, "开屏关闭 type=" + closeType);
                finishGracefully();
            }
        };
    }

    /**
     * 开屏失败：回传「失败」并 finish（多次回调/Activity 已关闭时幂等跳过）。
     */
    private void failDiag(String detail, String errorCode) {
        // isFinishing also covers the activity already closing by some other path, such as a back
        // press.
        if (mFinished || isFinishing()) return;
        mFinished = true;
        disProgressDialog();
        if (MainActivity.instance != null) {
            MainActivity.instance.appToGame(msg, extra, "失败", detail);
        }
        // finish leads to onDestroy, where mFinished being true stops a second failure report.
        finish();
    }

    /** 关闭后平滑收口（不上报，由 onSplashAdShow/失败分支已上报；此处仅 finish）。 */
    private void finishGracefully() {
        // Reports nothing, so only the mFinished guard is needed against a repeated close.
        if (mFinished) return;
        mFinished = true;
        disProgressDialog();
        finish();
    }

    /**
     * 拉取并展示开屏广告。SDK 未就绪时直接按失败处理。
     */
    private void loadAndShowSplashAd() {
        // Checked first: without a ready SDK no listeners are built, nothing is requested and the
        // failure is reported at once.
        if (!TTAdSdk.isSdkReady()) {
            failDiag("开屏广告 SDK 未初始化完成 isSdkReady=false（请进主页停留几秒后再触发开屏）",
                    "SDK_NOT_READY");
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(Constants.GROMORE_SPLASH_ID)
                .setUserID(userId)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setSplashShakeButton(false) // 关闭摇一摇按钮
                        .build())
                .setImageAcceptedSize(UIUtil.getScreenWidthInPx(this), UIUtil.getScreenHeightInPx(this))
                .build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        // The listeners are built just before the load so the render callback can hand the
        // interaction listener to the ad.
        initListeners();
        // The SDK's 3500 ms load timeout is shorter than the 6000 ms countdown, which remains the
        // backstop if no callback arrives.
        adNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500);
    }

    private void showProgressDialog(String title) {
        // Cancels any earlier countdown so that only one is running.
        if (timer != null) {
            timer.cancel();
        }
        // 6000ms 内仍未展示 → 判加载失败并 finish，不让开屏页无限悬在进度条。
        timer = new CountDownTimer(6000, 1000) {
            @Override
            public void onFinish() {
                // failDiag checks mFinished too, so a timeout after another exit does nothing.
                if (!hasShown && !isFinishing()) {
                    failDiag("开屏加载超时(6000ms)仍未展示 codeId=" + Constants.GROMORE_SPLASH_ID
                            + " isSdkReady=" + TTAdSdk.isSdkReady()
                            + "（若激励正常、仅开屏如此，多为后台开屏位无填充/审核未过/瀑布流未配 ADN）",
                            "TIMEOUT");
                }
            }

            @Override
            public void onTick(long l) {
            }
        }.start();
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog.setMessage(title);
            // Back dismisses only the dialog; the timer keeps running and the activity stays open
            // until a second back, which onDestroy reports as a failure.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gromore_splash);
        mSplashContainer = findViewById(R.id.fl_content);
        // The dialog has to exist before showProgressDialog, which calls setMessage on it.
        progressDialog = new ProgressDialog(this);
        // The countdown starts before the intent is read and the ad is requested, so all of
        // loading falls inside the 6 s.
        showProgressDialog("加载中...");

        userId = getIntent().getStringExtra("userId");
        msg = getIntent().getStringExtra("msg");
        extra = getIntent().getStringExtra("extra");
        // Missing extras become empty strings, so neither the AdSlot nor appToGame receives null.
        if (userId == null) userId = "";
        if (msg == null) msg = "";
        if (extra == null) extra = "";

        loadAndShowSplashAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before any result (e.g. back pressed twice while loading): report the failure so
        // the game never waits for one.
        if (!mFinished && !hasShown && isFinishing() && MainActivity.instance != null) {
            MainActivity.instance.appToGame(msg, extra, "失败",
                    "开屏加载中页面已关闭 codeId=" + Constants.GROMORE_SPLASH_ID);
        }
        // Stops the countdown so it cannot call failDiag on a destroyed activity.
        disProgressDialog();
        // Releases the mediation resources of a rendered ad; if nothing rendered, there is nothing
        // to release.
        if (mCsjSplashAd != null && mCsjSplashAd.getMediationManager() != null) {
            mCsjSplashAd.getMediationManager().destroy();
        }
    }
}
