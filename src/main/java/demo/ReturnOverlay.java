/*
 * Shows a reminder notification a fixed delay after an ad click if no page of the app is in the
 * foreground by then. schedule posts one delayed runnable on the main looper. It also registers
 * lifecycle callbacks, once per Application, that keep sAppInFront current. When the runnable
 * fires it checks that flag and either does nothing or posts the notification. cancel, which every
 * activity resume also calls, removes both the waiting runnable and any shown notification, so
 * returning to the app ends the round.
 */
package demo;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 点击广告后的回流提醒：用户被广告落地页带走一会儿后（到点时 App 没有页面在前台，广告 SDK 的页面也算 App 的），
 * 发一条通知提醒回巧能手领奖，点通知把发起的页面带回前台；回到 App 任一页面或本轮结束时取消（待发的与已发的都撤掉）。
 */
public final class ReturnOverlay {

    private static final String CHANNEL_ID = "ad_return";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a new reminder
     * replaces the old one instead of stacking.
     */
    private static final int NOTIFY_ID = 0x5210;
    /**
     * Counted from the last schedule call. A click at 0 with the person leaving at once notifies
     * at 3000 ms; a click at 0 and another at 2000 notifies at 5000 ms, because the second
     * schedule cancels the first.
     */
    private static final long DELAY_MS = 3000L;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * The one reminder waiting to fire, or null.
     */
    private static Runnable sPending;
    private static Application sTracked;  // 已登记页面回调的 Application
    private static boolean sAppInFront;   // App 是否有页面在前台

    private ReturnOverlay() {}

    public static void schedule(Activity activity) {
        // Cancelling first keeps at most one reminder pending and restarts the delay on repeated
        // clicks.
        cancel(activity);
        track(activity.getApplication());
        final Context app = activity.getApplicationContext();
        // Targets the class of the activity passed in. REORDER_TO_FRONT brings an existing
        // instance of it forward instead of starting a new one.
        final Intent back = new Intent(app, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sPending = new Runnable() {
            @Override public void run() {
                sPending = null;
                // The flag is kept by the callbacks registered in track; being in front at the due
                // time means no reminder this round.
                if (sAppInFront) return;
                NotificationManager nm =
                        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder b;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist from Android 8.0 on; calling this again with the same id does
                    // not add a second channel.
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "广告回流提醒",
                            NotificationManager.IMPORTANCE_HIGH));
                    b = new Notification.Builder(app, CHANNEL_ID);
                } else {
                    b = new Notification.Builder(app);
                }
                PendingIntent pi = PendingIntent.getActivity(app, NOTIFY_ID, back,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nm.notify(NOTIFY_ID, b.setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("回到巧能手领取奖励")
                        .setContentText("看完广告后返回巧能手，即可领取本次奖励")
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
            }
        };
        sHandler.postDelayed(sPending, DELAY_MS);
    }

    /** 点击发生在 App 的页面上，登记时 App 即在前台；此后随页面 resume/pause 更新，回到任一页面即撤销提醒。 */
    private static void track(Application app) {
        // Registering only once per Application keeps repeated schedule calls from adding more
        // callbacks.
        if (sTracked == app) return;
        sTracked = app;
        sAppInFront = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                sAppInFront = true;
                cancel(activity);
            }
            @Override public void onActivityPaused(Activity activity) { sAppInFront = false; }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static void cancel(Context context) {
        if (sPending != null) {
            sHandler.removeCallbacks(sPending);
            sPending = null;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFY_ID);
    }
}
