/*
 * Runs one rewarded-video round at a time. load() resets the round state, increments mGen and
 * calls doLoad, which waits for the SDK to be ready and requests the ad. The load listener shows
 * the ad on the first cached callback for its generation, and the interaction listener records
 * reward, completion and video errors. A close, skip or error leads to settle, at once when
 * rewarded or after a grace delay; settle reports success, or polls a server ticket query at fixed
 * times before failing. Every async path compares its captured generation with mGen, reply
 * delivers at most one result per generation, and destroy() flushes the open round before
 * releasing timers, the ad and the callback.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 激励视频管理器。GroMore SDK 激励 API。
 *
 * <p>三套竞态防护：
 * <ol>
 *   <li>配置错误码 840040：配置未就绪时单独退避重试 3 次。</li>
 *   <li>同一代次只展示首次 cached，重复 cached 丢弃。</li>
 *   <li>closeCheck 兜底：跳过、出错或未获奖励关闭后，延迟 5 秒结算。</li>
 * </ol>
 *
 * <p>终态 settle 时 destroy mediationAd 释放广告资源。
 *
 * <p>generation 守卫：每次 load 递增 {@code mGen}，所有异步路径（延迟重试、
 * cached 回调、close 延迟检查）均先校验自己的代次，若已过期则直接丢弃。
 */
public final class RewardAdManager {

    /**
     * Gets at most one call per accepted load: onSuccess with an eCPM string that may be empty, or
     * onFail with a reason text.
     */
    public interface Callback {
        void onSuccess(String ecpm);
        void onFail(String reason);
    }

    /**
     * Failure reason that scheduleVerify passes to onFail when every ticket check time passes
     * without a definite server answer.
     */
    public static final String REASON_NO_TICKET = "未通过广告商检测";

    private static final String TAG = "RewardAdManager";
    /**
     * doLoad reposts itself every 300 ms while mReadyRetry++ < 15 holds, so counts 0 to 14 give 15
     * retries. That is about 4.5 s of waiting before the round aborts.
     */
    private static final int SDK_READY_MAX = 15;
    /**
     * Indexes CONFIG_RETRY_DELAY through mConfigRetry, so it must not exceed that array's length.
     * Three retries add 3 + 6 + 10 = 19 s of waiting at most.
     */
    private static final int CONFIG_RETRY_MAX = 3;

    /** 错误码 840040：配置未就绪，退避重试。 */
    private static final int CODE_CONFIG_NONE = 840040;

    /** 配置未就绪时各次重试的延迟。 */
    private static final long[] CONFIG_RETRY_DELAY = { 3000L, 6000L, 10000L };

    /**
     * Delay between a skip, a video error or an unrewarded close and settle. A reward that arrives
     * in this window still flips the round to success. It is read through graceMs().
     */
    private static final long GRACE_MS = 5000L;
    /** 查票时点，相对查票计时起点 {@code mVerifyStart}。 */
    private static final long[] VERIFY_AT_MS = { 1200L, 3600L };

    /**
     * Used for isFinishing checks, creating the ad loader, showing the ad and the ReturnOverlay
     * calls.
     */
    private final Activity mActivity;
    private final String mScene;
    /**
     * Main-looper handler that runs every delayed retry, close check and verification step.
     * Background ticket results are posted back here too.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * destroy() sets this to null; after that, reply logs the result and drops it.
     */
    private Callback mCallback;
    /**
     * Holds the ad from load or cached until settle, abort or destroy releases it through
     * destroyAd.
     */
    private TTRewardVideoAd mAd;
    /**
     * Replaced by each doLoad, including retries, so it always refers to the listener of the
     * latest request.
     */
    private TTAdNative.RewardVideoAdListener mLoadListener;

    /**
     * Set by load and cleared by settle, abort and destroy. While it is set, new load calls are
     * refused.
     */
    private volatile boolean mBusy = false;
    /**
     * Either this or mVideoComplete makes settle report success instead of starting ticket
     * verification.
     */
    private volatile boolean mRewarded = false;
    private volatile boolean mVideoComplete = false;
    /** 未获奖励时出过视频播放错，用于选择失败文案。 */
    private volatile boolean mVideoError = false;
    /**
     * Set together with mSettledGen by the first settle or abort of a round, and cleared by load.
     */
    private volatile boolean mCloseHandled = false;
    /**
     * Filled from the shown ad's eCPM in onRewardArrived. It stays empty when the SDK gives no
     * value or throws.
     */
    private String mEcpm = "";
    private String mUserId = "";
    private int mReadyRetry = 0;
    private int mConfigRetry = 0;

    /**
     * 代次号。每次调用 {@link #load} 自增（在主线程单调），
     * 所有延迟重试 / cached / closeCheck 异步路径均先校验自己的代次；
     * 与当前 {@code mGen} 不符即视为「某一轮的残余」直接丢弃，避免旧一轮回调串到新一轮。
     */
    private volatile int mGen = 0;
    /** 已进入 showRewardVideoAd 的最新代次，cached 防重。 */
    private int mShownGen = -1;
    /** 已触发 settle() 的代次，settle 防重。 */
    private int mSettledGen = -1;
    /** 已通过 reply() 向宿主回传的代次，reply 防重。 */
    private int mRepliedGen = -1;
    /** 待回传验票的代次；-1 表示空闲。 */
    private volatile int mVerifyPendingGen = -1;
    /**
     * Failure text chosen in verifyBeforeFail. Every later failure reply of that round reuses it,
     * including the one from destroy.
     */
    private String mVerifyFailMsg = "";
    /** 本轮验票计时起点，用于对齐 VERIFY_AT_MS。 */
    private long mVerifyStart;
    /**
     * The single pending verification timer. Each attempt replaces it, and cancelVerify removes
     * it.
     */
    private Runnable mVerifyTask;
    /**
     * Created lazily by verifyExec and shut down by destroy.
     */
    private ExecutorService mVerifyExec;
    /** close 确认延迟检查。 */
    private Runnable mCloseCheck;

    /**
     * 构造一个广告管理器实例。
     *
     * @param activity 宿主激励页，用于加载流程调用
     * @param scene    场景名，用于日志
     */
    public RewardAdManager(Activity activity, String scene) {
        mActivity = activity;
        // A null scene becomes empty, so log prefixes read "[]" rather than "[null]".
        mScene = scene == null ? "" : scene;
    }

    /**
     * 发起一次激励加载请求。
     *
     * <p>同一时刻只允许一次流程</p>
     * 前一轮未结束时直接返回 {@code false}，不触发 {@code cb}。
     * 返回 {@code true} 后，最终结果通过 {@code cb} 异步回传。
     *
     * @param userId 激励用户标识，传入 GroMore {@code AdSlot}
     * @param cb     结算回调
     * @return {@code true} 表示流程已启动；{@code false} 表示当前有进行中的流程，已拒绝
     */
    public boolean load(String userId, Callback cb) {
        // settle clears mBusy before ticket verification finishes. A load accepted at that point
        // bumps mGen and cancels verification, so the earlier round's result is no longer
        // delivered.
        if (mBusy) {
            Log.w(TAG, "[" + mScene + "] 激励流程忙，忽略新请求");
            return false;
        }
        mBusy = true;
        mCallback = cb;
        // Resets every per-round field and restarts both retry counters, so each round gets its
        // full retry budget.
        mUserId = userId == null ? "" : userId;
        mRewarded = false;
        mVideoComplete = false;
        mVideoError = false;
        mCloseHandled = false;
        mEcpm = "";
        mReadyRetry = 0;
        mConfigRetry = 0;
        // 递增代次号，旧代次遗留的所有异步路径均自动失效
        mGen++;
        // 取消上一轮的 closeCheck 定时器，防止误触发结算
        if (mCloseCheck != null) { mHandler.removeCallbacks(mCloseCheck); }
        // Also resets mVerifyPendingGen to -1, so any ticket query still running is ignored when
        // it returns.
        cancelVerify();
        cancelClickReturnNotify();
        Log.i(TAG, "[" + mScene + "] 请求激励 user=" + mUserId
                + " sdkReady=" + TTAdSdk.isSdkReady()
                + " initSuccess=" + TTAdSdk.isInitSuccess()
                + " gen=" + mGen);
        // doLoad can call abort synchronously, for example when the activity is finishing. In that
        // case cb.onFail runs before load returns true.
        doLoad(mGen);
        return true;
    }

    /** 检查 SDK 就绪后发起激励加载，未就绪时延迟重试。 */
    private void doLoad(final int gen) {
        // 代次已过期，丢弃
        if (gen != mGen) {
            Log.w(TAG, "[" + mScene + "] 忽略旧代次 doLoad gen=" + gen + " 当前=" + mGen);
            return;
        }
        // A finishing page ends the round as a failure instead of starting a load.
        if (mActivity.isFinishing()) {
            abort(gen, "页面已关闭");
            return;
        }
        if (!TTAdSdk.isSdkReady()) {
            if (mReadyRetry++ < SDK_READY_MAX) {
                Log.i(TAG, "[" + mScene + "] SDK 未就绪，等待重试 " + mReadyRetry
                        + "/" + SDK_READY_MAX);
                // The retry captures the same gen, so a newer load in the meantime makes it return
                // at the generation check.
                mHandler.postDelayed(new Runnable() {
                    public void run() { doLoad(gen); }
                }, 300);
                return;
            }
            abort(gen, "广告SDK未初始化完成");
            return;
        }
        try {
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(Constants.GROMORE_AD_ID)
                    .setUserID(mUserId)
                    .setOrientation(1)
                    // 透传具体 GroMore 错误到 onError
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject(
                                    "show_adn_load_error_detail", true)
                            .build())
                    .build();
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mActivity);
            // The listener is built before loadRewardVideoAd so that every callback from this
            // request carries its generation.
            initLoadListener(gen);
            adNative.loadRewardVideoAd(adSlot, mLoadListener);
            Log.i(TAG, "[" + mScene + "] 已调用 loadRewardVideoAd gen=" + gen);
        } catch (Throwable t) {
            Log.e(TAG, "[" + mScene + "] loadRewardAd 异常 " + Log.getStackTraceString(t));
            abort(gen, "广告加载异常");
        }
    }

    private void initLoadListener(final int gen) {
        mLoadListener = new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // 代次过期，丢弃旧代次回调
                if (gen != mGen) {
                    Log.w(TAG, "[" + mScene + "] 忽略旧代次 onError gen=" + gen + " 当前=" + mGen);
                    return;
                }
                Log.e(TAG, "[" + mScene + "] 激励 onError code=" + code + " " + message);
                // 配置未就绪（840040），退避重试
                if (code == CODE_CONFIG_NONE && mConfigRetry < CONFIG_RETRY_MAX) {
                    long delay = CONFIG_RETRY_DELAY[mConfigRetry];
                    mConfigRetry++;
                    Log.i(TAG, "[" + mScene + "] 配置未就绪(" + CODE_CONFIG_NONE
                            + ")，" + delay + "ms 后重试 " + mConfigRetry + "/" + CONFIG_RETRY_MAX);
                    mHandler.postDelayed(new Runnable() {
                        public void run() { doLoad(gen); }
                    }, delay);
                    return;
                }
                abort(gen, "广告加载失败(" + code + ")");
            }
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if (gen != mGen) {
                    Log.w(TAG, "[" + mScene + "] 忽略旧代次 onRewardVideoAdLoad gen=" + gen + " 当前=" + mGen);
                    // 旧代次资源也要释放
                    destroy(ad);
                    return;
                }
                // 视频尚未缓存完，等 cached 再展示，这里只保存广告对象
                Log.i(TAG, "[" + mScene + "] onRewardVideoAdLoad（加载完成，等待缓存）gen=" + gen);
                // Stored now so settle or abort can release the ad even if cached never arrives.
                mAd = ad;
            }
            @Override
            public void onRewardVideoCached() {
                // 无参版本已废弃，展示由带参版本处理
                Log.i(TAG, "[" + mScene + "] onRewardVideoCached(废弃无参)");
            }
            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                // 代次过期，丢弃旧代次缓存
                if (gen != mGen) {
                    Log.w(TAG, "[" + mScene + "] 忽略旧代次 cached gen=" + gen + " 当前=" + mGen);
                    // 若不是当前在持有的 mAd，本地释放一次
                    if (ad != mAd) { destroy(ad); }
                    return;
                }
                // 防重：已展示过则丢弃
                if (mShownGen == gen) {
                    Log.w(TAG, "[" + mScene + "] gen=" + gen + " 已展示过，忽略重复 cached");
                    return;
                }
                mShownGen = gen;
                mAd = ad;
                Log.i(TAG, "[" + mScene + "] onRewardVideoCached，开始展示 gen=" + gen);
                // The listener is attached before the show call so that even the first interaction
                // callbacks carry this generation.
                mAd.setRewardAdInteractionListener(newInteractionListener(gen));
                mAd.showRewardVideoAd(mActivity);
            }
        };
    }

    private TTRewardVideoAd.RewardAdInteractionListener newInteractionListener(final int gen) {
        return new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() {
                if (gen != mGen) return;
                Log.i(TAG, "[" + mScene + "] 激励 onAdShow gen=" + gen); }
            @Override public void onAdVideoBarClick() {
                if (gen != mGen) return;
                Log.i(TAG, "[" + mScene + "] 激励 onClick gen=" + gen);
                scheduleClickReturnNotify(gen);
            }
            @Override public void onRewardArrived(boolean isValid, int rewardType, Bundle extras) {
                // 代次过期，丢弃
                if (gen != mGen) {
                    Log.w(TAG, "[" + mScene + "] 忽略旧代次 onRewardArrived gen=" + gen + " 当前=" + mGen);
                    return;
                }
                Log.i(TAG, "[" + mScene + "] 聚合奖励 onRewardArrived isValid=" + isValid
                        + " type=" + rewardType);
                // isValid is only logged; any arrival marks the round rewarded.
                mRewarded = true;
                try {
                    // The eCPM read runs in try so that an SDK exception leaves mEcpm empty and
                    // the reward still counts.
                    TTRewardVideoAd ad = mAd;
                    if (ad != null && ad.getMediationManager() != null
                            && ad.getMediationManager().getShowEcpm() != null) {
                        mEcpm = ad.getMediationManager().getShowEcpm().getEcpm();
                    }
                } catch (Throwable t) { Log.e(TAG, "取ecpm异常 " + t); }
            }
            @Override public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                                 int errorCode, String errorMsg) {
                // 聚合场景不支持，仅记录日志
                Log.i(TAG, "[" + mScene + "] onRewardVerify(聚合不支持)");
            }
            @Override public void onVideoComplete() {
                if (gen != mGen) return;
                Log.i(TAG, "[" + mScene + "] 激励 onVideoComplete gen=" + gen);
                mVideoComplete = true;
            }
            @Override public void onSkippedVideo() {
                if (gen != mGen) return;
                Log.i(TAG, "[" + mScene + "] onSkippedVideo（rewarded=" + mRewarded + "）gen=" + gen);
                // A later onAdClose calls postCloseCheck again, which replaces the timer, so the
                // grace period restarts from the close. Example: skip at 0 s and close at 2 s
                // without reward gives settle at 7 s.
                postCloseCheck(gen);
            }
            @Override public void onVideoError() {
                if (gen != mGen) return;
                Log.i(TAG, "[" + mScene + "] onVideoError（rewarded=" + mRewarded + "）gen=" + gen);
                // 没拿到奖励才把 videoError 当作独立失败源：
                // rewarded=true 时无论视频出错与否都走 onSuccess，决不误判
                if (!mRewarded) {
                    mVideoError = true;
                }
                postCloseCheck(gen);
            }
            @Override public void onAdClose() {
                if (gen != mGen) {
                    Log.w(TAG, "[" + mScene + "] 忽略旧代次 onAdClose gen=" + gen + " 当前=" + mGen);
                    return;
                }
                Log.i(TAG, "[" + mScene + "] onAdClose gen=" + gen);
                // 已奖励立即结算，否则等待 closeCheck 定时器
                handleClose(gen);
            }
        };
    }

    /** 安全销毁激励广告 mediation 资源，吞掉异常。 */
    private static void destroy(TTRewardVideoAd ad) {
        // Releases ads from stale generations, which are not held in mAd.
        try {
            if (ad != null && ad.getMediationManager() != null) {
                ad.getMediationManager().destroy();
            }
        } catch (Throwable ignore) {}
    }

    /** 跳过、出错或未奖励关闭后挂延迟结算定时器。 */
    private void postCloseCheck(final int gen) {
        // 代次过期或已结算，不重复挂定时器
        if (gen != mGen) return;
        // Once the round is settled or aborted, no timer is posted.
        if (mCloseHandled || mSettledGen == gen) return;
        // Only one close check is pending at a time; a new one replaces the old.
        if (mCloseCheck != null) { mHandler.removeCallbacks(mCloseCheck); }
        mCloseCheck = new Runnable() {
            public void run() {
                settle(gen);
            }
        };
        mHandler.postDelayed(mCloseCheck, graceMs());
    }

    /** 关闭处理：已奖励立即结算，未奖励延迟等待。 */
    private void handleClose(int gen) {
        if (gen != mGen) return;
        // Reached from onAdClose: with a reward the round settles now; otherwise a late reward
        // gets the grace period.
        if (mRewarded) {
            settle(gen);
        } else {
            postCloseCheck(gen);
        }
    }

    /** 展示终态结算。gen 校验在最前，杜绝新代次下被旧异步串入。 */
    private void settle(int gen) {
        // 代次过期，直接丢弃
        if (gen != mGen) {
            Log.w(TAG, "[" + mScene + "] 忽略旧代次结算 gen=" + gen + " 当前=" + mGen);
            return;
        }
        // The dedupe state is shared with abort, so whichever of the two comes first ends the
        // round and the other returns.
        if (mCloseHandled || mSettledGen == gen) return;
        mCloseHandled = true;
        mSettledGen = gen;
        if (mCloseCheck != null) {
            mHandler.removeCallbacks(mCloseCheck);
            mCloseCheck = null;
        }
        cancelClickReturnNotify();
        // The flags and the eCPM are snapshotted first; the log and the branch below use these
        // copies.
        final boolean rewarded = mRewarded;
        final boolean complete = mVideoComplete;
        final boolean videoError = mVideoError;
        final String ecpm = mEcpm;
        destroyAd();  /* 释放广告资源，gen 校验已通过，此处安全 */
        mBusy = false;
        Log.i(TAG, "[" + mScene + "] settle gen=" + gen
                + " rewarded=" + rewarded + " complete=" + complete
                + " videoError=" + videoError
                + " ecpm=[" + ecpm + "] cb=" + (mCallback != null));
        // Outcomes: rewarded gives success with mEcpm; completed but unrewarded gives success with
        // whatever eCPM was read, often empty; neither starts ticket verification instead of
        // failing at once.
        if (!rewarded && !complete) {
            verifyBeforeFail(gen, videoError);
        } else {
            if (!rewarded) {
                Log.w(TAG, "[" + mScene + "] 视频播完但奖励回调未达，按成功兜底结算");
            }
            reply(gen, true, ecpm);
        }
    }

    /**
     * 加载失败终态：带 reason 回传失败。
     * gen 校验在最前，杜绝新代次下被旧异步串入。
     */
    private void abort(int gen, String reason) {
        // 代次过期，直接丢弃
        if (gen != mGen) {
            Log.w(TAG, "[" + mScene + "] 忽略旧代次 abort gen=" + gen + " 当前=" + mGen);
            return;
        }
        if (mCloseHandled || mSettledGen == gen) return;
        mCloseHandled = true;
        mSettledGen = gen;
        if (mCloseCheck != null) {
            mHandler.removeCallbacks(mCloseCheck);
            mCloseCheck = null;
        }
        // Unlike settle, abort cancels verification here, because a round can end through abort
        // while checks are pending.
        cancelVerify();
        cancelClickReturnNotify();
        destroyAd();
        mBusy = false;
        Log.i(TAG, "[" + mScene + "] abort gen=" + gen
                + " reason=" + reason
                + " cb=" + (mCallback != null));
        // The abort reason becomes the onFail text.
        reply(gen, false, reason);
    }

    /** 安全销毁持有的 mediationAd 资源。 */
    private void destroyAd() {
        try {
            if (mAd != null && mAd.getMediationManager() != null) {
                mAd.getMediationManager().destroy();
            }
        } catch (Throwable ignore) {}
        // mAd is cleared even when destroy throws, so later paths do not try to release the ad
        // again.
        mAd = null;
    }

    /** 用户点击广告后交由 ReturnOverlay 调度。 */
    private void scheduleClickReturnNotify(int gen) {
        ReturnOverlay.schedule(mActivity);
    }

    private void cancelClickReturnNotify() {
        ReturnOverlay.cancel(mActivity);
    }

    /**
     * 结果回传宿主：每代次只执行一次。
     * gen 校验在最前，杜绝新代次下被旧异步串入。
     */
    private void reply(int gen, boolean success, String result) {
        // 代次过期，丢弃
        if (gen != mGen) {
            Log.w(TAG, "[" + mScene + "] 忽略旧代次回传 gen=" + gen + " 当前=" + mGen);
            return;
        }
        // Each generation replies once, even if settle, verification and destroy all reach this
        // method.
        if (gen == mRepliedGen) {
            Log.w(TAG, "[" + mScene + "] gen=" + gen + " 已回传，忽略重复");
            return;
        }
        mRepliedGen = gen;
        // Clearing the pending generation makes scheduled or running checks of this round stop at
        // their guards.
        if (gen == mVerifyPendingGen) mVerifyPendingGen = -1;
        final Callback cb = mCallback;
        if (cb == null) {
            // 宿主页面已销毁，callback 被置 null，结果无法投递
            Log.w(TAG, "[" + mScene + "] gen=" + gen
                    + " 宿主回调已释放，结果丢弃 success=" + success);
            return;
        }
        // A null result becomes an empty string, so callbacks never receive null.
        final String data = result == null ? "" : result;
        Log.i(TAG, "[" + mScene + "] 回传宿主 gen=" + gen
                + " success=" + success
                + " data=[" + data + "]");
        if (success) cb.onSuccess(data); else cb.onFail(data);
    }

    // ---- 失败前服务端查票 ----

    /**
     * 失败判定前先查票。
     *
     * <p>规则：
     * <ul>
     *   <li>无 token → 直接按原文案回失败；</li>
     *   <li>服务端发票 → 成功回传、拿服务端 ecpm；</li>
     *   <li>确定无票 → 失败，原文案不变；</li>
     *   <li>其他结果 → 到下一时点再查，时点用尽则判定无票。</li>
     * </ul>
     * failMsg 按失败源选：
     *   - videoError：广告播放出错
     *   - 其他：未完整观看激励视频
     */
    private void verifyBeforeFail(int gen, boolean videoError) {
        // 判断失败源，选对应的 failMsg；查票落空后原文案不变
        mVerifyFailMsg = videoError ? "广告播放出错" : "未完整观看激励视频";
        String token = ErrorReport.getStoredToken();
        // Without a stored token the server cannot be asked, so the round fails right away with
        // the chosen text.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "[" + mScene + "] 无 token 可查证，按原文案回失败 gen=" + gen);
            reply(gen, false, mVerifyFailMsg);
            return;
        }
        mVerifyPendingGen = gen;
        // Check offsets are measured from this point, so time spent in queries counts toward the
        // next check time.
        mVerifyStart = SystemClock.uptimeMillis();
        Log.i(TAG, "[" + mScene + "] 判失败前先查票 gen=" + gen);
        scheduleVerify(gen, 0);
    }

    private void scheduleVerify(final int gen, final int attempt) {
        // This stops when a new round has started, verification was cancelled, or this round has
        // already replied.
        if (gen != mGen || gen != mVerifyPendingGen || gen == mRepliedGen) return;
        if (attempt >= VERIFY_AT_MS.length) {
            Log.i(TAG, "[" + mScene + "] 查证时点用尽，判定无票 gen=" + gen);
            reply(gen, false, REASON_NO_TICKET);
            return;
        }
        if (mVerifyTask != null) mHandler.removeCallbacks(mVerifyTask);
        long dueAt = VERIFY_AT_MS[attempt];
        // Example: the first check fires at 1200 ms; if its query returns at 2000 ms elapsed, the
        // second waits 3600 - 2000 = 1600 ms; if it returns at 4000 ms, the negative delta becomes
        // 0 and the check runs at once.
        long delta = dueAt - (SystemClock.uptimeMillis() - mVerifyStart);
        if (delta < 0) delta = 0;
        mVerifyTask = new Runnable() {
            public void run() {
                runVerify(gen, attempt);
            }
        };
        mHandler.postDelayed(mVerifyTask, delta);
    }

    /**
     * 回传 token 查票（后台线程）。
     *
     * <p>单次尝试即一个时点：
     * <ul>
     *   <li>服务端发票 → 直接判成功、拿服务端 ecpm；</li>
     *   <li>确定无票 → 直接判失败；</li>
     *   <li>其他结果 → 进入下一时点再查。</li>
     * </ul>
     * gen 校验在最前，杜绝查票回调串入新代次。
     */
    private void runVerify(final int gen, final int attempt) {
        if (gen != mGen || gen != mVerifyPendingGen || gen == mRepliedGen) return;
        // The token is read again because it may have been cleared since the check was scheduled.
        final String token = ErrorReport.getStoredToken();
        if (token == null || token.isEmpty()) {
            reply(gen, false, mVerifyFailMsg);
            return;
        }
        // The query runs on the single background thread and its result is posted to the main
        // handler, so finishVerify runs on the main thread.
        verifyExec().execute(new Runnable() {
            @Override public void run() {
                final TicketQuery.Result r = TicketQuery.query(token);
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        finishVerify(gen, attempt, r);
                    }
                });
            }
        });
    }

    private void finishVerify(int gen, int attempt, TicketQuery.Result r) {
        // Checked again because a reply, a cancel or a new load may have happened while the query
        // ran.
        if (gen != mGen || gen != mVerifyPendingGen || gen == mRepliedGen) return;

        Log.i(TAG, "[" + mScene + "] 查证#" + (attempt + 1) + " gen=" + gen
                + " 结果=" + r.describe()
                + " ecpm=[" + r.ecpm + "]");

        // HAS and NONE end verification. ERR (no or bad answer) moves on to the next check time.
        if (r.code == TicketQuery.HAS) {
            // 服务端已发票，直接判成功，拿服务端 ecpm
            Log.w(TAG, "[" + mScene + "] 服务端已有 S2S 发币票，改判成功 gen=" + gen);
            // The eCPM passed on success comes from the server result, not from mEcpm.
            reply(gen, true, r.ecpm);
        } else if (r.code == TicketQuery.NONE) {
            // 服务端确定无票，判失败
            reply(gen, false, mVerifyFailMsg);
        } else {
            // After the last check time, this call ends in scheduleVerify replying
            // REASON_NO_TICKET.
            scheduleVerify(gen, attempt + 1);
        }
    }

    private void cancelVerify() {
        if (mVerifyTask != null) {
            mHandler.removeCallbacks(mVerifyTask);
            mVerifyTask = null;
        }
        mVerifyPendingGen = -1;
    }

    private ExecutorService verifyExec() {
        // A fresh executor is created after destroy's shutdownNow, so the manager can verify again
        // if it is reused.
        if (mVerifyExec == null || mVerifyExec.isShutdown()) {
            mVerifyExec = Executors.newSingleThreadExecutor();
        }
        return mVerifyExec;
    }

    /**
     * 释放页面级资源。
     *
     * <p>页面未 finishing 时：已获奖励或已播完但未结算的本轮先强制结算；
     * 查票仍未完成的本轮按原失败文案回传。页面已 finishing 时不再回传。
     * 之后取消所有定时任务、释放广告并置空回调。
     */
    public void destroy() {
        // The generation is captured before settle or reply can change the round state.
        final int savedGen = mGen;
        // A finishing page gets no reply at all; the flush below happens only while the page
        // stays.
        if (!mActivity.isFinishing()) {
            // A reward or a completion that has not yet been settled is flushed now, and settle
            // takes its success branch.
            if (savedGen != mSettledGen && !mCloseHandled
                    && (mRewarded || mVideoComplete)) {
                Log.w(TAG, "[" + mScene + "] destroy 前强制结算 gen=" + savedGen
                        + " rewarded=" + mRewarded
                        + " complete=" + mVideoComplete);
                if (mCloseCheck != null) {
                    mHandler.removeCallbacks(mCloseCheck);
                    mCloseCheck = null;
                }
                settle(savedGen);
            }
            // 查票仍在进行时按原失败文案回传，避免宿主一直等待
            if (savedGen == mVerifyPendingGen && savedGen != mRepliedGen) {
                Log.w(TAG, "[" + mScene
                        + "] destroy 时查证未完成，按原失败文案回传 gen=" + savedGen);
                reply(savedGen, false, mVerifyFailMsg);
            }
        }
        if (mCloseCheck != null) {
            mHandler.removeCallbacks(mCloseCheck);
            mCloseCheck = null;
        }
        cancelVerify();
        cancelClickReturnNotify();
        // This also drops SDK-readiness and config retries, which no other path cancels.
        mHandler.removeCallbacksAndMessages(null);
        mBusy = false;
        destroyAd();
        // From here on, any late reply only logs and drops its result.
        mCallback = null;
        if (mVerifyExec != null) {
            // Interrupts a running query; if its result is still posted, finishVerify ignores it
            // because no verification is pending.
            mVerifyExec.shutdownNow();
            mVerifyExec = null;
        }
    }

    private long graceMs() {
        return GRACE_MS;
    }
}
