package demo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 点击广告后的回流提醒：用户被广告落地页带走一会儿后，发一条通知提醒回巧能手领奖，
 * 点通知把发起的页面带回前台；回到 App 或本轮结束时取消（待发的与已发的都撤掉）。
 */
public final class ReturnOverlay {

    private static final String CHANNEL_ID = "ad_return";
    private static final int NOTIFY_ID = 0x5210;
    private static final long DELAY_MS = 3000L;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable sPending;

    private ReturnOverlay() {}

    public static void schedule(Activity activity) {
        cancel(activity);
        final Context app = activity.getApplicationContext();
        final Intent back = new Intent(app, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sPending = new Runnable() {
            @Override public void run() {
                sPending = null;
                NotificationManager nm =
                        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder b;
                if (Build.VERSION.SDK_INT >= 26) {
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
