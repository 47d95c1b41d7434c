/*
 * A server version answer drives online updates. A newer version sets the ad id from jili_id,
 * shows an update dialog and downloads through DownloadManager. The apk is installed only if its
 * signature matches the app's; otherwise it is deleted. An older version sets the ad id but offers
 * nothing. The About page shows the server version, copies kefu to the clipboard only after the
 * check, asks for install permission and opens the agent page. Each test puts back the ad id, the
 * update singleton and the error token.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valdedex.qqxns.cn.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Online update (job 5) from the launch's version check, and the About page (job 18). */
public class UpdateTest extends AppTestSupport {

    /**
     * Taken before any test runs, so the ad id that version answers overwrite can be put back.
     */
    private final String adId = Constants.GROMORE_AD_ID;

    @After
    public void freshStatics() throws Exception {
        Constants.GROMORE_AD_ID = adId;
        // Cleared through reflection, so the next test gets a new update manager and an empty
        // token.
        setStatic(AppUpdateManager.class, "sInstance", null);
        setStatic(ErrorReport.class, "sToken", "");
    }

    private String version(String v) {
        // jili_id is "J" plus the version, so GROMORE_AD_ID shows when an answer has been applied:
        // version("5.20") gives "J5.20".
        return "{\"newver\":\"" + v + "\",\"url\":\"" + server.url("/app.apk") + "\",\"jili_id\":\"J" + v
                + "\",\"kfweixin\":\"kf01\"}";
    }

    @Test
    public void newerVersionIsDownloadedAndOnlyAnApkSignedLikeTheAppIsInstalled() throws Exception {
        reply("/home/index/version", version("5.20"));
        launch();
        AlertDialog d = null;
        // pause() sits in the loop's update part, so the first check runs before any pause.
        for (int i = 0; i < 400 && d == null; i++, pause()) d = ShadowAlertDialog.getLatestAlertDialog();
        // 5.20 counts as newer here and 5.9 as older below. Compared as plain text, "5.20" sorts
        // before "5.9", so versions are compared part by part as numbers.
        assertEquals("J5.20", Constants.GROMORE_AD_ID);
        assertEquals("发现新版本 v5.20", shadowOf(d).getTitle().toString());
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The installed app now carries signature 0a0b, which a download has to match.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};

        // An apk signed 0c0d is deleted and no installer starts.
        File apk = download(d, "0c0d");
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        apk = download(d, "0a0b");
        assertTrue(apk.exists());
        Intent ins = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ins.getAction());
        assertEquals("application/vnd.android.package-archive", ins.getType());
        assertEquals("content", ins.getData().getScheme());
        // The installer gets a content URI from the app's FileProvider, with read access granted.
        assertEquals("com.valdedex.qqxns.cn.fileprovider", ins.getData().getAuthority());
        assertTrue(ins.getData().getPath().endsWith("/" + apk.getName()));
        assertTrue((ins.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** 立即更新, the system downloading an apk signed with sig, then its completion broadcast. */
    private File download(AlertDialog d, String sig) throws Exception {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        long id = shadowOf(dm).getRequestCount() - 1; // the shadow numbers downloads from 0
        // For the second download the count is 2, so this reads request 1.
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        assertEquals(server.url("/app.apk").toString(), shadowOf(req).getUri().toString());
        // An empty file at the request's destination, with archive info set in the shadow package
        // manager so the signature check has something to read.
        File apk = new File(shadowOf(req).getDestination().getPath());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[] {new Signature(sig)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        for (long done : new long[] {id + 7, id}) { // another app's download first: not ours
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
            idle();
        }
        return apk;
    }

    @Test
    public void olderServerVersionOffersNoUpdate() {
        reply("/home/index/version", version("5.9"));
        launch();
        // Waits until the ad id shows the answer was applied, then 5 more pauses give any dialog
        // time to appear.
        for (int i = 0; i < 400 && !"J5.9".equals(Constants.GROMORE_AD_ID); i++) pause();
        for (int i = 0; i < 5; i++) pause();
        assertEquals("J5.9", Constants.GROMORE_AD_ID);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutShowsTheServerVersionCopiesKefuAfterTheCheckAndOpensTheAgentPage() {
        reply("/home/index/version", version("5.20"));
        // The server holds its answer until the first tap.
        CountDownLatch hold = new CountDownLatch(1);
        Dispatcher served = server.getDispatcher();
        // Wraps the usual dispatcher so every answer waits for the latch, at most 10 seconds, and
        // the test cannot hang.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                hold.await(10, TimeUnit.SECONDS);
                return served.dispatch(r);
            }
        });
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        a.findViewById(R.id.btn_kefu).performClick();
        // Before the version answer there is no kefu value, only this toast.
        assertEquals("客服信息暂不可用", ShadowToast.getTextOfLatestToast());
        hold.countDown();

        TextView newver = a.findViewById(R.id.txt_newver);
        for (int i = 0; i < 400 && !"v5.20".equals(newver.getText().toString()); i++) pause();
        assertEquals("v5.20", newver.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_update).getVisibility());
        a.findViewById(R.id.btn_kefu).performClick();
        // Once the check has answered, the same button copies kf01.
        assertEquals("kf01", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // No install permission yet: the system screen that grants it.
        a.findViewById(R.id.btn_update).performClick();
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals("package:" + app.getPackageName(), perm.getDataString());

        ErrorReport.setToken("t k");
        a.findViewById(R.id.btn_agent).performClick();
        Intent agent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agent.getComponent().getClassName());
        // The token is URL-encoded in the agent URL, where the space becomes %20, but passed raw
        // in the token extra.
        assertEquals(Constants.SERVER_BASE_URL + "agent.html?token=t%20k", agent.getStringExtra("url"));
        assertEquals("t k", agent.getStringExtra("token"));
    }
}
