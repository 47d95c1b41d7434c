/*
 * Covers the JSBridge calls that open pages, and WebViewActivity, the H5 container. Pages get url,
 * userid, baseUrl and token extras. Messages the page sends through the webToApp interface start
 * ads in AdPlayActivity, are answered through javascript:window.appToWeb(...), and are settled
 * with form posts to /home/Game/notify on the mock server. The container also handles back
 * presses, full-screen video, downloads and link routing. Helpers build the container, call the
 * interface by reflection, search the view tree depth-first and poll for settlement requests.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdPlayActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pages opened from the game (job 16) and the H5 container with its webToApp bridge (job 17). */
public class PagesTest extends AppTestSupport {

    @Test
    public void bridgeOpensH5PagesTheBrowserAndAbout() {
        launch();
        // openDrama and openGame load fixed page URLs from Constants and pass the user, base URL
        // and token through.
        JSBridge.openDrama("u1", "http://base.example/", "tk");
        assertPage(shadowOf(app).getNextStartedActivity(), Constants.H5_SHORT_URL, "u1", "tk");
        JSBridge.openGame("u2", "http://base.example/", "tk2");
        assertPage(shadowOf(app).getNextStartedActivity(), Constants.H5_GAME_URL, "u2", "tk2");
        // Surrounding spaces are trimmed from the URL.
        JSBridge.openUrl(" https://x.example/p ");
        assertEquals("https://x.example/p", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        JSBridge.openExternal("https://x.example/e");
        Intent ext = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("https://x.example/e", ext.getDataString());
        JSBridge.openAbout();
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertPage(Intent it, String url, String user, String token) {
        assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(url, it.getStringExtra("url"));
        assertEquals(user, it.getStringExtra("userid"));
        assertEquals("http://base.example/", it.getStringExtra("baseUrl"));
        assertEquals(token, it.getStringExtra("token"));
    }

    @Test
    public void dramaUnlockRewardsThePageAndSettlesRetryingWhileNotYetWatched() throws Exception {
        // Settlement answers code 0 with 暂未观看, so the app is expected to post again; the
        // assertions read the second request.
        reply("/home/Game/notify", "{\"code\":0,\"msg\":\"暂未观看\"}");
        WebView wv = page(true);
        toApp(wv, "{\"msg\":\"短剧解锁广告\",\"extra\":\"e1\"}");
        Activity ad = startNext(AdPlayActivity.class).get();
        // 5000 ms of play before the 关闭 tap on the ad screen.
        advance(5000);
        tap(ad, "关闭");
        // The page gets the unlock result with the same extra, e1, that it sent.
        assertEquals("javascript:window.appToWeb({\"msg\":\"短剧解锁成功\",\"extra\":\"e1\"})",
                shadowOf(wv).getLastEvaluatedJavascript());
        List<RecordedRequest> n = awaitNotify(2);
        Map<String, String> f = form(n.get(1));
        // type 3 is the drama unlock settlement and advtype 2 the ad kind, both as this test
        // expects; the interstitial test expects type 4.
        assertEquals("3", f.get("type"));
        assertEquals("120.50", f.get("mw_ecpm"));
        assertEquals("tk", f.get("token"));
        assertEquals("2", f.get("advtype"));
        String ccc = f.get("ccc");
        // ccc is the ecpm in Base64 with one extra character at each end: dropping the first and
        // last characters and decoding gives "120.50".
        assertEquals("120.50", new String(Base64.decode(ccc.substring(1, ccc.length() - 1), 0), "UTF-8"));
    }

    @Test
    public void interstitialTellsThePageShownThenClosedOnceAndSettles() throws Exception {
        WebView wv = page(true);
        toApp(wv, "{\"msg\":\"游戏插屏广告\"}");
        Activity ad = startNext(AdPlayActivity.class).get();
        String shown = "javascript:window.appToWeb({\"msg\":\"游戏插屏展示\",\"extra\":\"\"})";
        // The shown message goes to the page as soon as the ad starts, and 5000 ms later it is
        // still the last one.
        assertEquals(shown, shadowOf(wv).getLastEvaluatedJavascript());
        advance(5000);
        assertEquals(shown, shadowOf(wv).getLastEvaluatedJavascript());
        tap(ad, "关闭");
        assertEquals("javascript:window.appToWeb({\"msg\":\"游戏插屏关闭\",\"extra\":\"\"})",
                shadowOf(wv).getLastEvaluatedJavascript());
        // A marker script, so a later message to the page would replace it. After 6000 ms it is
        // still last, so the close message was sent once.
        wv.evaluateJavascript("mark", null);
        advance(6000);
        assertEquals("mark", shadowOf(wv).getLastEvaluatedJavascript());
        Map<String, String> f = form(awaitNotify(1).get(0));
        assertEquals("4", f.get("type"));
        assertEquals("120.50", f.get("mw_ecpm"));
    }

    @Test
    public void pageIgnoresBadCallsClosesOnRequestAndHandlesBackFullScreenVideoAndDownloads() throws Exception {
        WebView wv = page(false);
        Activity a = (Activity) wv.getContext();
        // Malformed JSON is ignored: no script, no activity and no finish.
        toApp(wv, "{oops");
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(a.isFinishing());

        int[] hidden = {0};
        // A full-screen custom view hides the WebView. Back calls its hide callback once and shows
        // the page again without finishing.
        shadowOf(wv).getWebChromeClient().onShowCustomView(new View(a), () -> hidden[0]++);
        assertEquals(View.GONE, wv.getVisibility());
        back(a);
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertFalse(a.isFinishing());

        // Back steps through page history while there is any, and only finishes the activity when
        // there is none.
        shadowOf(wv).setCanGoBack(true);
        back(a);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(wv).setCanGoBack(false);
        back(a);
        assertTrue(a.isFinishing());

        // Even on a finishing activity, the download listener still hands the URL to the system
        // with ACTION_VIEW.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://x.example/f.apk", "ua", "", "application/octet-stream", 9);
        Intent dl = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dl.getAction());
        assertEquals("https://x.example/f.apk", dl.getDataString());

        WebView other = page(false);
        toApp(other, "{\"msg\":\"web关闭页面\"}");
        assertTrue(((Activity) other.getContext()).isFinishing());
    }

    @Test
    public void pageKeepsTheBridgeToItsOwnSiteAndSecureContent() {
        WebView wv = page(false);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A link on the page's own host is loaded in the WebView itself and nothing external
        // starts.
        assertTrue(client.shouldOverrideUrlLoading(wv, link("https://h5.example/next")));
        assertEquals("https://h5.example/next", shadowOf(wv).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A link to another host goes to the system with ACTION_VIEW and leaves the WebView's last
        // URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(wv, link("https://other.example/x")));
        assertEquals("https://h5.example/next", shadowOf(wv).getLastLoadedUrl());
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
    }

    /** A link the page follows; only its url is read. */
    private static WebResourceRequest link(String url) {
        // Every method answers with the Uri, so a client call to a method with another return type
        // would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    /** Opens the H5 container as Android would; with ads, the SDK is started first from the game. */
    private WebView page(boolean ads) {
        if (ads) {
            // The ad SDK is started through the game bridge from MainActivity, and idle() lets
            // that work run before the page opens.
            launch();
            JSBridge.initGroMore();
            idle();
        }
        // baseUrl points at the mock server, so settlements land in requests. h5.example is the
        // page's own host for the link test.
        Intent it = new Intent(app, WebViewActivity.class).putExtra("url", "https://h5.example/p")
                .putExtra("userid", "u1").putExtra("baseUrl", server.url("/").toString()).putExtra("token", "tk");
        Activity a = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
        // A null text matches by type only: the first WebView in the window.
        return (WebView) find(a.getWindow().getDecorView(), WebView.class, null);
    }

    /** The page calling window.webToApp.toApp(json). */
    private static void toApp(WebView wv, String json) throws Exception {
        Object bridge = shadowOf(wv).getJavascriptInterface("webToApp");
        Method m = bridge.getClass().getMethod("toApp", String.class);
        // setAccessible lets the call go through even if the interface's class isn't public.
        m.setAccessible(true);
        m.invoke(bridge, json);
        // Runs the work the call posts to the main thread.
        idle();
    }

    private static void back(Activity a) {
        // A full press: down, then up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void tap(Activity a, String text) {
        find(a.getWindow().getDecorView(), TextView.class, text).performClick();
        idle();
    }

    private static View find(View v, Class<?> cls, String text) {
        // The text is only checked when one is given, and then the view is cast to TextView, so a
        // text requires a TextView class. The search is depth-first in child order and returns the
        // first match.
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private List<RecordedRequest> awaitNotify(int count) {
        // Each round collects every notify request seen so far and returns once there are at least
        // count. After 400 pauses it fails.
        for (int i = 0; i < 400; i++) {
            List<RecordedRequest> got = new ArrayList<>();
            for (RecordedRequest r : requests) if ("/home/Game/notify".equals(r.getPath())) got.add(r);
            if (got.size() >= count) return got;
            pause();
        }
        throw new AssertionError("fewer than " + count + " settlements");
    }
}
