/*
 * Shows a web page in a full-screen WebView and lets that page request native ads through a
 * JavaScript object named webToApp. Each toApp call is posted to the main thread, and handleFromH5
 * dispatches it by msg: reward requests go through RewardAdManager, insert requests load a
 * full-screen video ad guarded by mInsertBusy and a 5-second fallback, and the close message
 * finishes the activity. Results go back to the page through appToWeb. After a reward success or
 * an insert showing, a new thread posts a settlement form to the notify endpoint and retries on
 * failure. onDestroy drops pending handler work and releases the ads and the WebView.
 */
package demo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * H5 容器 Activity。
 *
 * H5 通过 window.webToApp.toApp({"msg":"短剧解锁广告","extra":...}) 唤起原生按 msg 处理：
 *   - 短剧解锁广告 / 游戏激励广告 → 激励广告
 *   - 游戏插屏广告 → 插屏广告（结束后回传 "游戏插屏关闭"）
 *   - web关闭页面 → 关闭 H5
 * 原生通过 evaluateJavascript("javascript:window.appToWeb({json})") 回调 H5。
 *
 * 激励广告走封装 {@link RewardAdManager}；插屏走 CSJ 普通 loadFullScreenVideoAd。
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    /**
     * This client is separate from TicketQuery's and allows 10 seconds per connect and per read;
     * it is only used by postNotify on worker threads.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build();

    /**
     * The bridge, the insert fallback and the SDK callbacks that touch the WebView all rely on
     * this main-looper handler to run UI work on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private FrameLayout rootContainer;
    private WebView webView;
    private View customVideoView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /** H5 关联的用户标识，未传为空 */
    private String mUserId = "";

    /** 接口 base url（由 Intent 传入） */
    private String mBaseUrl = "";

    /** 接口 token（由 Intent 传入） */
    private String mToken = "";

    /** GroMore 激励封装 */
    private final RewardAdManager mRewardManager = new RewardAdManager(this, "H5");

    /** 本轮应回传给 H5 的 extra */
    private String mPendingExtra = "";

    /** 场景：drama(短剧) / game(游戏)，决定回传 msg 与文案 */
    private String mScene = "drama";

    /**
     * 插屏忙状态：插屏未结束时忽略重复请求，防连点触发多个 SDK 实例叠层。
     */
    private volatile boolean mInsertBusy = false;

    /** 插屏兜底超时：SDK 长期不回调时强制结束 */
    private final Runnable mInsertFallback = new Runnable() {
        // Scheduled for 5 seconds after requestInsertAd; onFullScreenVideoCached removes it before
        // showing the ad, so it only fires when no ad is cached in time.
        @Override
        public void run() {
            finishInsert();
        }
    };

    /** 当前的插屏广告 */
    private TTFullScreenVideoAd mInsertAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty url extra falls back to Constants.H5_SHORT_URL, which then also sets
        // the host used by the link filter below.
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            url = Constants.H5_SHORT_URL;
        }
        // Missing extras become empty strings, so later checks such as mToken.isEmpty() never see
        // null.
        mUserId = nullToEmpty(getIntent().getStringExtra("userid"));
        mBaseUrl = nullToEmpty(getIntent().getStringExtra("baseUrl"));
        mToken = nullToEmpty(getIntent().getStringExtra("token"));
        // 错误上报关联 token/uid
        ErrorReport.setToken(mToken);
        ErrorReport.setUid(mUserId);
        // Only the token's length is logged, not its value.
        Log.i(TAG, "打开H5 url=" + url + " user=" + mUserId + " base=" + mBaseUrl + " tokenLen=" + mToken.length());

        // The black root holds the WebView and, during fullscreen video, the custom view stacked
        // on top of it.
        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Color.BLACK);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootContainer);

        webView = new WebView(this);
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        // JavaScript must be on for both the page and the webToApp bridge to work.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // 视频自动播放（H5 视频免点播放）
        s.setMediaPlaybackRequiresUserGesture(false);
        // 允许 H5 通过 window.open 打开新窗口
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // H5 → 原生桥
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void toApp(final String json) {
                // JavascriptInterface methods are called on a WebView background thread, so the
                // payload is posted to the main thread before fields, ads or the WebView are
                // touched.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFromH5(json);
                    }
                });
            }
        }, "webToApp");

        // 原生桥只对打开的站点开放：同站链接留在容器内，外站交给系统浏览器
        final String home = Uri.parse(url).getHost();
        // home is the host of the initial url; if that url has no host, home is null and every
        // http or https link opens outside.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Both branches return true, so the WebView never loads an http(s) link on its
                // own; other schemes return false and keep the WebView's default handling.
                if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                    if (home != null && home.equals(uri.getHost())) {
                        view.loadUrl(uri.toString());
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Throwable t) {
                            Log.e(TAG, "外站跳转失败: " + Log.getStackTraceString(t));
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // 自定义 chrome client：H5 视频全屏播放（onShowCustomView）
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The view and callback are kept so the back key and onHideCustomView can undo
                // fullscreen; the WebView is hidden while the video covers the root.
                customVideoView = view;
                customViewCallback = callback;
                rootContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                // The removal runs only when a custom view is present, but the WebView is made
                // visible again in every case.
                if (customVideoView != null) {
                    rootContainer.removeView(customVideoView);
                    customVideoView = null;
                }
                webView.setVisibility(View.VISIBLE);
            }
        });

        // 下载转交系统：H5 触发下载时交给系统处理
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Log.i(TAG, "触发下载，转交系统: " + url);
                try {
                    // The download URL is handed to whatever app handles ACTION_VIEW; if none
                    // exists, startActivity throws and the error is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Throwable t) {
                    Log.e(TAG, "下载跳转失败: " + Log.getStackTraceString(t));
                }
            }
        });

        Log.i(TAG, "加载 H5: " + url);
        webView.loadUrl(url);
    }

    /** 处理 H5 传来的 msg/extra */
    private void handleFromH5(String payload) {
        String msg;
        String extra;
        // Malformed JSON is logged and dropped, so the page gets no reply for that call.
        try {
            JSONObject json = new JSONObject(payload);
            msg = json.optString("msg", "");
            extra = json.optString("extra", "");
        } catch (Exception e) {
            Log.e(TAG, "toApp 解析失败: " + payload + " " + e);
            return;
        }
        Log.i(TAG, "H5→原生 msg=" + msg + " extra=" + extra);

        // 短剧/游戏同一套激励流程，仅回传文案不同
        if ("短剧解锁广告".equals(msg)) {
            // mScene and mPendingExtra are set before loading because the reward callbacks read
            // them when they fire; a later request replaces both values.
            mScene = "drama";
            mPendingExtra = (extra != null) ? extra : "";
            requestRewardAd();
        } else if ("游戏激励广告".equals(msg)) {
            mScene = "game";
            mPendingExtra = (extra != null) ? extra : "";
            requestRewardAd();
        } else if ("游戏插屏广告".equals(msg)) {
            // Insert requests leave mScene and mPendingExtra untouched, and any msg not matched
            // here is ignored.
            requestInsertAd();
        } else if ("web关闭页面".equals(msg)) {
            finish();
        }
    }

    /** 场景标签（日志文案用） */
    private String sceneTag() {
        // These helpers pick the game or drama wording from mScene; any value other than "game" is
        // treated as drama.
        return "game".equals(mScene) ? "游戏" : "短剧";
    }

    private String okMsg() {
        return "game".equals(mScene) ? "游戏激励成功" : "短剧解锁成功";
    }

    private String failMsg() {
        return "game".equals(mScene) ? "游戏激励失败" : "短剧解锁失败";
    }

    /**
     * JSONObject escapes quotes in msg and extra, so arbitrary text reaches window.appToWeb as a
     * valid object literal; once onDestroy has cleared webView, calls do nothing.
     */
    private void appToWeb(String msg, String extra) {
        if (webView == null) return;
        try {
            JSONObject j = new JSONObject();
            j.put("msg", msg);
            j.put("extra", (extra == null) ? "" : extra);
            String js = "javascript:window.appToWeb(" + j.toString() + ")";
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.e(TAG, "appToWeb 失败 " + e);
        }
    }

    /**
     * 请求 GroMore 激励广告：成功回传成功文案并结算金币，失败回传失败文案。
     */
    private void requestRewardAd() {
        // On success the callback plays a sound, replies with the success message and the pending
        // extra, and then starts settlement; on failure it replies with the failure message.
        mRewardManager.load(mUserId, new RewardAdManager.Callback() {
            @Override
            public void onSuccess(String ecpm) {
                CoinSound.play(WebViewActivity.this);
                appToWeb(okMsg(), mPendingExtra);
                Log.i(TAG, "H5" + sceneTag() + "有效奖励，已回调 " + okMsg() + " " + mPendingExtra);
                // 有效激励后经后端结算金币
                notifyCoin(ecpm);
            }

            @Override
            public void onFail(String reason) {
                // 未完整观看时按场景替换提示文案
                String extra = "未完整观看激励视频".equals(reason)
                        ? ("game".equals(mScene) ? "需完整观看广告才能获得道具" : "需完整观看广告才能解锁")
                        : reason;
                appToWeb(failMsg(), extra);
                Log.i(TAG, "H5" + sceneTag() + "未达成奖励: " + extra);
            }
        });
    }

    // =========================
    // 金币结算
    // =========================

    /** 执行激励结算 */
    private void notifyCoin(String rawEcpm) {
        // With no token there is no settlement, but the page has already received its success
        // reply.
        if (mToken.isEmpty()) {
            Log.w(TAG, "token 为空，跳过 H5 解锁金币结算");
            return;
        }
        final String ecpm = cleanEcpm(rawEcpm);
        // 短剧/游戏共用同一 type 与 appid
        final String type = "3";
        final String appid = Constants.GROMORE_AD_ID;
        final String adv = Constants.REWARD_ADV_TITLE;
        // A new thread is used because postNotify blocks on execute() and on the retry sleeps.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postNotify(ecpm, 0, type, appid, adv);
            }
        }).start();
    }

    /**
     * 执行插屏结算，复用同一 notify 接口。
     */
    private void notifyInsertCoin(String rawEcpm) {
        // Same token guard as notifyCoin, so insert settlement is skipped silently when no token
        // was passed.
        if (mToken.isEmpty()) {
            Log.w(TAG, "token 为空，跳过插屏上报");
            return;
        }
        final String ecpm = cleanEcpm(rawEcpm);
        final String type = "4";
        final String appid = Constants.GROMORE_INSERT_ID;
        final String adv = Constants.INSERT_ADV_TITLE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postNotify(ecpm, 0, type, appid, adv);
            }
        }).start();
    }

    /**
     * 发送结算请求（同步 POST，失败重试）。
     * 表单带 token、ccc、mw_ecpm、type、adv、appid、advtype、nonce；成功仅打印、不回调 H5。
     */
    private void postNotify(String ecpm, int retry, String type, String appid, String adv) {
        try {
            // ccc：随机前缀 + base64(ecpm) + 随机后缀
            int p1 = (int) (Math.random() * 4) + 1;
            int p2 = (int) (Math.random() * 4) + 1;
            String raw = Base64.encodeToString(ecpm.getBytes("UTF-8"), Base64.NO_WRAP);
            String ccc = p1 + raw + p2;
            // nonce：uuid 去掉"-"
            String nonce = UUID.randomUUID().toString().replace("-", "");
            FormBody body = new FormBody.Builder()
                    .add("token", mToken)
                    .add("ccc", ccc)
                    .add("mw_ecpm", ecpm)
                    .add("type", type)
                    .add("adv", adv)
                    .add("appid", appid)
                    .add("advtype", "2")
                    .add("nonce", nonce)
                    .build();
            Request request = new Request.Builder()
                    .url(normalizeBase(mBaseUrl) + Constants.NOTIFY_PATH)
                    .post(body)
                    .build();
            Response response = HTTP.newCall(request).execute();
            String rep = response.body() != null ? response.body().string() : "";
            // 按 body code 判定成功，HTTP 200 不代表业务成功
            boolean success = rep.contains("\"code\":200") || rep.contains("\"code\": 200");
            if (success) {
                Log.i(TAG, "金币结算成功 type=" + type + ": " + rep);
            } else if (rep.contains("暂未观看") && retry < 3) {
                // 服务端观看校验滞后：递增延时后重试
                int next = retry + 1;
                Thread.sleep(next * 2000L);
                postNotify(ecpm, next, type, appid, adv);
            } else {
                Log.w(TAG, "金币结算返回 type=" + type + ": " + rep);
            }
        } catch (Throwable t) {
            // An exception retries at most twice, after 2 and then 4 seconds, so there are three
            // attempts; an interrupted sleep in the branch above also lands here.
            if (retry < 2) {
                int next = retry + 1;
                try {
                    Thread.sleep(next * 2000L);
                } catch (InterruptedException ignore) {
                }
                postNotify(ecpm, next, type, appid, adv);
            } else {
                Log.e(TAG, "金币结算异常 type=" + type + ": " + t);
            }
        }
    }

    /** 矫正 cpm：保留数字与小数点，空兜底 100 */
    private static String cleanEcpm(String raw) {
        // Keeps only digits and dots: " 12.5 " gives "12.5", "8,000" gives "8000", and null or
        // "abc" gives "100"; multiple dots are kept as they are.
        String v = (raw == null) ? "" : raw.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? "100" : sb.toString();
    }

    /** 拼接接口 base url：非法或为空时用默认地址，确保以 "/" 结尾 */
    private static String normalizeBase(String siteURL) {
        String v = (siteURL == null || siteURL.trim().isEmpty()) ? Constants.SERVER_BASE_URL : siteURL;
        v = v.trim();
        if (!v.startsWith("http://") && !v.startsWith("https://")) {
            v = Constants.SERVER_BASE_URL;
        }
        if (!v.endsWith("/")) {
            v += "/";
        }
        return v;
    }

    /**
     * Returns at most the first 300 characters, and an empty string for null.
     */
    private static String clip(String s) {
        if (s == null) return "";
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    /** 返回键：优先退出全屏播放，其次回退网页历史，再退出 H5 面板。 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first leaves fullscreen video, then steps back through page history, and
        // only then uses the default behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customVideoView != null) {
                // The callback tells the WebView to leave fullscreen, and onHideCustomView removes
                // the overlay and shows the WebView again.
                customViewCallback.onCustomViewHidden();
                webView.getWebChromeClient().onHideCustomView();
                return true;
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // =========================
    // 游戏插屏广告：加载 → 展示 → 关闭即销毁。
    // =========================

    /**
     * 请求插屏广告。
     *   - 插屏进行中忽略重复请求；
     *   - adslot 带 show_adn_load_error_detail=true；
     *   - onFullScreenVideoCached 即时展示；
     *   - SDK 未就绪 / finishing 直接 finishInsert。
     */
    private void requestInsertAd() {
        // While an insert flow is running, further requests are dropped, so each flow ends with
        // exactly one close reply.
        if (mInsertBusy) {
            Log.w(TAG, "插屏流程未结束，忽略重复请求");
            return;
        }
        mInsertBusy = true;
        // The fallback is posted before the early exit below so that every path, including that
        // one, goes through finishInsert, which cancels it.
        mHandler.postDelayed(mInsertFallback, 5000L);

        // When the activity is finishing or the SDK is not ready, the flow ends at once and the
        // page gets its close reply without waiting.
        if (isFinishing() || !TTAdSdk.isSdkReady()) {
            Log.w(TAG, "插屏不可用（finishing=" + isFinishing()
                    + " ready=" + TTAdSdk.isSdkReady() + "），放行");
            finishInsert();
            return;
        }

        try {
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(Constants.GROMORE_INSERT_ID)
                    .setUserID(mUserId)
                    .setOrientation(1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            // A new TTAdNative is created for each request; all outcomes, error or close or skip,
            // go through finishInsert.
            TTAdSdk.getAdManager().createAdNative(this)
                    .loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            Log.w(TAG, "游戏插屏 onError " + code + " " + message);
                            finishInsert();
                        }

                        @Override
                        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                            // The ad is stored and its listener attached on load, before
                            // onFullScreenVideoCached shows it.
                            mInsertAd = ad;
                            ad.setFullScreenVideoAdInteractionListener(
                                    new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                                        @Override
                                        public void onAdShow() {
                                            Log.i(TAG, "插屏 onAdShow");
                                            // The page is told the ad is showing; if no ecpm can
                                            // be read it stays empty, and cleanEcpm later turns
                                            // that into "100".
                                            appToWeb("游戏插屏展示", "");
                                            String ecpm = "";
                                            try {
                                                TTFullScreenVideoAd current = mInsertAd;
                                                if (current != null && current.getMediationManager() != null
                                                        && current.getMediationManager().getShowEcpm() != null) {
                                                    ecpm = current.getMediationManager().getShowEcpm()
                                                            .getEcpm();
                                                }
                                            } catch (Throwable t) {
                                                Log.e(TAG, "插屏 ecpm " + t);
                                            }
                                            // 展示后上报结算
                                            notifyInsertCoin(ecpm);
                                        }

                                        @Override
                                        public void onAdVideoBarClick() {
                                        }

                                        @Override
                                        public void onAdClose() {
                                            Log.i(TAG, "插屏 onAdClose");
                                            // Closing and skipping both end the flow, and the busy
                                            // check in finishInsert makes a second end call do
                                            // nothing.
                                            finishInsert();
                                        }

                                        @Override
                                        public void onVideoComplete() {
                                        }

                                        @Override
                                        public void onSkippedVideo() {
                                            Log.i(TAG, "插屏 onSkippedVideo");
                                            finishInsert();
                                        }
                                    });
                        }

                        @Override
                        public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                            // 流程已结束（兜底超时/已销毁）则销毁闲置广告，否则取消兜底并展示
                            if (!mInsertBusy) {
                                try {
                                    if (ad != null && ad.getMediationManager() != null) {
                                        ad.getMediationManager().destroy();
                                    }
                                } catch (Throwable ignore) {
                                }
                                return;
                            }
                            // After the fallback is removed, only close, skip or error ends the
                            // flow, because no timeout is left pending.
                            mHandler.removeCallbacks(mInsertFallback);
                            mInsertAd = ad;
                            ad.showFullScreenVideoAd(WebViewActivity.this);
                        }

                        @Override
                        public void onFullScreenVideoCached() {
                        }
                    });
        } catch (Throwable t) {
            Log.e(TAG, "游戏插屏异常 " + Log.getStackTraceString(t));
            finishInsert();
        }
    }

    /**
     * 插屏流程结束：销毁广告并回传 "游戏插屏关闭"。
     */
    private void finishInsert() {
        // The fallback is removed first, even when not busy; the busy check then makes repeated
        // calls, such as skip followed by close, release the ad and reply only once.
        mHandler.removeCallbacks(mInsertFallback);
        if (!mInsertBusy) return;
        mInsertBusy = false;
        try {
            if (mInsertAd != null && mInsertAd.getMediationManager() != null) {
                mInsertAd.getMediationManager().destroy();
            }
        } catch (Throwable ignore) {
        }
        mInsertAd = null;
        // Every ended flow, shown or failed, sends the same close message to the page.
        appToWeb("游戏插屏关闭", "");
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post, including queued toApp calls and the insert
        // fallback, so none of them runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        try {
            mRewardManager.destroy();
        } catch (Throwable ignore) {
        }
        try {
            if (mInsertAd != null && mInsertAd.getMediationManager() != null) {
                mInsertAd.getMediationManager().destroy();
            }
        } catch (Throwable ignore) {
        }
        mInsertAd = null;
        // With busy cleared, a late onFullScreenVideoCached destroys its ad instead of showing it.
        mInsertBusy = false;
        if (webView != null) {
            try {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignore) {
            }
            webView = null;
        }
        super.onDestroy();
    }

    private static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }

}
