/*
 * Drives the game-facing bridge calls from a background thread, the way the engine does, and
 * checks what the game or WeChat receives. Risk info reaches the game only after the main looper
 * runs. It carries the device id, brand, WeChat presence and last location, and it stops arriving
 * once the home activity is destroyed. WeChat login is checked both without WeChat and with
 * replies delivered into WXEntryActivity through the extras the SDK reads. WeChat share is
 * followed from the thumbnail fetch, with its Referer header, to the SendMessageToWX request
 * started in the WeChat package.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.valdedex.qqxns.cn.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The game's bridge: risk info, WeChat login and WeChat share. */
public class BridgeTest extends AppTestSupport {

    @Test
    public void riskInfoRunsOnTheMainThreadAndIsDroppedWithoutAHomeScreen() throws Exception {
        // A known secure Android id, so the deviceId field of the answer can be compared with a
        // fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid42");
        ActivityController<MainActivity> c = launch();
        // The call returns on its own thread before anything reaches the game, so the answer is
        // posted to the main thread and only appears once idle() runs the looper.
        fromEngine(() -> JSBridge.getRiskInfo("风控", "e", "u9"));
        assertTrue(game("风控").isEmpty());
        idle();
        JSONObject msg = game("风控").get(0);
        assertEquals("成功", msg.getString("type"));
        JSONObject d = new JSONObject(msg.getString("data"));
        assertEquals("u9", d.getString("userId"));
        assertEquals(Build.BRAND, d.getString("brand"));
        assertEquals("aid42", d.getString("deviceId"));
        // First pass with no VPN, no WeChat package and no location: both flags are 0 and latitude
        // is an empty string, not a number.
        assertEquals(0, d.getInt("isVPN"));
        assertEquals(0, d.getInt("isInstallWX"));
        assertEquals("", d.getString("latitude"));

        // A package with no signatures is enough to turn isInstallWX from 0 to 1.
        installWeChat(null);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(31.25);
        l.setLongitude(121.5);
        // The simulated network fix of 31.25, 121.5 must come back exactly, within 1e-9.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        fromEngine(() -> JSBridge.getRiskInfo("风控", "e", "u9"));
        idle();
        d = new JSONObject(game("风控").get(1).getString("data"));
        assertEquals(1, d.getInt("isInstallWX"));
        assertEquals(31.25, d.getDouble("latitude"), 1e-9);
        assertEquals(121.5, d.getDouble("longitude"), 1e-9);

        // With the only activity destroyed, the third call adds nothing, so the count stays at the
        // two earlier answers.
        c.pause().stop().destroy();
        fromEngine(() -> JSBridge.getRiskInfo("风控", "e", "u9"));
        idle();
        assertEquals(2, game("风控").size());
    }

    @Test
    public void wxLoginFailsWithoutWeChatAndReportsWeChatsAnswer() throws Exception {
        launch();
        // Without WeChat the login answers 失败 with errCode -1, yet the app id is still kept in
        // sWxAppId.
        fromEngine(() -> JSBridge.wxAuth("wxapp1"));
        idle();
        JSONObject d = wxAuthAnswer("失败");
        assertEquals(-1, d.getInt("errCode"));
        assertEquals("wxapp1", JSBridge.sWxAppId);

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "C0DE";
        // An ERR_OK reply makes the entry activity finish itself and gives the game 成功 with the
        // code and errCode 0.
        assertTrue(fromWeChat(ok).isFinishing());
        d = wxAuthAnswer("成功");
        assertEquals("C0DE", d.getString("code"));
        assertEquals(0, d.getInt("errCode"));

        // The same response object still holds code "C0DE", but with ERR_AUTH_DENIED the game is
        // expected to get errCode -4 and an empty code.
        ok.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        fromWeChat(ok);
        d = wxAuthAnswer("失败");
        assertEquals(-4, d.getInt("errCode"));
        assertEquals("", d.getString("code"));
    }

    @Test
    public void wxShareFetchesTheThumbnailAndSharesTheDownloadPage() throws Exception {
        launch();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 PNG, which the share later shrinks to a 128-pixel-wide thumbnail.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpUrl img = server.url("/thumb.png");
        String json = "{\"user_id\":\"77\",\"imgUrl\":\"" + img + "\"}";
        Buffer body = new Buffer().write(png.toByteArray());
        // One reply per share that fetches the image: the first without WeChat, the second with
        // it. Each reply gets a clone because reading an Okio Buffer consumes it.
        for (int i = 0; i < 2; i++) reply("/thumb.png", new MockResponse().setBody(body.clone()));

        fromEngine(() -> JSBridge.wxShare(json));
        RecordedRequest r = awaitRequest("/thumb.png");
        // The Referer is only the image's scheme and host, with no port and no path.
        assertEquals(img.scheme() + "://" + img.host(), r.getHeader("Referer"));
        // The fetch runs off the main thread, so this polls up to 400 pauses for the toast.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == 0; i++) pause();
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // WeChat installed with the certificate the SDK checks: the request goes to WeChat,
        // with the default title and description where the game gives empty ones.
        installWeChat(weChatSignature());
        // The closing brace is replaced, so the same JSON gains empty shareTitle and shareContent
        // while keeping imgUrl for the second queued reply.
        SendMessageToWX.Req req = sharedToWeChat(json.replace("}", ",\"shareTitle\":\"\",\"shareContent\":\"\"}"));
        // The page URL is the image's scheme and host plus /download/index.html?id= and user_id:
        // user 77 gives …/download/index.html?id=77.
        assertEquals(img.scheme() + "://" + img.host() + "/download/index.html?id=77",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("巧能手", req.message.title);
        assertEquals("巧能手，欢乐游戏", req.message.description);
        byte[] t = req.message.thumbData;
        assertEquals(128, BitmapFactory.decodeByteArray(t, 0, t.length).getWidth());

        // Non-empty title and content from the game replace the defaults.
        req = sharedToWeChat("{\"user_id\":\"77\",\"shareTitle\":\"来玩\",\"shareContent\":\"一起赚\"}");
        assertEquals("来玩", req.message.title);
        assertEquals("一起赚", req.message.description);
    }

    /** Shares through the bridge and reads the request that reaches WeChat. */
    private SendMessageToWX.Req sharedToWeChat(String json) throws InterruptedException {
        fromEngine(() -> JSBridge.wxShare(json));
        Intent toWx = null;
        // The share finishes asynchronously, so this polls up to 400 pauses. If nothing is
        // started, toWx stays null and the next line throws.
        for (int i = 0; i < 400 && toWx == null; i++) {
            pause();
            toWx = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.tencent.mm", toWx.getComponent().getPackageName());
        // Rebuilds the request from the extras the SDK put into the intent to WeChat.
        return new SendMessageToWX.Req(toWx.getExtras());
    }

    /** Runs a bridge call on another thread, as the engine does. */
    private static void fromEngine(Runnable call) throws InterruptedException {
        // join() only waits for the call itself; work it posts to the main looper still needs
        // idle().
        Thread t = new Thread(call);
        t.start();
        t.join();
    }

    private void installWeChat(Signature sig) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        // Signatures are only set when one is given. Null means WeChat is installed without a
        // certificate.
        if (sig != null) p.signatures = new Signature[] {sig};
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** WeChat's certificate, as the SDK itself holds it. */
    private static Signature weChatSignature() throws Exception {
        // The class file is read as ISO-8859-1, which maps each byte to one character, so the
        // regex sees the bytes one for one and can find the hex text with that prefix. The assert
        // fails clearly if no such text is found.
        byte[] cls = BaseResp.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes();
        Matcher m = Pattern.compile("308202eb[0-9a-f]+")
                .matcher(new String(cls, StandardCharsets.ISO_8859_1));
        assertTrue(m.find());
        return new Signature(m.group());
    }

    /** WeChat answering into the app's WXEntryActivity, with the extras the SDK checks. */
    private WXEntryActivity fromWeChat(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=wxapp1";
        // This is the SDK's own version constant, not android.os.Build.
        int ver = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        // The appid in content matches the one passed to wxAuth. The content, version and package
        // passed to the checksum call are the same values put in the other extras, so they have to
        // change together.
        Intent it = new Intent(app, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", ver)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.b.a(content, ver, "com.tencent.mm"));
        // setup() runs the full lifecycle, so the activity handles the reply intent before it is
        // returned.
        return Robolectric.buildActivity(WXEntryActivity.class, it).setup().get();
    }

    private JSONObject wxAuthAnswer(String type) throws Exception {
        // Waits for a 微信授权 message, checks its type and parses its data string as JSON.
        JSONObject m = awaitGame("微信授权");
        assertEquals(type, m.getString("type"));
        return new JSONObject(m.getString("data"));
    }
}
