/*
 * Hosts a LayaAir game engine inside one full-screen activity and serves the game's script calls
 * for ads, WeChat login and share, web pages and device-risk data, returning every result through
 * appToGame as a JavaScript call. Startup runs as a chain: a saved crash report can halt it, then
 * the required permissions are gathered, then local emulator and VPN checks act as a gate, and
 * only after that does startEngine build the engine view and start a background version check that
 * can also override ad slot ids. The GroMore ad SDK is started separately by initGroMore, and the
 * banner and feed loaders wait for it through whenSdkReady. Banner and feed share a pattern of a
 * loading flag, a may-show flag, a container view and an ad object that closeBanner or closeFeed
 * clear together. The lifecycle callbacks pass pause, resume, stop and destroy on to the engine
 * and tell the game when the app returns after being away for two seconds or more.
 */
package demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.valdedex.qqxns.cn.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.config.config;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "主页";
    private static final String GAME_URL = "https://game.example/regeng2/index.js";

    /**
     * Static handle to the activity, set in onCreate before any other startup step so that other
     * classes can reach it.
     */
    public static MainActivity instance;
    private IPlugin mPlugin = null;
    private FrameLayout gameContainer;
    private FrameLayout mBannerContainer;
    private IPluginRuntimeProxy mProxy = null;
    /**
     * Turns true only at the end of initEngine; every lifecycle call into mPlugin is gated on it,
     * so the engine is never called before it exists.
     */
    private boolean isLoad = false;
    /**
     * Guards initGroMore against running twice; the SDK failure paths reset it to false so that a
     * later call can try again.
     */
    private boolean sdkStarted = false;

    private final RewardAdManager mRewardManager = new RewardAdManager(this, TAG);

    /**
     * SystemClock.elapsedRealtime taken in onPause; onResume reads it to measure the time away and
     * then sets it back to 0, so 0 means no pause is pending.
     */
    private long mPausedAt = 0;

    private long mAwayMs = 0;

    /**
     * Away time in milliseconds that mNotifyResume sends to the game, captured in onResume before
     * the notification is posted with a delay.
     */
    private long mNotifyAwayMs = 0;

    /**
     * Volatile because the network callback path also reads it; mNotifyResume checks it at run
     * time, so a notification queued before the next pause is dropped.
     */
    private volatile boolean mResumed = true;
    private final android.os.Handler mResumeHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * A separate main-looper handler for whenSdkReady retries, so that onDestroy can drop pending
     * ad waits without touching the resume notifications.
     */
    private final android.os.Handler mAdReadyHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * With these two values whenSdkReady checks at 0, 500 and so on up to 3000 ms, which is seven
     * checks, before it gives up.
     */
    private static final int AD_READY_MAX_RETRY = 6;
    private static final long AD_READY_RETRY_MS = 500;

    /**
     * True only when the active network reports both INTERNET and VALIDATED; a missing network,
     * missing capabilities or any thrown error counts as not ready.
     */
    private boolean isDefaultNetValidated(ConnectivityManager cm) {
        try {
            android.net.Network active = cm.getActiveNetwork();
            if (active == null) return false;
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null
                    && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The one pending default-network callback, if any; unregisterNetReadyCb clears it, so no more
     * than one is registered at a time.
     */
    private ConnectivityManager.NetworkCallback mNetReadyCb = null;

    private void scheduleResumeNetCallback() {
        // Used by onResume when the network is not yet validated: it waits for a validated default
        // network and then posts mNotifyResume, and it gives up after 30 seconds.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // If the network validated between the check in onResume and this one, there is
            // nothing to wait for and no notification is posted from here.
            if (isDefaultNetValidated(cm)) return;
            // Drops any callback left from an earlier resume before the new one replaces it in
            // mNetReadyCb.
            unregisterNetReadyCb();
            ConnectivityManager.NetworkCallback nc = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(android.net.Network network,
                        android.net.NetworkCapabilities nc) {
                    if (nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && nc.hasCapability(
                                    android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        // Unregisters before it posts, so repeated capability changes for the same
                        // network can't queue the notification more than once.
                        unregisterNetReadyCb();
                        // Posting through mResumeHandler moves the notification onto the main
                        // looper after a 300 ms settle delay.
                        mResumeHandler.postDelayed(mNotifyResume, 300);
                    }
                }
            };
            mNetReadyCb = nc;
            cm.registerDefaultNetworkCallback(nc);
            mResumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 只撤销本次注册的回调，不误撤后一次 onResume 换上的新回调
                    if (mNetReadyCb == nc) unregisterNetReadyCb();
                }
            }, 30000);
        } catch (Throwable t) {
            diag("scheduleResumeNetCallback 异常: " + t);
        }
    }

    /**
     * Safe to call at any time: it does nothing when no callback is held, and it always clears the
     * field even if unregistering throws.
     */
    private void unregisterNetReadyCb() {
        if (mNetReadyCb != null) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(mNetReadyCb);
            } catch (Throwable ignored) {}
            mNetReadyCb = null;
        }
    }

    private final Runnable mNotifyResume = new Runnable() {
        @Override
        public void run() {
            // The user may have left again between posting and running; in that case the game is
            // not told that the app is in the foreground.
            if (!mResumed) return;
            try {
                // The away time goes to the game as a decimal string in the data field, for
                // example "5000" after five seconds away.
                appToGame("回到前台", "", "", String.valueOf(mNotifyAwayMs));
            } catch (Throwable t) {}
        }
    };

    /**
     * Synchronized because SimpleDateFormat is created per call and Log is shared; each line goes
     * to the ADDIAG tag with an HH:mm:ss.SSS timestamp prefix.
     */
    public static synchronized void diag(String m) {
        try {
            Log.i("ADDIAG",
                    new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US)
                            .format(new java.util.Date()) + "  " + m);
        } catch (Throwable t) {
            // 兜底
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, and here setContentView happens only later in
        // initEngine.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Assigned before the crash check so the static handle exists even when startup halts at
        // the crash dialog.
        instance = this;
        JSBridge.setActivity(this);
        CoinSound.preload(this);

        // 上次启动崩溃记录：入口直接展示并阻止后续流程
        if (showLastCrashAndBlock()) {
            // Stops all startup here: no permission request, no risk gate and no engine, so the
            // dialog's close button, which calls finish, is the only way out.
            return;
        }

        // 启动流程：先检查系统权限，权限齐了再跑本地风控 → 引擎
        ensurePermissionsThenStart();
    }

    // ─────────────────────── 启动门禁：权限 + 风控 ────────────────────────────
    private static final int REQ_RISK_PERMS = 1001;
    private boolean engineStarted   = false; // 引擎/版本检查已启动（启动期一次性）
    private boolean permRequested   = false; // 已发起过系统权限请求（一次性）
    private boolean permUiInFlight  = false; // 系统权限对话框进行中
    private boolean waitingAppSettings = false; // 跳转应用详情后等待回流
    private boolean settingsCovered    = false; // 应用详情页已盖住本页（onStop），此后的 onResume 才算回流

    // 启动必需 = 手机状态 + 粗定位 + 存储/媒体（按系统版本区分）；精定位（FINE）非必需。
    private String[] buildRequiredPerms() {
        // Example: on API 33 and above the list holds READ_PHONE_STATE, ACCESS_COARSE_LOCATION,
        // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO; on API 29 and below the two media entries are
        // replaced by WRITE and READ external storage.
        java.util.List<String> p = new java.util.ArrayList<String>();
        p.add(Manifest.permission.READ_PHONE_STATE);
        p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            p.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            p.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            p.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            p.add(Manifest.permission.READ_MEDIA_IMAGES);
            p.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        return p.toArray(new String[0]);
    }

    private boolean hasRequiredPerms() {
        // Rebuilds the list on every call, so the answer always matches the current SDK-dependent
        // set; a single missing permission makes it false.
        for (String p : buildRequiredPerms())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    // 是否还有权限可向用户请求（任一未授予且仍可弹框则 true；否则表示被“永久拒绝”，需去系统设置）
    private boolean canStillRequestPerms() {
        // shouldShowRequestPermissionRationale is true after an ordinary denial and false once the
        // user has chosen not to be asked again; since this runs only after the first request,
        // false for every missing permission means only system settings can grant them.
        for (String p : buildRequiredPerms())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                    && shouldShowRequestPermissionRationale(p)) return true;
        return false;
    }

    // 权限齐则进风控；缺项则首次弹系统框，再缺则跳系统应用详情权限页（不再有自制弹窗）
    private void ensurePermissionsThenStart() {
        // Entry point for the permission gate; it is called only from onCreate, and later passes
        // go through onRequestPermissionsResult or onResume.
        if (hasRequiredPerms()) { runRiskGateThenStart(); return; }
        // The system dialog is shown at most once per activity instance; any further shortfall
        // goes straight to the exit-or-settings decision.
        if (!permRequested) { permRequested = true; requestSystemPerms(); }
        else { handlePermsStillMissing(); }
    }

    private void requestSystemPerms() {
        try {
            // Set before the request because the system dialog pauses and resumes this activity,
            // and onResume must not judge the permissions while the dialog is still open.
            permUiInFlight = true;
            requestPermissions(buildRequiredPerms(), REQ_RISK_PERMS);
        } catch (Throwable t) {
            permUiInFlight = false;
            diag("requestPermissions 异常: " + t);
            // If the request itself throws, the app cannot get its required permissions, so the
            // whole task is closed.
            finishAffinity();
        }
    }

    private void handlePermsStillMissing() {
        // Called after at least one request has been made, so a missing permission whose rationale
        // can still be shown means the user just refused it.
        if (canStillRequestPerms()) {
            // 仍可弹系统框但用户拒绝：直接退出，不弹自制弹窗
            diag("启动必需权限被拒绝，退出（无自制弹窗）");
            finishAffinity();
        } else {
            // 被永久拒绝：跳系统应用详情权限页
            diag("启动必需权限被永久拒绝，跳转系统应用详情权限页");
            // Marks that a return from the settings screen is expected; onStop then sets
            // settingsCovered, and onResume decides to start or exit only after that has happened.
            waitingAppSettings = true;
            gotoAppDetailSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores results for any other request code.
        if (requestCode != REQ_RISK_PERMS) return;
        // Cleared first so a later onResume can act on the permission state again.
        permUiInFlight = false;
        if (hasRequiredPerms()) {
            diag("启动必需权限已全部授予");
            runRiskGateThenStart();
        } else {
            handlePermsStillMissing();
        }
    }

    // 风控网关：本地快速检测（拦截类），通过才启动引擎
    private void runRiskGateThenStart() {
        // Keeps the gate to a single pass once the engine has started, even when both
        // onRequestPermissionsResult and onResume reach this point.
        if (engineStarted) return;
        // A non-null reason both blocks the start and supplies the dialog text, so the engine
        // never starts while any check reports a hit.
        String reason = localRiskBlockReason();
        if (reason != null) {
            diag("本地风控拦截: " + reason);
            showRiskBlockDialog(reason);
            return;
        }
        startEngine();
    }

    // 本地风控：返回非 null 表示应拦截，给出面向用户的原因文本
    // 各检测逐项 try/catch：某项检测抛异常不连累其余检测
    private String localRiskBlockReason() {
        // The emulator check runs first, so on a device that trips both checks only the emulator
        // message is shown.
        try {
            if (detectEmulator()) return "检测到当前设备为模拟器或云手机环境。\n为保障账号与收益安全，本应用不允许在模拟器中运行。";
        } catch (Throwable t) { diag("detectEmulator 异常: " + t); }
        try {
            if (detectVpn()) return "检测到您正在使用 VPN / 代理网络。\n请关闭 VPN 或代理后，重新打开本应用。";
        } catch (Throwable t) { diag("detectVpn 异常: " + t); }
        return null;
    }

    private void showRiskBlockDialog(String reason) {
        try {
            // The dialog can't be dismissed, and its only button closes the task and kills the
            // process, so a blocked device never reaches the engine.
            new AlertDialog.Builder(this)
                    .setTitle("安全检测未通过")
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton("退出", (d, w) -> { finishAffinity(); android.os.Process.killProcess(android.os.Process.myPid()); })
                    .show();
        } catch (Throwable t) {
            diag("showRiskBlockDialog 异常: " + t);
            finishAffinity();
        }
    }

    private void startEngine() {
        // Setting the flag before any work makes a second call a no-op, even if config loading or
        // engine setup later throws.
        if (engineStarted) return;
        engineStarted = true;
        try {
            // Loads config.ini from the class path under /assets; a failure is only logged and the
            // engine still starts.
            config.GetInstance().init(getClass().getResourceAsStream("/assets/config.ini"));
        } catch (Throwable t) {
            diag("config.init 异常: " + t);
        }
        // The engine view is built first so the game renders at once, while the version check runs
        // on its own thread.
        initEngine();
        checkUpdate();
    }

    // 跳转系统“应用详情”权限页（被永久拒绝时用；无自制弹窗）
    private void gotoAppDetailSettings() {
        try {
            // Opens the system app-details page for this package; NEW_TASK makes it a separate
            // task, and onStop then sees this activity covered.
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            it.setData(Uri.fromParts("package", getPackageName(), null));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable t) {
            diag("跳转应用设置失败: " + t);
        }
    }

    // ─────────────────────── 在线更新检查 ────────────────────────────────────
    private void checkUpdate() {
        try {
            // 当前版本号
            final String localVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            new Thread(new Runnable() {
                @Override public void run() {
                    HttpURLConnection conn = null;
                    try {
                        // Plain GET with 8-second connect and read timeouts; any network, read or
                        // JSON error ends the check with a single log line.
                        String url = Constants.SERVER_BASE_URL + "home/index/version";
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        conn.setRequestMethod("GET");
                        InputStream is = conn.getInputStream();
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[4096]; int n;
                        while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
                        String body = baos.toString("UTF-8");
                        JSONObject obj = new JSONObject(body);
                        // Both keys default to an empty string, and an empty value skips the
                        // update prompt.
                        final String serverVer = obj.optString("newver", "");
                        final String dlUrl = obj.optString("url", "");
                        // 在线获取广告位配置，更新静态变量，立即生效
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Runs for every parsed response, whether or not an update is
                                // offered, so the server can change ad slot ids without a new
                                // version.
                                applyAdSlotOverrides(obj);
                            }
                        });
                        // The dialog appears only when both the version and the download URL are
                        // present and the server version is strictly greater than the local one.
                        if (serverVer.length() > 0 && dlUrl.length() > 0) {
                            int c = compareVersions(serverVer, localVer);
                            if (c > 0) {
                                // 线上版本大于当前版本 → 弹更新框
                                runOnUiThread(new Runnable() {
                                    @Override public void run() { showUpdateDialog(serverVer, dlUrl); }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        diag("checkUpdate 失败: " + t);
                    } finally {
                        // The connection is released on both the success and the error paths.
                        if (conn != null) conn.disconnect();
                    }
                }
            }).start();
        } catch (Throwable t) {
            diag("checkUpdate init 失败: " + t);
        }
    }

    private void showUpdateDialog(final String newVer, final String dlUrl) {
        try {
            String curVer = "";
            try {
                // Looked up again here only for the message text; if the lookup fails, the message
                // shows an empty current version.
                curVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Throwable ignored) {}
            new AlertDialog.Builder(this)
                    .setTitle("发现新版本 v" + newVer)
                    .setMessage("当前版本 v" + curVer + "，发现新版本 v" + newVer + "，是否立即更新？")
                    .setCancelable(true)
                    .setPositiveButton("立即更新", (d, w) ->
                            AppUpdateManager.get().startDownload(MainActivity.this, dlUrl))
                    .setNegativeButton("以后再说", null)
                    .show();
        } catch (Throwable t) {
            diag("showUpdateDialog 失败: " + t);
        }
    }

    // 返回：正数表示 v1 > v2，负数 v1 < v2，0 相等
    private int compareVersions(String v1, String v2) {
        // Compares dotted parts as numbers and treats missing parts as 0. Example: "1.10.2"
        // against "1.9" gives 1 at the second part (10 > 9); "1.2" against "1.2.0" gives 0.
        try {
            String[] p1 = v1.split("\\.");
            String[] p2 = v2.split("\\.");
            int len = Math.max(p1.length, p2.length);
            for (int i = 0; i < len; i++) {
                int a = 0, b = 0;
                // Non-digit characters are removed before parsing, so "2b" counts as 2; a part
                // with no digits at all throws and ends the comparison with 0.
                if (i < p1.length) a = Integer.parseInt(p1[i].replaceAll("[^0-9]", ""));
                if (i < p2.length) b = Integer.parseInt(p2[i].replaceAll("[^0-9]", ""));
                if (a != b) return a > b ? 1 : -1;
            }
        } catch (Throwable t) {
            diag("compareVersions 失败: " + t);
        }
        // Reached when all parts are equal, or after a parse error, so an unreadable version never
        // triggers the update prompt.
        return 0;
    }

    private void applyAdSlotOverrides(JSONObject obj) {
        // Each key replaces its Constants field only when it is present and non-empty; absent keys
        // leave the current id in place.
        try {
            String v;
            v = obj.optString("jili_id", "");
            if (!v.isEmpty()) Constants.GROMORE_AD_ID = v;
            v = obj.optString("kaiping_id", "");
            if (!v.isEmpty()) Constants.GROMORE_SPLASH_ID = v;
            v = obj.optString("banner_id", "");
            if (!v.isEmpty()) Constants.GROMORE_BANNER_ID = v;
            v = obj.optString("chaping_id", "");
            if (!v.isEmpty()) Constants.GROMORE_INSERT_ID = v;
            // GroMore AppId：服务器下发优先，未下发沿用 Constants.GROMORE_APP_ID
            v = obj.optString("advappid", "");
            // initGroMore reads GROMORE_APP_ID when it builds the SDK config, so this override
            // affects only an initGroMore call that runs after the response arrives.
            if (!v.isEmpty()) Constants.GROMORE_APP_ID = v;
        } catch (Throwable t) {
            diag("applyAdSlotOverrides 失败: " + t);
        }
    }

    private boolean showLastCrashAndBlock() {
        try {
            // Looks for a crash report in the app's private files directory; if there is none,
            // startup continues normally.
            java.io.File f = new java.io.File(getFilesDir(), "crash_last.txt");
            if (!f.exists()) return false;
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) > 0) baos.write(buf, 0, n);
            fis.close();
            // The file is decoded as UTF-8 and then deleted before the dialog is shown, so the
            // next launch goes through normal startup.
            String body = baos.toString("UTF-8");
            // 删除文件，避免下次启动仍被拦截
            f.delete();
            new AlertDialog.Builder(this)
                    .setTitle("上次启动崩溃记录（请截图）")
                    .setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton("关闭", (d, w) -> finish())
                    .show();
            // A true result makes onCreate return right away; any read error returns false and
            // lets startup continue.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "showLastCrash " + e);
            return false;
        }
    }

    private void initEngine() {
        // The runtime proxy must be attached before options are set and init is called, since the
        // plugin uses it from then on.
        mProxy = new RuntimeProxy(this);
        GameEngine engine = new GameEngine(this);
        mPlugin = engine;
        engine.game_plugin_set_runtime_proxy(mProxy);
        //使用本地制品
        mPlugin.game_plugin_set_option("localize", "true");
		//设置游戏入口地址
		mPlugin.game_plugin_set_option("gameUrl", GAME_URL);
        mPlugin.game_plugin_init(3);

        // The engine's render view exists only after game_plugin_init, so the layout is inflated
        // after it and the view is added to game_container.
        View view = mPlugin.game_plugin_get_view();

        setContentView(R.layout.activity_main);
        gameContainer = findViewById(R.id.game_container);
        gameContainer.addView(view);
        // The banner and feed containers come from the same layout, so they stay null until the
        // engine has started, and both ad loaders check for that.
        mBannerContainer   = findViewById(R.id.banner_container);
        mFeedContainer     = findViewById(R.id.native_container);
        isLoad = true;
        Log.i(TAG, "Laya 引擎初始化完成，已加入渲染视图");
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  穿山甲 SDK
    // ═══════════════════════════════════════════════════════════════════════════

    private static final String PREF_PRIVACY  = "privacy";
    private static final String KEY_CONSENTED = "consented";
    private static final String WX_FALLBACK_APPID = "YOUR_WX_APP_ID";

    /**
     * Read fresh on every call, so each privacy query in the controller reflects the latest stored
     * value.
     */
    private boolean hasPrivacyConsent() {
        return getSharedPreferences(PREF_PRIVACY, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONSENTED, false);
    }

    /**
     * apply writes the preference asynchronously, but the in-memory value is updated at once, so
     * hasPrivacyConsent sees true immediately after this call.
     */
    void markPrivacyConsented() {
        getSharedPreferences(PREF_PRIVACY, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CONSENTED, true).apply();
    }

    /**
     * 构造 GroMore 隐私控制器：各项设备信息仅在用户同意隐私后放开；
     * 不限制个性化广告，允许程序化推荐。
     */
    private TTCustomController buildPrivacyController() {
        // Each device-data switch returns the stored consent flag; because initGroMore stores
        // consent before building the config, all of them answer true once the SDK has been
        // started from here.
        return new TTCustomController() {
            @Override
            public boolean isCanUseLocation() { return hasPrivacyConsent(); }

            @Override
            public boolean isCanUsePhoneState() { return hasPrivacyConsent(); }

            @Override
            public boolean isCanUseWifiState() { return hasPrivacyConsent(); }

            @Override
            public boolean isCanUseWriteExternal() { return hasPrivacyConsent(); }

            @Override
            public boolean isCanUseAndroidId() { return hasPrivacyConsent(); }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                // Personalised ads are not limited, and programmatic recommendation is on,
                // whatever the consent flag says.
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() { return false; }

                    @Override
                    public boolean isProgrammaticRecommend() { return true; }
                };
            }
        };
    }

    // 读取 assets 文本（用于加载本地 GroMore SDK 配置）；失败返回空串，由调用方回退在线拉取
    private String readAssetText(String name) {
        // Returns the asset's trimmed UTF-8 text; a missing asset or any read error gives an empty
        // string, which the caller treats as no local config.
        InputStream is = null;
        try {
            is = getAssets().open(name);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8").trim();
        } catch (Exception ignored) {
            return "";
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
        }
    }

    // 初始化 GroMore SDK（同时记录隐私同意）；隐私开关统一由 buildPrivacyController 控制
    public void initGroMore() {
        // Only the first call does the work; later calls just log the readiness state, unless a
        // failure has reset the flag.
        if (sdkStarted) {
            diag("initGroMore 已调用过，跳过；isSdkReady=" + TTAdSdk.isSdkReady());
            return;
        }
        sdkStarted = true;
        // Consent is stored before the config is built, so the privacy controller answers true
        // from the SDK's first query onward.
        markPrivacyConsented();
        try {
            TTAdConfig.Builder b = new TTAdConfig.Builder()
                    .appId(Constants.GROMORE_APP_ID)
                    .appName("巧巧小能手")
                    .useMediation(true)
                    .supportMultiProcess(false)
                    .customController(buildPrivacyController());
            // 优先本地 GroMore SDK 配置：命中则直接灌入；无则走 SDK 默认在线拉取
            try {
                // An empty asset leaves the mediation config at the SDK default, and a JSON parse
                // error falls through to the same default.
                String localCfg = readAssetText("gromore_local_config.json");
                if (!localCfg.isEmpty()) {
                    JSONObject localJson = new JSONObject(localCfg);
                    b.setMediationConfig(new MediationConfig.Builder()
                            .setCustomLocalConfig(localJson)
                            .build());
                    diag("已加载本地 GroMore 配置，字节数=" + localCfg.length());
                } else {
                    diag("未发现本地 GroMore 配置，走在线拉取");
                }
            } catch (Throwable ce) {
                diag("本地配置解析失败，改走在线拉取: " + ce);
            }
            TTAdConfig cfg = b.build();
            // The boolean returned by init is only logged; success or failure is decided by the
            // start callback below.
            diag("TTAdSdk.init=" + TTAdSdk.init(getApplicationContext(), cfg)
                    + " appId=" + Constants.GROMORE_APP_ID + " ver=7.8.1.4 code=7814");
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override public void success() {
                    MainActivity.diag("GroMore start success，isSdkReady=" + TTAdSdk.isSdkReady());
                    // The game receives the "打开权限" message with 成功 on success, or with 失败 plus the
                    // error code or INIT_EXCEPTION on failure.
                    appToGame("打开权限", "", "成功", "");
                }
                @Override public void fail(int code, String msg) {
                    MainActivity.diag("GroMore start FAIL code=" + code + " msg=" + msg);
                    // Cleared so that a later initGroMore call can run the full setup again.
                    sdkStarted = false;
                    appToGame("打开权限", "", "失败", String.valueOf(code));
                }
            });
        } catch (Throwable t) {
            sdkStarted = false;
            diag("initGroMore 异常: " + Log.getStackTraceString(t));
            appToGame("打开权限", "", "失败", "INIT_EXCEPTION");
        }
    }

    // 短剧入口统一打开 H5 短剧页
    void openDrama(String userId, String baseUrl, String token) {
        // Forwards to openH5Short, so the drama entry and the H5 short page open the same URL.
        openH5Short(userId, baseUrl, token);
    }

    void openH5Short(String userId, String baseUrl, String token) {
        try {
            // Passes the user id, base URL and token to WebViewActivity as extras, turning nulls
            // into empty strings so the extras are always present.
            Intent it = new Intent(this, WebViewActivity.class);
            it.putExtra("url", Constants.H5_SHORT_URL);
            it.putExtra("userid", userId == null ? "" : userId);
            it.putExtra("baseUrl", baseUrl == null ? "" : baseUrl);
            it.putExtra("token",   token   == null ? "" : token);
            startActivity(it);
        } catch (Throwable t) {
            diag("H5短剧打开失败: " + Log.getStackTraceString(t));
        }
    }

    void openGame(String userId, String baseUrl, String token) {
        try {
            // Same extras as openH5Short, but it loads Constants.H5_GAME_URL.
            Intent it = new Intent(this, WebViewActivity.class);
            it.putExtra("url", Constants.H5_GAME_URL);
            it.putExtra("userid", userId == null ? "" : userId);
            it.putExtra("baseUrl", baseUrl == null ? "" : baseUrl);
            it.putExtra("token",   token   == null ? "" : token);
            startActivity(it);
        } catch (Throwable t) {
            diag("H5游戏打开失败: " + Log.getStackTraceString(t));
        }
    }

    void openUrl(String url) {
        try {
            // Null or blank URLs are ignored without any message; the URL is trimmed before it is
            // handed to the in-app WebView.
            if (url == null || url.trim().isEmpty()) return;
            Intent it = new Intent(this, WebViewActivity.class);
            it.putExtra("url", url.trim());
            startActivity(it);
        } catch (Throwable t) {
            diag("内部链接打开失败: " + Log.getStackTraceString(t));
        }
    }

    void openExternal(String url) {
        try {
            if (url == null || url.trim().isEmpty()) return;
            // Hands the trimmed URL to whatever app handles ACTION_VIEW; a start failure, for
            // example when no app can handle it, is only logged.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable t) {
            diag("外部链接打开失败: " + Log.getStackTraceString(t));
        }
    }

    void openAbout() {
        try {
            startActivity(new Intent(this, AboutActivity.class));
        } catch (Throwable t) {
            diag("打开关于页失败: " + t);
        }
    }

    /** 拉起微信授权（scope=snsapi_userinfo）；appid 为空时用默认值，并记入 JSBridge.sWxAppId。 */
    void wxAuth(String appid) {
        // A null or blank app id is replaced by WX_FALLBACK_APPID before it is used.
        if (appid == null || appid.trim().isEmpty()) appid = WX_FALLBACK_APPID;
        // Stored so that wxShare later registers with the same app id as the login.
        JSBridge.sWxAppId = appid;
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(this, appid, true);
            api.registerApp(appid);
            // When the WeChat client is missing, the game is told at once with errCode -1 and no
            // request is sent.
            if (!api.isWXAppInstalled()) { replyWxFail(-1, "未安装微信客户端"); diag("未安装微信，无法使用微信登录"); return; }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "qns";
            // A request that can't be sent reports errCode -2; any thrown error reports -3 with
            // the exception message.
            if (!api.sendReq(req)) replyWxFail(-2, "拉起微信失败");
        } catch (Throwable t) { Log.e("MainActivity", "wxAuth 异常 " + t); replyWxFail(-3, String.valueOf(t.getMessage())); }
    }

    private void replyWxFail(int errCode, String errStr) {
        try {
            // The failure always uses the message "微信授权" with an empty code, so the game can tell
            // it apart from a successful auth result.
            JSONObject o = new JSONObject();
            o.put("code", ""); o.put("errCode", errCode); o.put("errStr", errStr == null ? "" : errStr);
            JSBridge.appToGame("微信授权", "", "失败", o.toString());
        } catch (Exception ignored) {}
    }

    /** 微信分享：拼分享链接（有 user_id 时为 {图片域名}/download/index.html?id={user_id}，否则用 hrefUrl），
     *  下载并压缩缩略图后分享到微信会话；appId 优先用 JSBridge.sWxAppId。 */
    void wxShare(JSONObject data) {
        // Missing keys become empty strings; title and description fall back to fixed texts when
        // empty.
        final String uid     = data.optString("user_id",      "");
        final String imgUrl  = data.optString("imgUrl",       "");
        final String hrefUrl = data.optString("hrefUrl",      "");
        // 分享标题/描述：传入非空即覆盖默认
        final String title   = data.optString("shareTitle").isEmpty()   ? "巧能手"          : data.optString("shareTitle");
        final String desc    = data.optString("shareContent").isEmpty() ? "巧能手，欢乐游戏" : data.optString("shareContent");
        // Default origin, used when imgUrl is empty or can't be parsed as a URL.
        String shareUrl = "https://app.example";
        try {
            if (!imgUrl.isEmpty()) {
                URL u = new URL(imgUrl);
                // Keeps only the scheme and host of the image URL, so the share link points to the
                // image's own server.
                shareUrl = u.getProtocol() + "://" + u.getHost();
            }
        } catch (Throwable ignored) {}
        if (!uid.isEmpty())         shareUrl += "/download/index.html?id=" + uid;
        else if (!hrefUrl.isEmpty()) shareUrl = hrefUrl;
        // Reuses the app id from the last wxAuth and falls back to the constant when wxAuth has
        // not set one.
        final String appid = (JSBridge.sWxAppId == null || JSBridge.sWxAppId.isEmpty())
                ? WX_FALLBACK_APPID : JSBridge.sWxAppId;
        final String webpageUrl = shareUrl;
        // 缩略图下载 + 压缩放子线程，完成后回主线程分享
        new Thread(new Runnable() {
            @Override public void run() {
                // Runs on a new worker thread because it does network I/O; a null thumbnail still
                // lets the share go ahead without an image.
                byte[] thumb = downloadThumb(imgUrl);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        doWxShare(appid, webpageUrl, title, desc, thumb);
                    }
                });
            }
        }).start();
    }

    /** 下载缩略图并按 ≤128×128、约 30KB 以内压缩为微信分享要求的缩略图字节；失败返回 null。 */
    private byte[] downloadThumb(String imgUrl) {
        // An empty URL skips the download; every failure path returns null rather than throwing.
        if (imgUrl == null || imgUrl.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(imgUrl);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // Sends the image's own origin as Referer, so servers that check the referrer can
            // still serve the image.
            conn.setRequestProperty("Referer", u.getProtocol() + "://" + u.getHost());
            try (InputStream in = conn.getInputStream()) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it can't decode as an image, so the share
                // then has no thumbnail.
                if (bm == null) return null;
                int w = bm.getWidth(), h = bm.getHeight();
                // 分享缩略图限制 ≤ 128×128，按比例缩放
                if (w > 128 || h > 128) {
                    // Scales by the smaller ratio so both sides fit in 128 while keeping the
                    // aspect ratio; for example 640×480 gives s = 0.2 and a 128×96 result.
                    float s = Math.min(128f / w, 128f / h);
                    Bitmap scaled = Bitmap.createScaledBitmap(bm,
                            Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
                    // createScaledBitmap can return the same object, in which case the original
                    // must not be recycled.
                    if (scaled != bm) { bm.recycle(); bm = scaled; }
                }
                // JPEG 压到 ≤ 30KB：质量从 80 逐步下调，最低到 20
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                // Quality steps through 80, 65, 50, 35 and 20 and stops as soon as the output is
                // 30 KB or less; at 20 it stops even if the output is still larger.
                int q = 80;
                bm.compress(Bitmap.CompressFormat.JPEG, q, baos);
                while (baos.size() > 30 * 1024 && q > 20) {
                    baos.reset();
                    q -= 15;
                    bm.compress(Bitmap.CompressFormat.JPEG, q, baos);
                }
                bm.recycle();
                return baos.toByteArray();
            }
        } catch (Throwable t) {
            Log.e("MainActivity", "wxShare 缩略图失败: " + t);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void doWxShare(String appid, String webpageUrl, String title, String desc, byte[] thumb) {
        try {
            // Runs on the UI thread after the thumbnail step, and checks again that WeChat is
            // installed before it builds the message.
            IWXAPI api = WXAPIFactory.createWXAPI(this, appid, true);
            api.registerApp(appid);
            if (!api.isWXAppInstalled()) {
                toastCenter("未安装微信客户端");          // 微信未装 → 居中提示
                return;
            }
            WXWebpageObject wpo = new WXWebpageObject();
            wpo.webpageUrl = webpageUrl;
            WXMediaMessage msg = new WXMediaMessage(wpo);
            msg.title       = title;
            msg.description = desc;
            if (thumb != null) msg.thumbData = thumb;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // A timestamp keeps each transaction id distinct between shares.
            req.transaction = "qns_webpage_" + System.currentTimeMillis();
            req.message     = msg;
            // Sends to a chat session; failures are reported only as a toast and never reach the
            // game.
            req.scene       = SendMessageToWX.Req.WXSceneSession;
            boolean ok = api.sendReq(req);
            if (!ok) toastCenter("拉起微信失败");
            Log.i("MainActivity", "wxShare url=" + webpageUrl + " ok=" + ok);
        } catch (Throwable t) {
            Log.e("MainActivity", "wxShare 失败: " + t);
            toastCenter("分享失败");
        }
    }

    private void toastCenter(final String s) {
        // Posts to the UI thread so that it can be called from any thread.
        try {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    android.widget.Toast t = android.widget.Toast.makeText(MainActivity.this, s, android.widget.Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        } catch (Throwable ignored) {}
    }

    public void loadRewardAd(String clickMsg, String extra, String userId) {
        // Delegates loading to RewardAdManager and maps its result to appToGame, sending the ecpm
        // on success or the failure detail otherwise.
        mRewardManager.load(userId, new RewardAdManager.Callback() {
            @Override public void onSuccess(String ecpm) {
                appToGame(clickMsg, extra, "成功", ecpm);
            }
            @Override public void onFail(String detail) {
                appToGame(clickMsg, extra, "失败", detail);
            }
        });
    }

    public void openSplash(String clickMsg, String extra, String userId) {
        try {
            // The splash activity receives the message and extra to report back, and the user id
            // with null turned into an empty string.
            Intent sp = new Intent(this, GroMoreSplashActivity.class);
            sp.putExtra("msg", clickMsg);
            sp.putExtra("extra", extra);
            sp.putExtra("userId", userId == null ? "" : userId);
            startActivity(sp);
        } catch (Throwable t) {
            Log.e(TAG, "openSplash " + Log.getStackTraceString(t));
        }
    }

    public void getRiskInfo(String clickMsg, String extra, String userId) {
        String dataJson;
        try {
            JSONObject o = new JSONObject();
            // Collects device facts into a JSON object; every yes/no check is sent as 1 or 0, and
            // the ip field is always empty.
            o.put("ip", "");  // 端侧不填 ip
            o.put("brand", Build.BRAND == null ? "" : Build.BRAND);
            o.put("model", Build.MODEL == null ? "" : Build.MODEL);
            // The MAC value comes from getStableMac, which always returns a formatted address.
            o.put("mac", getStableMac());
            o.put("isVPN", detectVpn() ? 1 : 0);
            // Each entry checks whether one named package is installed on the device.
            o.put("isInstallWX", isPkgInstalled("com.tencent.mm") ? 1 : 0);
            o.put("isInstallDY", isPkgInstalled("com.ss.android.ugc.aweme") ? 1 : 0);
            o.put("isInstallKS", isPkgInstalled("com.smile.gifmaker") ? 1 : 0);
            o.put("isHasSIM", hasSim() ? 1 : 0);
            o.put("isEmulator", detectEmulator() ? 1 : 0);
            o.put("userId", userId == null ? "" : userId);
            o.put("androidVersion", Build.VERSION.SDK_INT);
            String deviceId;
            // A failure to read the Android id becomes an empty string rather than failing the
            // whole report.
            try { deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Throwable ignored) { deviceId = ""; }
            o.put("deviceId", deviceId == null ? "" : deviceId);
            // 经纬度：从 LocationManager 取最后一次 GPS 或网络位置；失败则留空字符串
            double[] latlng = getLastLatLng();
            // Both coordinates are numbers when a last location is known, otherwise both are empty
            // strings, so the two keys are always present.
            if (latlng != null) {
                o.put("latitude", latlng[0]);
                o.put("longitude", latlng[1]);
            } else {
                o.put("latitude", "");
                o.put("longitude", "");
            }
            dataJson = o.toString();
        } catch (Throwable t) {
            Log.e(TAG, "getRiskInfo build fail: " + t);
            dataJson = "{}";
            // If building the full object fails, a minimal object with an empty deviceId and the
            // userId is sent instead.
            try { dataJson = new JSONObject().put("deviceId", "").put("userId", userId == null ? "" : userId).toString(); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "回风控信息 msg=" + clickMsg + " userId=" + userId);
        // Always reported with 成功, even when the minimal fallback object is sent.
        appToGame(clickMsg, extra == null ? "" : extra, "成功", dataJson);
    }

    private boolean isPkgInstalled(String pkg) {
        // getPackageInfo throws when the package is absent, and that is read as not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    // 无法取得 TelephonyManager 或检测异常时按有 SIM 处理
    private boolean hasSim() {
        try {
            // True when no TelephonyManager is available, or when the SIM state is READY; every
            // other state means no SIM.
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null || tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY;
        } catch (Throwable t) { return true; }
    }

    private boolean detectVpn() {
        // 优先：ConnectivityManager 网络能力位检测。
        // 仅当 TRANSPORT_VPN + INTERNET + VALIDATED 都满足时才判 VPN。
        ConnectivityManager cm = null;
        // When ConnectivityManager answers, its verdict is final: if no validated VPN network is
        // found the result is false, and the interface-name check below does not run.
        try { cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); }
        catch (Throwable ignored) {}
        if (cm != null) {
            try {
                android.net.Network[] nets = cm.getAllNetworks();
                if (nets != null) {
                    for (android.net.Network n : nets) {
                        android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        if (nc != null
                            && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
                            && nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && nc.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            diag("detectVpn 命中已验证VPN网络");
                            return true;
                        }
                    }
                }
                return false;
            } catch (Throwable t) { diag("detectVpn(cm) 异常，回退接口名: " + t); }
        }
        // 兜底（ConnectivityManager 不可用或异常）：接口名匹配
        try {
            // Fallback when the ConnectivityManager path can't be used: any interface whose
            // lowercased name contains tun, ppp or pptp counts as a VPN.
            java.util.Enumeration<java.net.NetworkInterface> ifs = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                String n = ni.getName(); if (n == null) continue; n = n.toLowerCase(java.util.Locale.US);
                if (n.contains("tun") || n.contains("ppp") || n.contains("pptp")) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }


    /**
     * Tries the wlan0 and eth0 hardware addresses first, then an address derived from the Android
     * id, then the Wi-Fi manager, and ends with a fixed default.
     */
    private String getStableMac() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                String name = ni.getName();
                if (name != null && (name.equals("wlan0") || name.equals("eth0"))) {
                    byte[] mac = ni.getHardwareAddress();
                    // Only 6-byte addresses are accepted; the all-zero value and 02:00:00:00:00:00
                    // are skipped so the next source is tried.
                    if (mac == null || mac.length != 6) continue;
                    String macStr = formatMac(mac);
                    if (!macStr.equals("00:00:00:00:00:00") && !macStr.equals("02:00:00:00:00:00")) return macStr;
                }
            }
        } catch (Throwable ignored) {}
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Android ids shorter than 8 characters are not used for derivation.
            if (androidId != null && androidId.length() >= 8) {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                byte[] h = md.digest(androidId.getBytes("UTF-8"));
                // The first 6 bytes of the MD5 digest form the address, so the same Android id
                // always gives the same value.
                byte[] m = java.util.Arrays.copyOf(h, 6);
                // Clears the two low bits of the first byte and then sets bit 1, which marks the
                // address as locally administered and unicast; for example 0xa7 becomes 0xa6.
                m[0] = (byte) ((m[0] & 0xfc) | 0x02);
                return formatMac(m);
            }
        } catch (Throwable ignored) {}
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) { WifiInfo wi = wm.getConnectionInfo(); if (wi != null) { String mac = wi.getMacAddress(); if (mac != null && !mac.isEmpty()) return mac; } }
        } catch (Throwable ignored) {}
        // Returned when every source above fails, so the result is never null.
        return "02:00:00:00:00:00";
    }

    private static String formatMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        // Each byte is written as two lowercase hex digits joined by colons; the mask with 0xff
        // keeps negative bytes from printing as sign-extended values.
        for (int i = 0; i < mac.length; i++) { if (i > 0) sb.append(':'); sb.append(String.format(java.util.Locale.US, "%02x", mac[i] & 0xff)); }
        return sb.toString();
    }

    /** 取最后一次 GPS / 网络定位（权限未授予或失败返回 null） */
    private double[] getLastLatLng() {
        try {
            android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            // Either location permission is enough; without both, no location provider is queried.
            boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!fine && !coarse) return null;
            android.location.Location best = null;
            for (String p : new String[]{android.location.LocationManager.GPS_PROVIDER,
                                         android.location.LocationManager.NETWORK_PROVIDER}) {
                try {
                    android.location.Location l = lm.getLastKnownLocation(p);
                    // Of the GPS and network fixes, the one with the smaller accuracy radius wins;
                    // a provider that throws is simply skipped.
                    if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) best = l;
                } catch (Throwable ignored) {}
            }
            return best == null ? null : new double[]{ best.getLatitude(), best.getLongitude() };
        } catch (Throwable t) {
            return null;
        }
    }

    /** 检测设备是否运行在模拟器/云手机环境中：按 Build 属性匹配常见模拟器关键字。 */
    private boolean detectEmulator() {
        try {
            // Seven Build fields are lowercased and joined with spaces, so a keyword can match in
            // any one of them.
            String fp = (Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(java.util.Locale.US))
                    + " " + (Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(java.util.Locale.US))
                    + " " + (Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(java.util.Locale.US))
                    + " " + (Build.BOARD == null ? "" : Build.BOARD.toLowerCase(java.util.Locale.US))
                    + " " + (Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase(java.util.Locale.US))
                    + " " + (Build.MODEL == null ? "" : Build.MODEL.toLowerCase(java.util.Locale.US))
                    + " " + (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.US));
            String[] kw = new String[]{
                "generic_x86", "generic_x64", "sdk_gphone", "google_sdk", "sdk_google", "sdk_x86", "sdk64",
                "vbox86", "goldfish", "ranchu", "genymotion", "nox", "bluestacks", "ttvm", "droid4x",
                "andy_x86", "emulator", "sdk_generic"
            };
            // The first substring hit returns true; an error while reading Build fields counts as
            // not an emulator.
            for (String k : kw) if (fp.contains(k)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Banner（横幅）广告
    // ═══════════════════════════════════════════════════════════════════════════

    private TTNativeExpressAd mBannerAd;
    /**
     * Holds the last loaded full-screen ad so that closeAllAds and onDestroy can release it.
     */
    private TTFullScreenVideoAd mTTFullScreenVideoAd;
    // 横幅高度固定 100dp，宽度占满屏幕
    private static final float BANNER_HEIGHT_DP = 100f;

    // ─── 信息流（原生广告）常量 ────────────────────────────────────────
    private FrameLayout mFeedContainer;
    /**
     * The feed ad being shown; it is set back to null after destroy, so a new feed can be loaded.
     */
    private TTFeedAd mTTFeedAd;
    // 信息流容器高度 180dp
    private static final float FEED_MAX_HEIGHT_DP = 180f;
    // 防抖 + 重复加载标志：重复触发时只出一次广告
    private boolean mBannerLoading;
    /**
     * Set when a load starts and cleared on every result path, so overlapping feed requests
     * produce only one ad.
     */
    private boolean mFeedLoading;
    // 用户已点关闭后，延迟回调不再展示（防"加载中被关闭→回调稍后成功→又弹出"）
    private boolean canShowBanner;
    /**
     * Cleared by closeFeed; a render that finishes after the user closed the feed then leaves the
     * container empty.
     */
    private boolean canShowFeed;

    public void loadBannerAd(final String clickMsg, final String extra, final String userId) {
        // 已展示或正在加载则忽略重复加载（用 mBannerAd==null 兜：destroy 后置 null，可重新加）
        if (mBannerAd != null && mBannerContainer != null && mBannerContainer.getVisibility() == View.VISIBLE) {
            diag("banner 已在展示，跳过重复加载");
            return;
        }
        // A banner that is already visible was skipped above; this check also drops requests made
        // while a load is still running.
        if (mBannerLoading) {
            diag("banner 正在加载，忽略本次");
            return;
        }
        mBannerLoading = true;
        // Re-armed on each new request, so a close made before this request does not cancel it.
        canShowBanner = true;
        if (!TTAdSdk.isSdkReady()) {
            diag("banner: SDK未就绪，延迟重试");
            // Waits up to about 3 seconds for the SDK; on timeout the loading flag is cleared and
            // the game gets a failure.
            whenSdkReady(0, new Runnable() {
                @Override public void run() { doLoadBannerAd(clickMsg, extra, userId); }
            }, new Runnable() {
                @Override public void run() {
                    mBannerLoading = false;
                    diag("banner: 等待SDK就绪超时，放弃");
                    appToGame(clickMsg, extra, "失败", "banner SDK未就绪");
                }
            });
            return;
        }
        doLoadBannerAd(clickMsg, extra, userId);
    }

    private void doLoadBannerAd(final String clickMsg, final String extra, final String userId) {
        try {
            // Asks for an image the full screen width wide and BANNER_HEIGHT_DP tall, converted to
            // pixels.
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(Constants.GROMORE_BANNER_ID)
                    .setUserID(userId == null ? "" : userId)
                    .setImageAcceptedSize(
                            UIUtil.getScreenWidthInPx(this),
                            UIUtil.dp2px(this, BANNER_HEIGHT_DP))
                    .build();

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
            adNative.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    // Every callback path clears mBannerLoading first, so a failure never blocks
                    // the next request.
                    mBannerLoading = false;
                    diag("banner onError " + code + " " + message);
                    appToGame(clickMsg, extra, "失败", "banner出错 " + code);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    mBannerLoading = false;
                    // Nothing is shown if the list is empty or the layout has not been inflated
                    // yet, that is, before initEngine.
                    if (ads == null || ads.isEmpty() || mBannerContainer == null) return;
                    // 加载期间已点关闭：不再展示/占坑
                    if (!canShowBanner) { diag("banner 加载完成但已关闭，不展示"); return; }
                    // A newer banner replaces the old one, and the old one is destroyed before the
                    // reference is overwritten.
                    if (mBannerAd != null) {
                        try { mBannerAd.destroy(); } catch (Throwable ignored) {}
                        mBannerAd = null;
                    }
                    final TTNativeExpressAd ad = ads.get(0);
                    mBannerAd = ad;
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override public void onAdShow(View view, int vt) {
                            diag("banner onAdShow");
                            try {
                                // Success is reported only when the banner is actually shown, with
                                // the ecpm from the mediation manager as the data.
                                appToGame(clickMsg, extra, "成功",
                                        ad.getMediationManager().getShowEcpm().getEcpm());
                            } catch (Throwable t) {
                                Log.e(TAG, "banner ecpm " + t);
                            }
                        }
                        @Override public void onAdClicked(View view, int vt) { }
                        @Override public void onRenderFail(View view, String msg, int code) { }
                        @Override public void onRenderSuccess(View view, float w, float h) { }
                    });
                    // dislike 回调：用户选择不感兴趣时关闭横幅
                    ad.setDislikeCallback(MainActivity.this,
                            new TTAdDislike.DislikeInteractionCallback() {
                                @Override public void onSelected(int position, String value, boolean enforce) {
                                    // Choosing a dislike reason closes the banner the same way the
                                    // × button does.
                                    closeBanner();
                                }
                                @Override public void onCancel() { }
                                @Override public void onShow() { }
                            });

                    View expressView = ad.getExpressAdView();
                    if (expressView == null) return;
                    // Detaches the view from any previous parent before it is added, so adding it
                    // again can't throw.
                    UIUtil.removeFromParent(expressView);
                    mBannerContainer.removeAllViews();
                    mBannerContainer.setVisibility(View.VISIBLE);
                    // 横幅占满屏幕宽度
                    mBannerContainer.addView(expressView, new FrameLayout.LayoutParams(
                            UIUtil.getScreenWidthInPx(MainActivity.this),
                            UIUtil.dp2px(MainActivity.this, BANNER_HEIGHT_DP)));
                    // Added after the ad view, so the FrameLayout draws the × on top of the
                    // banner.
                    addCloseBtn(mBannerContainer, true);
                    diag("banner 已展示");
                }
            });
        } catch (Throwable t) {
            mBannerLoading = false;
            diag("loadBannerAd 异常 " + Log.getStackTraceString(t));
            appToGame(clickMsg, extra, "失败", "banner异常");
        }
    }


    /** 关闭 Banner 广告：销毁并隐藏容器 */
    public void closeBanner() {
        canShowBanner = false;      // 标记作废：手动关闭后，加载期被关的广告回调到达也不再展示
        mBannerLoading = false;
        // Clears the container and hides it, which makes the visibility check in loadBannerAd
        // allow a new load.
        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
            mBannerContainer.setVisibility(View.GONE);
        }
        if (mBannerAd != null) {
            try { mBannerAd.destroy(); } catch (Throwable ignored) {}
            mBannerAd = null;
        }
        // Sent on every call, including from the back key when no banner was showing.
        appToGame("关闭banner", "", "", "");
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  插屏（全屏视频）广告
    // ═══════════════════════════════════════════════════════════════════════════

    public void loadInsertAd(final String clickMsg, final String extra, final String userId) {
        try {
            // Asks for a portrait full-screen ad; unlike banner and feed it does not wait for SDK
            // readiness.
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(Constants.GROMORE_INSERT_ID)
                    .setUserID(userId == null ? "" : userId)
                    .setOrientation(1)   // 竖屏
                    .build();

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
            adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    diag("插全屏 onError " + code + " " + message);
                    appToGame(clickMsg, extra, "失败", "插屏加载失败 " + code);
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    // The ad is stored and its listener set when it loads, but it is only shown
                    // once the cached callback fires.
                    mTTFullScreenVideoAd = ad;
                    ad.setFullScreenVideoAdInteractionListener(
                            new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                                @Override public void onAdShow() {
                                    diag("插全屏 onAdShow");
                                    try {
                                        appToGame(clickMsg, extra, "成功",
                                                mTTFullScreenVideoAd.getMediationManager()
                                                        .getShowEcpm().getEcpm());
                                    } catch (Throwable t) {
                                        Log.e(TAG, "插屏 ecpm " + t);
                                    }
                                }
                                @Override public void onAdClose() { diag("插全屏 onAdClose"); }
                                @Override public void onAdVideoBarClick() { }
                                @Override public void onSkippedVideo() { }
                                @Override public void onVideoComplete() { }
                            });
                }

                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    // Shows the ad as soon as its media is cached, so load and display happen in
                    // one step.
                    mTTFullScreenVideoAd = ad;
                    ad.showFullScreenVideoAd(MainActivity.this);
                }

                @Override
                public void onFullScreenVideoCached() { }
            });
        } catch (Throwable t) {
            diag("loadInsertAd 异常 " + Log.getStackTraceString(t));
            appToGame(clickMsg, extra, "失败", "插屏异常");
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  信息流（原生信息流）广告
    // ═══════════════════════════════════════════════════════════════════════════


    public void loadFeedAd(final String clickMsg, final String extra, final String userId) {
        // 已展示或正在加载则忽略重复加载（用 mTTFeedAd==null 兜：destroy 后置 null，可重新加）
        if (mTTFeedAd != null && mFeedContainer != null && mFeedContainer.getVisibility() == View.VISIBLE) {
            diag("feed 已在展示，跳过重复加载");
            return;
        }
        if (mFeedLoading) {
            diag("feed 正在加载，忽略本次");
            return;
        }
        // Same guard order as the banner: a visible feed or a running load drops the request
        // before the flags are set.
        mFeedLoading = true;
        canShowFeed = true;
        if (!TTAdSdk.isSdkReady()) {
            diag("feed: SDK未就绪，延迟重试");
            whenSdkReady(0, new Runnable() {
                @Override public void run() { doLoadFeedAd(clickMsg, extra, userId); }
            }, new Runnable() {
                @Override public void run() {
                    mFeedLoading = false;
                    diag("feed: 等待SDK就绪超时，放弃");
                    appToGame(clickMsg, extra, "失败", "信息流 SDK未就绪");
                }
            });
            return;
        }
        doLoadFeedAd(clickMsg, extra, userId);
    }

    private void doLoadFeedAd(final String clickMsg, final String extra, final String userId) {
        try {
            // Requests one ad at the full screen width and 340 dp tall, while the container shows
            // it at FEED_MAX_HEIGHT_DP.
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(Constants.GROMORE_NATIVE_ID)
                    .setUserID(userId == null ? "" : userId)
                    // 信息流宽度=屏幕宽；期望高度 340dp
                    .setImageAcceptedSize(
                            UIUtil.getScreenWidthInPx(this),
                            UIUtil.dp2px(this, 340))
                    .setAdCount(1)
                    .build();

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
            adNative.loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    mFeedLoading = false;
                    diag("信息流 onError " + code + " " + message);
                    appToGame(clickMsg, extra, "失败", "信息流加载失败 " + code);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    mFeedLoading = false;
                    // Nothing is shown when no ad came back or the feed container has not been
                    // inflated yet.
                    if (ads == null || ads.isEmpty() || mFeedContainer == null) return;
                    if (mTTFeedAd != null) {
                        try { mTTFeedAd.destroy(); } catch (Throwable ignored) {}
                        mTTFeedAd = null;
                    }
                    // Only the first ad is used, matching the count of 1 requested in the slot.
                    final TTFeedAd ad = ads.get(0);
                    mTTFeedAd = ad;

                    // dislike 回调：用户选择不感兴趣时关闭信息流
                    ad.setDislikeCallback(MainActivity.this,
                            new TTAdDislike.DislikeInteractionCallback() {
                                @Override public void onSelected(int position, String value, boolean enforce) {
                                    closeFeed();
                                }
                                @Override public void onCancel() { }
                                @Override public void onShow() { }
                            });

                    // 仅支持模板渲染；非模板直接回失败
                    MediationNativeManager mm = ad.getMediationManager();
                    // Only template-rendered ads are shown; any other kind reports a failure to
                    // the game and the ad is not rendered.
                    if (mm == null || !mm.isExpress()) {
                        diag("信息流非模板渲染，跳过（后台请配模板）");
                        appToGame(clickMsg, extra, "失败", "信息流非模板");
                        return;
                    }
                    ad.setExpressRenderListener(new MediationExpressRenderListener() {
                        @Override public void onAdShow() {
                            diag("信息流 onAdShow");
                            try {
                                appToGame(clickMsg, extra, "成功",
                                        ad.getMediationManager().getShowEcpm().getEcpm());
                            } catch (Throwable t) {
                                Log.e(TAG, "feed ecpm " + t);
                            }
                        }
                        @Override public void onAdClick() { }
                        @Override public void onRenderFail(View view, String msg, int code) {
                            diag("信息流渲染失败 " + code);
                            appToGame(clickMsg, extra, "失败", "信息流渲染失败 " + code);
                        }
                        @Override public void onRenderSuccess(View view, float w, float h,
                                                               boolean fromCache) {
                            // The container and the closed flag are checked again at render time,
                            // since render finishes asynchronously after load.
                            if (mFeedContainer == null) return;
                            // 加载期间已点关闭：不再展示/占坑
                            if (!canShowFeed) { diag("信息流渲染完成但已关闭，不展示"); return; }
                            // 先从旧父容器解绑再加入，避免 "already has a parent"
                            View adView = ad.getAdView();
                            if (adView == null) return;
                            UIUtil.removeFromParent(adView);
                            mFeedContainer.removeAllViews();
                            mFeedContainer.setVisibility(View.VISIBLE);
                            // 宽度占满，高度固定为 FEED_MAX_HEIGHT_DP
                            int maxH = UIUtil.dp2px(MainActivity.this, FEED_MAX_HEIGHT_DP);
                            mFeedContainer.addView(adView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, maxH));
                            addCloseBtn(mFeedContainer, false);
                            diag("信息流已展示 模板高=" + h + " 封顶=" + maxH);
                        }
                    });
                    // Starts template rendering; the view is added to the screen only in
                    // onRenderSuccess.
                    ad.render();
                }
            });
        } catch (Throwable t) {
            mFeedLoading = false;
            diag("loadFeedAd 异常 " + Log.getStackTraceString(t));
            appToGame(clickMsg, extra, "失败", "信息流异常");
        }
    }

    public void closeFeed() {
        // Resets both flags before clearing the view, so a render still in progress won't put the
        // feed back on screen.
        mFeedLoading = false;       // 重置加载标志
        canShowFeed = false;        // 标记作废：手动关闭后，加载期被关的广告回调到达也不再展示
        if (mFeedContainer != null) {
            mFeedContainer.removeAllViews();
            mFeedContainer.setVisibility(View.GONE);
        }
        if (mTTFeedAd != null) {
            try { mTTFeedAd.destroy(); } catch (Throwable ignored) {}
            mTTFeedAd = null;
        }
        // Sent on every call, including when no feed was showing.
        appToGame("关闭信息流", "", "", "");
    }

    // ── 统一清理通道：返回键时关闭横幅/信息流、销毁激励与插屏广告
    public void closeAllAds() {
        // Each release step has its own try, so a failure in one still lets the remaining ads be
        // released.
        try { closeBanner(); } catch (Throwable ignored) {}
        try { closeFeed(); } catch (Throwable ignored) {}
        try { mRewardManager.destroy(); } catch (Throwable ignored) {}
        try {
            if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                mTTFullScreenVideoAd.getMediationManager().destroy();
            }
        } catch (Throwable ignored) {}
        // The full-screen reference is cleared even when the mediation destroy threw.
        mTTFullScreenVideoAd = null;
    }

    // ─── 右上角关闭按钮（×） ──────────────────────
    private void addCloseBtn(final FrameLayout container, final boolean isBanner) {
        // A 28 dp square × button with a translucent black background in the top-right corner; a
        // click closes either the banner or the feed, depending on isBanner.
        TextView close = new TextView(this);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                UIUtil.dp2px(this, 28), UIUtil.dp2px(this, 28));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        close.setLayoutParams(lp);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isBanner) closeBanner();
                else closeFeed();
            }
        });
        container.addView(close);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  推送回游戏
    // ═══════════════════════════════════════════════════════════════════════════

    public void appToGame(String msg, String extra, String type, String data) {
        // The log shows at most the first 60 characters of data, along with the current resume
        // state.
        Log.i("AdDeliver", "appToGame msg=" + msg + " type=" + type
                + " data=" + (data == null ? "null" : data.length() > 60 ? data.substring(0, 60) : data)
                + " resumed=" + mResumed);
        // 成功且 data 为合理数值（ecpm）→ 播放金币音效
        if ("成功".equals(type) && data != null && !data.isEmpty()) {
            try {
                // The coin sound plays only for a success whose data parses as a number between 0
                // and 1,000,000 (exclusive), for example "12.5"; JSON or text data fails to parse
                // and is skipped.
                double v = Double.parseDouble(data);
                if (v > 0 && v < 1_000_000) CoinSound.play(this);
            } catch (NumberFormatException ignored) {}
        }
        try {
            JSONObject o = new JSONObject();
            o.put("msg", msg);
            o.put("extra", extra == null ? "" : extra);
            o.put("type", type == null ? "" : type);
            o.put("data", data == null ? "" : data);
            // The four fields are passed as one JSON object literal to the game's global appToGame
            // function, with nulls sent as empty strings.
            String js = "appToGame(" + o.toString() + ")";
            ConchJNI.RunJS(js);
        } catch (Exception e) {
            Log.e(TAG, "appToGame " + e);
        }
    }

    /** 轻量重启：拉起主 Activity 后退出当前进程。 */
    public void restartApp() {
        // Posts to the UI thread, starts the launcher activity in a fresh task, and then ends the
        // process so the engine starts clean.
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Intent it = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (it != null) {
                    // CLEAR_TASK together with NEW_TASK removes this task's existing activities
                    // before the new launch.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                }
            } catch (Throwable ignored) {}
            // 退出当前进程，新进程引擎干净
            try { Runtime.getRuntime().exit(0); } catch (Throwable t) {
                // exit 失败时兜底 recreate
                try { recreate(); } catch (Throwable ignored) {}
            }
        }});
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  生命周期
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    protected void onPause() {
        // Marks the activity as not resumed before the engine pauses, so a pending resume notice
        // is dropped.
        super.onPause();
        mResumed = false;
        // elapsedRealtime keeps counting while the device sleeps, so the away time includes time
        // with the screen off.
        mPausedAt = android.os.SystemClock.elapsedRealtime();
        if (isLoad && null != mPlugin)
            mPlugin.game_plugin_onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        ReturnOverlay.cancel(getApplicationContext());
        // 权限门禁补检：用户从系统权限页返回后重新检查
        if (!engineStarted && permRequested && !permUiInFlight) {
            // Only when the engine hasn't started, a request has been made and no system dialog is
            // open, this recheck runs; with all permissions granted it continues to the risk gate.
            if (hasRequiredPerms()) {
                waitingAppSettings = false;
                runRiskGateThenStart();
            } else if (waitingAppSettings && settingsCovered) {
                // 从系统应用详情页返回但权限仍不齐：直接退出（无自制弹窗）
                diag("从系统权限页返回但权限仍不齐，退出");
                // Exit happens only after settings actually covered this activity, so the resume
                // that comes right after startActivity does not count.
                finishAffinity();
            }
        }
        if (isLoad && null != mPlugin)
            mPlugin.game_plugin_onResume();
        // 切入后台超过 2 秒 → 通知游戏回到前台
        if (engineStarted && isLoad && mPausedAt > 0) {
            // Example: a 5000 ms absence passes the 2000 ms threshold and the game is sent "5000";
            // a 1500 ms absence sends nothing.
            long awayMs = android.os.SystemClock.elapsedRealtime() - mPausedAt;
            if (awayMs >= 2000) {
                mAwayMs = awayMs;       // 记录最后一次
                mNotifyAwayMs = awayMs; // 本次通知的离开时长
                // Any notice still pending from an earlier resume is removed, so only the latest
                // away time is sent.
                mResumeHandler.removeCallbacks(mNotifyResume);
                // 网络就绪 → 延迟 500ms 通知; 未就绪 → 注册回调等网络就绪后通知
                ConnectivityManager cmOnResume =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // With a validated network the notice is posted after 500 ms; otherwise it is sent
                // once the network validates, or not at all if that takes more than 30 seconds.
                boolean netUp = (cmOnResume != null && isDefaultNetValidated(cmOnResume));
                if (netUp) {
                    mResumeHandler.postDelayed(mNotifyResume, 500);
                } else {
                    scheduleResumeNetCallback();
                }
            }
        }
        // Cleared on every resume, so the next measurement always starts from a fresh onPause.
        mPausedAt = 0;
        // 每次 Resume 重新设置沉浸式全屏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records that the settings page covered this activity; onResume needs this before it
        // treats missing permissions as final.
        if (waitingAppSettings) settingsCovered = true;
        if (isLoad && null != mPlugin)
            mPlugin.game_plugin_onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending resume notices and SDK-ready retries first, so no posted runnable runs
        // against the destroyed activity.
        super.onDestroy();
        try { mResumeHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { mAdReadyHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        // Unregisters the network callback, since it holds a reference to this activity.
        unregisterNetReadyCb();
        if (isLoad && null != mPlugin)
            mPlugin.game_plugin_onDestory();
        try { mRewardManager.destroy(); } catch (Throwable ignored) {}
        try { if (mBannerAd != null) mBannerAd.destroy(); } catch (Throwable ignored) {}
        try { if (mTTFeedAd != null) mTTFeedAd.destroy(); } catch (Throwable ignored) {}
        mBannerAd = null;
        mTTFeedAd = null;
        mTTFullScreenVideoAd = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key releases every ad first; the default handling then runs as usual.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeAllAds();
        }
        return super.onKeyDown(keyCode, event);
    }

    // ─── 广告加载串行化：等聚合 SDK 初始化就绪再加载广告位 ──────────────────────

    private void whenSdkReady(int attempt, Runnable onReady, Runnable onTimeout) {
        // Checks readiness first, so onReady runs at once when the SDK is already up, and it runs
        // on the main looper when reached through a retry.
        if (TTAdSdk.isSdkReady()) { onReady.run(); return; }
        if (attempt >= AD_READY_MAX_RETRY) { onTimeout.run(); return; }
        // Each retry raises attempt by one; at attempt 6, about 3 seconds in, a still-unready SDK
        // runs onTimeout instead of posting again.
        mAdReadyHandler.postDelayed(() -> whenSdkReady(attempt + 1, onReady, onTimeout), AD_READY_RETRY_MS);
    }
}
