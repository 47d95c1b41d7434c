/*
 * Runs the app once the way a launcher would and prints what appears. It starts the game server as
 * a child Java process, reads its address from the first output line and points Constants at it.
 * It then resolves and starts the launcher activity, grants any permission the activity asks for
 * and lets the main looper run for about four seconds. It prints the main screen's view tree and
 * any showing dialog, then opens the About page through the bridge and prints that too. The server
 * process is destroyed at the end even if a step fails.
 */
package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the app in Robolectric as Android does from the home screen,
 * with the game server stand-in (stubs/server) on 127.0.0.1. Not part of the test run.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; its first output line is expected to end with
        // the host and port after the last space.
        Process server = new ProcessBuilder("java", "stubs/server/GameServer.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        System.out.println("[server] " + first);
        String base = "http://" + first.substring(first.lastIndexOf(' ') + 1) + "/";
        // Forwards the rest of the server's output. As a daemon thread it does not keep the JVM
        // alive after the test ends.
        Thread log = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) System.out.println("[server] " + line);
            } catch (Exception ignored) { }
        });
        log.setDaemon(true);
        log.start();
        try {
            // Set before the activity is built, so every request the app makes goes to this
            // server.
            Constants.SERVER_BASE_URL = base;
            Constants.ERROR_REPORT_URL = base + "home/Error/report";

            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            // Resolving the MAIN/LAUNCHER intent of the app's package picks the same activity a
            // home screen would start.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(app, ri.activityInfo.name);
            System.out.println("Launcher activity: " + ri.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
            // setup drives the activity through create, start and resume until it is visible.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup();
            Activity a = c.get();

            // The person taps "Allow" on the system's permission dialog.
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            if (req != null) {
                System.out.println("Permissions requested: " + String.join(", ", req.requestedPermissions));
                shadowOf(app).grantPermissions(req.requestedPermissions);
                // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED
                // for every permission.
                int[] granted = new int[req.requestedPermissions.length];
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }
            // 40 rounds of idle plus a 100 ms sleep give background threads about four seconds to
            // answer, and their results time to reach the main thread.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("\n== main screen ==");
            print(a.getWindow().getDecorView(), "");
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("\n== dialog ==");
                print(d.getWindow().getDecorView(), "");
            }

            // The game's About button: the bridge call openAbout, then Android starts the page.
            JSBridge.openAbout();
            shadowOf(Looper.getMainLooper()).idle();
            Intent about = shadowOf(app).getNextStartedActivity();
            // Null when the bridge call started no activity, in which case nothing is printed.
            if (about != null) {
                Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
                for (int i = 0; i < 20; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                System.out.println("\n== About page ==");
                print(page.getWindow().getDecorView(), "");
            }
        } finally {
            server.destroy();
        }
    }

    /**
     * Prints one line per view, depth-first, indenting two more spaces per level. Each line gives
     * the simple class name, the resource entry name when the id resolves, the gone or invisible
     * state and any non-empty text.
     */
    private static void print(View v, String indent) {
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry, such as generated ones, throw here and are left
                // without a name.
                s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) { }
        }
        if (v.getVisibility() != View.VISIBLE) s.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
