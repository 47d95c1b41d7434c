/*
 * Robolectric tests for the back-key guard on ad pages, the return reminder after an ad click, and
 * the reward-ticket queries after a skipped rewarded ad. Each test launches MainActivity through
 * AppTestSupport and starts the ad page the SDK asks for. It drives that page by tapping labelled
 * views and dispatching back keys, and moves the main looper's clock with advance. Results are
 * read from the messages the app sends the game and the requests the mock server records.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdPlayActivity;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Ad guards (back key on ad pages, ad-click return reminder) and the reward ticket check. */
public class AdGuardTest extends AppTestSupport {

    static final String TICKET = "/home/Game/rewardTicket";

    @Test
    public void backOnAnAdPageKeepsTheAdWhileBackOnTheHomeScreenClosesTheAds() {
        // Back on the ad page must leave it open and send no result, even after 5 s. Back on the
        // main screen then sends exactly one banner-close message.
        MainActivity main = launch().get();
        Activity ad = startRewardAd("激励").get();
        back(ad);
        advance(5000);
        assertFalse(ad.isFinishing());
        assertTrue(game("激励").isEmpty());

        back(main);
        assertEquals(1, game("关闭banner").size());
    }

    @Test
    public void anAdClickThatTakesThePersonAwayLeadsToAReturnNotificationThatComingBackRemoves() {
        ActivityController<MainActivity> c = launch();
        // The main page pauses before the ad page starts and stops after it, the order Android
        // uses, so only the ad page counts as in front.
        c.pause();
        ActivityController<AdPlayActivity> ad = startRewardAd("激励");
        c.stop();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Still on the ad page when it falls due, or back on it before: no reminder.
        tap(ad.get(), "广告");
        // Staying on the ad page keeps the app in front, so the reminder that falls due is
        // dropped.
        advance(3000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        tap(ad.get(), "广告");
        ad.pause().stop();
        advance(1000);
        // Resuming within the 3 s cancels the waiting reminder, so nothing shows after the delay
        // would have passed.
        ad.restart().resume();
        advance(3000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Taken away from the app: the reminder after 3 s, whose tap brings the page back.
        tap(ad.get(), "广告");
        ad.pause().stop();
        // 2900 ms and then 100 more checks that the reminder appears exactly at the 3000 ms delay
        // and not before.
        advance(2900);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        advance(100);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The reminder's tap is expected to reopen MainActivity, not the ad page.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        ad.restart().resume();
        // Resuming also removes a reminder that is already shown.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aSkippedAdAsksTheServerForATicketAtItsCheckTimes() throws Exception {
        ErrorReport.setToken("tk");
        // Four queued answers are consumed in order: no ticket, two server errors, then a ticket
        // with its ecpm. Rounds r1, r2 and r3 use one, two and one of them.
        reply(TICKET, "{\"code\":200,\"data\":{\"has\":0}}");
        reply(TICKET, new MockResponse().setResponseCode(500));
        reply(TICKET, new MockResponse().setResponseCode(500));
        reply(TICKET, "{\"code\":200,\"data\":{\"has\":1,\"ecpm\":\"88.8\"}}");
        launch();

        JSONObject none = skippedRound("r1", 1);
        assertEquals("失败", none.getString("type"));
        assertEquals("未完整观看激励视频", none.getString("data"));
        assertEquals("tk", form(tickets().get(0)).get("token"));

        JSONObject err = skippedRound("r2", 2);
        assertEquals("失败", err.getString("type"));
        assertEquals(RewardAdManager.REASON_NO_TICKET, err.getString("data"));

        JSONObject has = skippedRound("r3", 1);
        assertEquals("成功", has.getString("type"));
        assertEquals("88.8", has.getString("data"));
    }

    /** One rewarded round skipped then closed; checks each ticket query falls due at 1.2 s / 3.6 s. */
    private JSONObject skippedRound(String msg, int queries) {
        Activity ad = startRewardAd(msg).get();
        tap(ad, "跳过");
        tap(ad, "关闭");
        advance(5000);
        int before = tickets().size();
        // Gaps before each query: 1200 ms, then 2400 more. Each step stops one millisecond short
        // to see no query yet, then steps the last millisecond and polls up to 400 times until the
        // request arrives.
        long[] wait = {1200, 2400};
        for (int q = 0; q < queries; q++) {
            advance(wait[q] - 1);
            settle();
            assertEquals(before + q, tickets().size());
            assertTrue(game(msg).isEmpty());
            advance(1);
            for (int i = 0; i < 400 && tickets().size() == before + q; i++) pause();
            settle();
        }
        JSONObject answer = awaitGame(msg);
        // No query beyond the expected count may have been sent.
        assertEquals(before + queries, tickets().size());
        return answer;
    }

    private ActivityController<AdPlayActivity> startRewardAd(String msg) {
        JSBridge.initGroMore();
        JSBridge.loadRewardAd(msg, "", "u1");
        idle();
        return startNext(AdPlayActivity.class);
    }

    private List<RecordedRequest> tickets() {
        List<RecordedRequest> out = new java.util.ArrayList<>();
        for (RecordedRequest r : requests) if (TICKET.equals(r.getPath())) out.add(r);
        return out;
    }

    /** Lets a query in flight answer and its result reach the main thread. */
    private static void settle() {
        for (int i = 0; i < 10; i++) pause();
    }

    /**
     * Both halves of the key press go through the decor view, which hands them to the window
     * callback, so the guard's proxy sees them.
     */
    private static void back(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Taps the ad page's view showing text (the 广告 placeholder or a button). */
    private static void tap(Activity ad, String text) {
        // Expects the content's first child to be a group whose direct children are all text
        // views.
        ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (text.contentEquals(((TextView) v).getText())) v.performClick();
        }
        idle();
    }
}
