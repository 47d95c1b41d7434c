/*
 * Turns calls from the game engine into calls on the main page. Each public static entry point
 * wraps its arguments in a lambda and hands it to onMain. onMain reads the activity stored by
 * setActivity and drops the call if that is not a live MainActivity; otherwise it runs the lambda
 * on that page's UI thread. setActivity has to be called before any entry point does work. Calls
 * that arrive earlier, or after the page is destroyed, are logged and lost rather than queued.
 */
package demo;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * 游戏 JS → 原生桥。
 *
 * <p>LayaAir 引擎在自己的线程上按方法名调用这里的 public static 方法；
 * 每个调用都切到 {@link #setActivity} 交入的 MainActivity 的 UI 线程，再执行同名方法。
 * 原生回传游戏统一走 {@link #appToGame}。
 */
public class JSBridge {

    private static final String TAG = "JSBridge";

    /** 微信 appId：wxAuth 写入，WXEntryActivity 与 wxShare 读取。 */
    public static String sWxAppId;

    /**
     * volatile because setActivity and onMain can run on different threads, and the engine thread
     * must see the latest page.
     */
    private static volatile Activity mMainActivity;

    /**
     * run may throw checked exceptions, such as the JSON parse in wxShare; onMain catches them.
     */
    private interface Call {
        void run(MainActivity main) throws Exception;
    }

    public static void setActivity(Activity activity) {
        mMainActivity = activity;
    }

    /** 切到主页 UI 线程执行；主页不存在或已销毁时丢弃。 */
    private static void onMain(final String name, final Call call) {
        // Read once into a local, so the check and the later cast use the same page even if
        // setActivity replaces it meanwhile.
        final Activity a = mMainActivity;
        // instanceof also rejects null, so a bridge call before setActivity only logs a warning.
        if (!(a instanceof MainActivity) || a.isDestroyed()) {
            Log.w(TAG, name + " 丢弃：主页不存在");
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    call.run((MainActivity) a);
                } catch (Throwable t) {
                    Log.e(TAG, name + " 异常 " + Log.getStackTraceString(t));
                }
            }
        });
    }

    public static void appToGame(final String msg, final String extra, final String type, final String data) {
        onMain("appToGame", m -> m.appToGame(msg, extra, type, data));
    }

    public static void initGroMore() {
        onMain("initGroMore", m -> m.initGroMore());
    }

    public static void loadRewardAd(final String msg, final String extra, final String userId) {
        onMain("loadRewardAd", m -> m.loadRewardAd(msg, extra, userId));
    }

    public static void openSplash(final String msg, final String extra, final String userId) {
        onMain("openSplash", m -> m.openSplash(msg, extra, userId));
    }

    public static void getRiskInfo(final String msg, final String extra, final String userId) {
        onMain("getRiskInfo", m -> m.getRiskInfo(msg, extra, userId));
    }

    public static void loadBannerAd(final String msg, final String extra, final String userId) {
        onMain("loadBannerAd", m -> m.loadBannerAd(msg, extra, userId));
    }

    public static void closeBanner() {
        onMain("closeBanner", m -> m.closeBanner());
    }

    public static void loadInsertAd(final String msg, final String extra, final String userId) {
        onMain("loadInsertAd", m -> m.loadInsertAd(msg, extra, userId));
    }

    public static void loadFeedAd(final String msg, final String extra, final String userId) {
        onMain("loadFeedAd", m -> m.loadFeedAd(msg, extra, userId));
    }

    public static void closeFeed() {
        onMain("closeFeed", m -> m.closeFeed());
    }

    public static void closeAllAds() {
        onMain("closeAllAds", m -> m.closeAllAds());
    }

    public static void wxAuth(final String appid) {
        onMain("wxAuth", m -> m.wxAuth(appid));
    }

    /** json：分享参数 JSON 文本（user_id、imgUrl、hrefUrl、shareTitle、shareContent）。 */
    public static void wxShare(final String json) {
        // The JSON is parsed inside the posted lambda, so malformed text ends in the logged
        // wxShare exception rather than an exception on the engine thread.
        onMain("wxShare", m -> m.wxShare(new JSONObject(json)));
    }

    public static void openDrama(final String userId, final String baseUrl, final String token) {
        onMain("openDrama", m -> m.openDrama(userId, baseUrl, token));
    }

    public static void openGame(final String userId, final String baseUrl, final String token) {
        onMain("openGame", m -> m.openGame(userId, baseUrl, token));
    }

    public static void openUrl(final String url) {
        onMain("openUrl", m -> m.openUrl(url));
    }

    public static void openExternal(final String url) {
        onMain("openExternal", m -> m.openExternal(url));
    }

    public static void openAbout() {
        onMain("openAbout", m -> m.openAbout());
    }

    public static void restartApp() {
        onMain("restartApp", m -> m.restartApp());
    }
}
