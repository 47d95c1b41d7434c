/*
 * Launches MainActivity through its gates: the permission request, the VPN risk check and a crash
 * record from the last run each keep the game from starting. Otherwise the game container appears
 * and the server version is requested. The crash handler saves the trace to a file and posts a
 * report signed with HMAC-SHA256 over the token. A return to the foreground after two seconds or
 * more is reported to the game only on a validated network. restartApp starts the launch intent
 * with a cleared task and exits with status 0.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdedex.qqxns.cn.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Launch, its permission and risk gates, crash capture, back-to-foreground and restart. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void launchShowsTheGameAndAsksTheServerForTheVersion() {
        assertTrue(app instanceof BaseApplication);
        MainActivity a = launch().get();
        FrameLayout game = a.findViewById(R.id.game_container);
        assertEquals(1, game.getChildCount());
        // The container's only child is a TextView whose text names index.js.
        assertTrue(((TextView) game.getChildAt(0)).getText().toString().contains("index.js"));
        assertEquals("GET", awaitRequest("/home/index/version").getMethod());
    }

    @Test
    public void deniedPermissionsEndTheAppOrLeadToItsSettingsAndGrantedOnesStartIt() {
        PackageManager pm = app.getPackageManager();
        // Denied while the system may still ask: the app closes.
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMS[0], true);
        ActivityController<MainActivity> first = launchAsked();
        deny(first);
        assertTrue(first.get().isFinishing());

        // Denied for good: the app's settings screen opens and the app stays.
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMS[0], false);
        ActivityController<MainActivity> c = launchAsked();
        deny(c);
        assertFalse(c.get().isFinishing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Back from it with all granted: the game starts.
        c.stop();
        assertNull(c.get().findViewById(R.id.game_container));
        shadowOf(app).grantPermissions(PERMS);
        c.restart().resume();
        assertTrue(c.get().findViewById(R.id.game_container) != null);
        awaitRequest("/home/index/version");

        // Back from it with permissions still missing: the app closes.
        shadowOf(app).denyPermissions(PERMS);
        ActivityController<MainActivity> last = launchAsked();
        deny(last);
        assertFalse(last.get().isFinishing());
        last.stop().restart().resume();
        assertTrue(last.get().isFinishing());
    }

    /** The system's permission dialog over the page: it pauses it, answers "deny", and leaves. */
    private static void deny(ActivityController<MainActivity> c) {
        MainActivity a = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The request must list exactly PERMS, in the same order.
        assertEquals(Arrays.asList(PERMS), Arrays.asList(req.requestedPermissions));
        int[] denied = new int[req.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result is delivered while the activity is paused, as under a real dialog, and
        // resume() runs only after it.
        c.pause();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        c.resume();
    }

    @Test
    public void aVpnStopsTheLaunchAtTheRiskDialog() {
        // A validated network that also has VPN transport.
        setValidatedNetwork(true);
        MainActivity a = launch().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安全检测未通过", shadowOf(d).getTitle().toString());
        assertEquals("退出", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(a.findViewById(R.id.game_container));
        // No HTTP request at all, so the version check never runs while the risk dialog is shown.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aCrashIsSavedAndReportedSignedAndShownAtTheNextLaunch() throws Exception {
        // The token is both a form field and the HMAC key below.
        ErrorReport.setToken("tk-crash");
        // Calls the installed default handler directly instead of throwing, so the test thread
        // survives.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        File saved = new File(app.getFilesDir(), "crash_last.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("boom"));
        RecordedRequest r = awaitRequest("/home/Error/report");
        Map<String, String> f = form(r);
        assertEquals("APP_CRASH", f.get("err_code"));
        assertTrue(f.get("err_msg").contains("IllegalStateException: boom"));
        assertEquals("tk-crash", f.get("token"));
        // sign is the lowercase hex HMAC-SHA256 of "timestamp:nonce:POST:/home/Error/report",
        // keyed by the token. For timestamp 100 and nonce n1 the message is
        // "100:n1:POST:/home/Error/report". %02x gives 2 digits per byte, 64 in all.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("tk-crash".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sign = new StringBuilder();
        for (byte b : mac.doFinal((f.get("timestamp") + ":" + f.get("nonce") + ":POST:/home/Error/report")
                .getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02x", b));
        assertEquals(sign.toString(), f.get("sign"));

        // The next launch shows the saved record, deletes the file and keeps the game closed. Even
        // after a pause no request is added: no second report and no version check.
        int before = requests.size();
        MainActivity next = launch().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上次启动崩溃记录（请截图）", shadowOf(d).getTitle().toString());
        assertNull(next.findViewById(R.id.game_container));
        assertFalse(saved.exists());
        pause();
        assertEquals(before, requests.size());
    }

    @Test
    public void comingBackAfterTwoSecondsTellsTheGameOnceTheNetworkIsValidated() throws Exception {
        setValidatedNetwork(false);
        ActivityController<MainActivity> c = launch();
        c.pause();
        // 1000 ms away is under the threshold, so nothing reaches the game.
        advance(1000);
        c.resume();
        advance(1000);
        assertTrue(game("回到前台").isEmpty());

        c.pause();
        // 3000 ms away, then 600 ms after resume to let the check run. The data is the time spent
        // away in ms, at least 3000.
        advance(3000);
        c.resume();
        advance(600);
        JSONObject back = awaitGame("回到前台");
        assertTrue(Long.parseLong(back.getString("data")) >= 3000);
    }

    @Test
    public void restartStartsTheLaunchIntentAndEndsTheProcess() {
        launch();
        final List<Integer> exits = new ArrayList<>();
        // Catches System.exit: checkPermission allows everything else, and checkExit records the
        // status and throws so the JVM keeps running. The finally block removes it again.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            JSBridge.restartApp();
            idle();
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit, with status 0.
        assertEquals(Arrays.asList(0), exits);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Makes the default network a validated internet one, over a VPN or not. */
    void setValidatedNetwork(boolean vpn) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (vpn) shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The capabilities are attached to the current active network, which is what the app
        // queries.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }
}
