/*
 * Robolectric tests for the ad calls the game makes through JSBridge: SDK start, rewarded, splash,
 * banner, interstitial and feed ads, closing them, and the coin sound. Each test launches
 * MainActivity and usually starts the SDK with withSdk. It then issues bridge calls and lets the
 * main looper run or advances its clock. The only, check and click helpers then check the views
 * the ad added and the messages sent to the game.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdPlayActivity;
import com.valdedex.qqxns.cn.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** Ad SDK start, the rewarded, splash, banner, interstitial and feed ads, closing them, coin sound. */
public class AdsTest extends AppTestSupport {

    @Test
    public void initGroMoreStoresConsentAndTellsTheGame() {
        launch();
        JSBridge.initGroMore();
        idle();
        assertTrue(app.getSharedPreferences("privacy", 0).getBoolean("consented", false));
        assertEquals("成功", only("打开权限").optString("type"));
    }

    @Test
    public void rewardedAdPlayedToTheEndAndClosedIsASuccessWithTheEcpm() {
        withSdk();
        JSBridge.loadRewardAd("看广告", "x1", "u1");
        idle();
        Activity ad = startNext(AdPlayActivity.class).get();
        // Five seconds plays the ad to its end; the result is held back until the close button is
        // tapped.
        advance(5000);
        assertTrue(game("看广告").isEmpty());
        assertTrue(click(ad.findViewById(android.R.id.content), "关闭"));
        idle();
        check(only("看广告"), "成功", "120.50", "x1");
    }

    @Test
    public void rewardedAdWithoutTheSdkFailsAfterItsRetriesAndRefusesASecondLoadMeanwhile() {
        launch();
        JSBridge.loadRewardAd("看广告", "x1", "u1");
        // The second load, made while the first is pending, gets no message of its own. The single
        // failure carries x1 and falls due between 4400 and 6400 ms.
        JSBridge.loadRewardAd("看广告", "x2", "u1");
        advance(4400);
        assertTrue(game("看广告").isEmpty());
        advance(2000);
        check(only("看广告"), "失败", "广告SDK未初始化完成", "x1");
    }

    @Test
    public void splashShowsTheAdReportsItsEcpmOnceAndCloses() {
        withSdk();
        JSBridge.openSplash("开屏", "e", "u1");
        Activity s = startNext(GroMoreSplashActivity.class).get();
        idle();
        // The splash adds one view to fl_content and reports success at once. Advancing 7 s adds
        // no second message and finishes the page.
        assertEquals(1, ((FrameLayout) s.findViewById(R.id.fl_content)).getChildCount());
        check(only("开屏"), "成功", "120.50", "e");
        advance(7000);
        assertEquals(1, game("开屏").size());
        assertTrue(s.isFinishing());
    }

    @Test
    public void splashWithoutTheSdkFailsOnceWithItsDetail() {
        launch();
        JSBridge.openSplash("开屏", "e", "u1");
        Activity s = startNext(GroMoreSplashActivity.class).get();
        advance(7000);
        JSONObject r = only("开屏");
        assertEquals("失败", r.optString("type"));
        // Only the start of the failure text is fixed; the assertion message shows the whole text
        // when it differs.
        assertTrue(r.optString("data"), r.optString("data").startsWith("开屏广告 SDK 未初始化完成 isSdkReady=false"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void splashLeftWithTwoBacksWhileLoadingFailsOnce() {
        ActivityController<MainActivity> main = launch();
        JSBridge.initGroMore();
        idle();
        JSBridge.openSplash("开屏", "e", "u1");
        // MainActivity pauses before the splash page resumes and stops after, as on a device.
        main.pause();
        // Shown, and the SDK has not answered yet.
        ActivityController<GroMoreSplashActivity> c = Robolectric.buildActivity(GroMoreSplashActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start().resume();
        main.stop();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Back goes first to the loading dialog, then to the page.
        loading.onBackPressed();
        assertFalse(loading.isShowing());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause();
        main.restart().resume();
        c.stop().destroy();
        advance(7000);
        JSONObject r = only("开屏");
        assertEquals("失败", r.optString("type"));
        assertTrue(r.optString("data"), r.optString("data").startsWith("开屏加载中页面已关闭"));
    }

    @Test
    public void bannerShowsWithACloseThatClosesIt() {
        showThenCloseByX(R.id.banner_container, true);
    }

    @Test
    public void aBannerClosedWhileLoadingNeverShows() {
        MainActivity a = withSdk();
        JSBridge.loadBannerAd("横幅", "e", "u1");
        // Closing in the same turn as the load, before idle lets the load finish, must leave the
        // container hidden and empty with no message.
        JSBridge.closeBanner();
        idle();
        FrameLayout c = a.findViewById(R.id.banner_container);
        assertEquals(View.GONE, c.getVisibility());
        assertEquals(0, c.getChildCount());
        assertTrue(game("横幅").isEmpty());
    }

    @Test
    public void feedShowsWithACloseThatClosesIt() {
        showThenCloseByX(R.id.native_container, false);
    }

    @Test
    public void backKeyOnTheMainScreenClosesBannerAndFeed() {
        MainActivity a = withSdk();
        JSBridge.loadBannerAd("横幅", "e", "u1");
        JSBridge.loadFeedAd("信息流", "e", "u1");
        idle();
        View banner = a.findViewById(R.id.banner_container), feed = a.findViewById(R.id.native_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, feed.getVisibility());
        // A single back-key down on the main screen hides both containers and sends one close
        // message for each.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(1, game("关闭banner").size());
        assertEquals(1, game("关闭信息流").size());
    }

    @Test
    public void interstitialShowReportsTheEcpmAndPlaysTheCoinWhileRiskInfoDoesNot() throws Exception {
        // CoinSound's statics are reset so its SoundPool is created fresh during this launch; the
        // pool is then read back by reflection after withSdk.
        setStatic(CoinSound.class, "inited", false);
        setStatic(CoinSound.class, "sp", null);
        setStatic(CoinSound.class, "sid", 0);
        setStatic(CoinSound.class, "last", 0L);
        withSdk();
        Field f = CoinSound.class.getDeclaredField("sp");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(null));
        JSBridge.getRiskInfo("风控", "", "u1");
        idle();
        // The risk-info answer carries JSON text whose userId is the one passed in, and it plays
        // no coin. Showing the interstitial reports its ecpm and plays the coin.
        assertEquals("u1", new JSONObject(only("风控").optString("data")).optString("userId"));
        assertFalse(pool.wasResourcePlayed(R.raw.coin));

        JSBridge.loadInsertAd("插屏", "e", "u1");
        idle();
        startNext(AdPlayActivity.class);
        check(only("插屏"), "成功", "120.50", "e");
        assertTrue(pool.wasResourcePlayed(R.raw.coin));
    }

    private MainActivity withSdk() {
        MainActivity a = launch().get();
        JSBridge.initGroMore();
        idle();
        return a;
    }

    /** Banner or feed: shown in its container with ×, 成功 on show; × closes it and tells the game. */
    private void showThenCloseByX(int container, boolean banner) {
        MainActivity a = withSdk();
        String msg = banner ? "横幅" : "信息流";
        if (banner) JSBridge.loadBannerAd(msg, "e", "u1");
        else JSBridge.loadFeedAd(msg, "e", "u1");
        idle();
        FrameLayout c = a.findViewById(container);
        assertEquals(View.VISIBLE, c.getVisibility());
        // Two children are expected: the ad and its × button.
        assertEquals(2, c.getChildCount());
        check(only(msg), "成功", "120.50", "e");
        assertTrue(click(c, "×"));
        idle();
        assertEquals(View.GONE, c.getVisibility());
        assertEquals(1, game(banner ? "关闭banner" : "关闭信息流").size());
    }

    private JSONObject only(String msg) {
        List<JSONObject> got = game(msg);
        // On failure the assertion message lists every matching message.
        assertEquals(got.toString(), 1, got.size());
        return got.get(0);
    }

    private static void check(JSONObject o, String type, String data, String extra) {
        assertEquals(o.toString(), type, o.optString("type"));
        assertEquals(data, o.optString("data"));
        assertEquals(extra, o.optString("extra"));
    }

    /** Taps the view under root whose text is text. */
    private static boolean click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) if (click(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
