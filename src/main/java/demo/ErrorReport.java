/*
 * Sends error reports to the server's error endpoint as signed form POSTs. init caches the
 * application context, the app version and a device string, and restores the saved token and uid.
 * setToken and setUid update both memory and SharedPreferences. report runs the work on a new
 * thread and reportSync runs it on the caller's thread; both normalise their arguments and pass
 * them to doReport, which logs any failure instead of throwing. init should run before any report,
 * because the device and version fields are only filled there.
 */
package demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 客户端全局错误上报工具。
 *
 * 上报链路：
 *   - 自动附 device / version。
 *   - 签名：复用 ApiSigner，签名路径为 /home/Error/report。
 *   - 异步上报走独立 Thread，失败静默（不抛、不打断用户）。
 */
public final class ErrorReport {

    private static final String TAG = "ErrorReport";
    /**
     * One shared client whose 8 s connect and read timeouts also bound how long reportSync can
     * block.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build();

    private static final String SP_NAME = "qns_err";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UID = "uid";
    /**
     * Holds only the application context, so keeping it in a static field does not retain an
     * Activity.
     */
    private static volatile Context sApp;
    /** 用户 token：优先内存，无则从 SharedPreferences 回源 */
    private static volatile String sToken = "";
    /** 用户 uid：优先内存，无则从 SharedPreferences 回源 */
    private static volatile String sUid = "";
    private static volatile String sVer = "";
    private static volatile int sVc = 0;
    private static volatile String sDevice = "";

    private ErrorReport() {}

    /** 在 Application#onCreate 调用一次：记录版本 + 从 SharedPreferences 取登录 token */
    public static void init(Context ctx) {
        // With a null ctx, sApp stays null: the version stays empty, the device string is still
        // built, and later token or uid writes only update memory.
        sApp = ctx != null ? ctx.getApplicationContext() : null;
        if (sApp != null) {
            try {
                PackageInfo pi = sApp.getPackageManager()
                        .getPackageInfo(sApp.getPackageName(), 0);
                sVer = pi.versionName == null ? "" : pi.versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // getLongVersionCode keeps a major version in its upper 32 bits; the int cast
                    // keeps only the lower part, which is the plain versionCode.
                    sVc = (int) pi.getLongVersionCode();
                } else {
                    //noinspection deprecation
                    sVc = pi.versionCode;
                }
            } catch (Throwable e) {
                Log.e(TAG, "read version fail "+e);
            }
        }
        // Example: brand X, model Y, SDK 33 and version 1.2 with code 12 give
        // "X/Y/Android33/v1.2(12)", clipped to 160 characters.
        sDevice = clip(nz(Build.BRAND) + "/" + nz(Build.MODEL)
                        + "/Android" + Build.VERSION.SDK_INT + "/v" + sVer + "(" + sVc + ")",
                160);
        if (sApp != null) {
            SharedPreferences sp = sApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sToken = sp.getString(KEY_TOKEN, "");
            sUid = sp.getString(KEY_UID, "");
        }
    }

    public static void setToken(String token) {
        // Null or empty input is ignored, so this method can never clear the cached or stored
        // token.
        if (token == null || token.isEmpty()) return;
        sToken = token;
        if (sApp != null) {
            // apply writes asynchronously; the in-memory field is already updated, so reads see
            // the new value at once.
            sApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_TOKEN, token).apply();
        }
    }

    /** 缓存用户 uid。 */
    public static void setUid(String uid) {
        if (uid == null || uid.isEmpty()) return;
        sUid = uid;
        if (sApp != null) {
            sApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_UID, uid).apply();
        }
    }

    /** 当前缓存的用户 uid（未设置时为空串）。 */
    public static String getUid() {
        return sUid == null ? "" : sUid;
    }

    /** 取当前可用 token（含 SharedPreferences 回源兜底）。 */
    public static String getStoredToken() {
        // The memory copy wins; the preference read only matters when that copy is empty.
        if (sToken != null && !sToken.isEmpty()) return sToken;
        return sApp == null ? "" : sApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
    }

    /**
     * 异步上报一条错误。无论成败都不抛异常。
     * @param cate     分类，为空时记为「其他」
     * @param errType  错误类型
     * @param codeId   广告位 ID
     * @param errCode  错误码 / 事件名
     * @param errMsg   错误信息 / 堆栈（截 500）
     * @param adn      广告平台标识
     */
    public static void report(String cate, String errType, String codeId,
                              String errCode, String errMsg, String adn) {
        // The arguments are resolved to non-null finals before the thread starts, since the
        // anonymous Runnable can only capture final locals.
        final String c = cate == null || cate.isEmpty() ? "其他" : cate;
        final String t = nz(errType), id = nz(codeId), code = nz(errCode), msg = nz(errMsg), an = nz(adn);
        new Thread(new Runnable() {
            @Override public void run() { doReport(c, t, id, code, msg, an); }
        }).start();
    }

    /**
     * 同步上报一条错误（阻塞调用线程）。
     * <p>
     * 用于「进程即将死亡」的场景（如 {@code UncaughtExceptionHandler} 兜底）。其它场景请用 {@link #report}。
     */
    public static void reportSync(String cate, String errType, String codeId,
                                  String errCode, String errMsg, String adn) {
        final String c = cate == null || cate.isEmpty() ? "其他" : cate;
        final String t = nz(errType), id = nz(codeId), code = nz(errCode), msg = nz(errMsg), an = nz(adn);
        // Runs on the caller's thread, so it blocks for up to the HTTP timeouts; from the crash
        // handler that wait is further capped by the 5 s join.
        doReport(c, t, id, code, msg, an);
    }

    private static void doReport(String cate, String errType, String codeId,
                                 String errCode, String errMsg, String adn) {
        try {
            String path = "/home/Error/report";
            // sign has to run before the builder calls getTimestamp, getNonce and getSign, since
            // those return the values produced by this call.
            ApiSigner.sign(sToken, "POST", path); // timestamp/nonce/sign 已更新
            // Each field is cut to a fixed width, so a 1200-character stack trace is sent as its
            // first 500 characters; the token is sent unclipped and the device string was clipped
            // in init.
            FormBody.Builder b = new FormBody.Builder()
                    .add("token", sToken)
                    .add("category", clip(cate, 16))
                    .add("err_type", clip(nz(errType), 32))
                    .add("code_id", clip(nz(codeId), 32))
                    .add("err_code", clip(nz(errCode), 32))
                    .add("err_msg", clip(nz(errMsg), 500))
                    .add("adn", clip(nz(adn), 32))
                    .add("device", sDevice)
                    .add("timestamp", ApiSigner.getTimestamp())
                    .add("nonce", ApiSigner.getNonce())
                    .add("sign", ApiSigner.getSign());
            Request.Builder rb = new Request.Builder()
                    .url(Constants.ERROR_REPORT_URL)
                    .post(b.build());
            // The response is closed without being read; the server's status and body are ignored.
            HTTP.newCall(rb.build()).execute().close();
        } catch (Throwable e) {
            // Any failure, network or signing, ends here as a log line only.
            Log.e(TAG, "report fail "+e);
        }
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // Cuts by UTF-16 chars: a 20-character category with max 16 keeps characters 0 to 15.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
