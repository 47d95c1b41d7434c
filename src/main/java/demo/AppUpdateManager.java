/*
 * Downloads a new package through the system DownloadManager and hands it to the package
 * installer. startDownload checks its arguments and, on Android 8 and later, the
 * install-unknown-apps permission; beginDownload then enqueues the file and registers
 * UpdateReceiver on the application context. When the matching completion broadcast arrives, the
 * receiver reads the download's status, clears the busy flag and unregisters itself. On success,
 * installApk launches the installer only if the file's package name and signing certificates match
 * the running app. One process-wide instance holds the download id, target file and receiver
 * between these steps.
 */
package demo;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateManager {

    private static final String APK_NAME = "qiaonengshou_update.apk";

    /**
     * Volatile so the double-checked lock in get publishes a fully built instance to other
     * threads.
     */
    private static volatile AppUpdateManager sInstance;

    public static AppUpdateManager get() {
        if (sInstance == null) {
            synchronized (AppUpdateManager.class) {
                if (sInstance == null) sInstance = new AppUpdateManager();
            }
        }
        return sInstance;
    }

    private AppUpdateManager() {}

    private long mDownloadId = -1L;
    /**
     * True from enqueue until the completion broadcast, so a second startDownload only shows a
     * toast.
     */
    private boolean mDownloading = false;
    private File mTargetFile;
    private UpdateReceiver mReceiver;
    private Context mAppContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    
    public void startDownload(Activity activity, String dlUrl) {
        if (activity == null) return;
        if (mDownloading) {
            toast(activity, "正在下载，请在通知栏查看进度");
            return;
        }
        if (dlUrl == null || dlUrl.trim().isEmpty()) {
            toast(activity, "下载地址无效");
            return;
        }
        // Without the permission, the method opens the system setting for this package and
        // returns, and the user must tap update again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                toast(activity, "请先允许安装应用，再点「立即更新」");
            } catch (Throwable e) {
                toast(activity, "无法获取安装权限，请在系统设置中开启");
            }
            return;
        }
        // The application context is stored and used to register the receiver, so the registration
        // is not tied to the activity.
        beginDownload(activity.getApplicationContext(), dlUrl.trim());
    }

    private void beginDownload(Context ctx, String url) {
        mAppContext = ctx;
        try {
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = ctx.getFilesDir();
            if (!dir.exists()) dir.mkdirs();
            mTargetFile = new File(dir, APK_NAME);
            // Removes a file left by an earlier download before the new one is written under the
            // same name.
            if (mTargetFile.exists()) mTargetFile.delete();

            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("巧能手");
            req.setDescription("正在下载新版本…");
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            req.setAllowedOverRoaming(true);
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
            // The receiver compares each broadcast against this id and ignores completions of
            // other downloads.
            mDownloadId = dm.enqueue(req);
            mDownloading = true;

            mReceiver = new UpdateReceiver();
            ctx.registerReceiver(mReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            toast(ctx, "已开始后台下载，可在通知栏查看进度");
        } catch (Throwable e) {
            mDownloading = false;
            toast(ctx, "下载启动失败，请稍后重试");
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id != mDownloadId) return;
            boolean ok = false;
            try {
                DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query q = new DownloadManager.Query();
                Cursor c = dm.query(q.setFilterById(id));
                if (c != null) {
                    if (c.moveToFirst()) {
                        int col = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        // Only STATUS_SUCCESSFUL counts; a missing row, any other status or a
                        // query error leaves ok false.
                        ok = (c.getInt(col) == DownloadManager.STATUS_SUCCESSFUL);
                    }
                    c.close();
                }
            } catch (Throwable e) { ok = false; }
            // Reset and unregistered for both outcomes so that a new download can be started.
            mDownloading = false;
            unregisterReceiverSafe();
            if (ok) {
                installApk(ctx, mTargetFile);
            } else {
                toast(ctx, "下载失败，请检查网络后重试");
            }
        }
    }

    private void installApk(Context ctx, File f) {
        if (f == null || !f.exists()) {
            toast(ctx, "下载文件不存在，请重试");
            return;
        }
        // A file whose package name or signer set differs from the installed app is deleted
        // instead of installed.
        if (!matchesInstalledApp(ctx, f)) {
            f.delete();
            toast(ctx, "安装包校验失败，请重试");
            return;
        }
        try {
            // The installer gets a content URI from the FileProvider whose authority is the
            // package name plus .fileprovider, together with a read grant on it.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            Intent ins = new Intent(Intent.ACTION_VIEW);
            ins.setDataAndType(uri, "application/vnd.android.package-archive");
            ins.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(ins);
        } catch (Throwable e) {
            toast(ctx, "无法拉起安装器，请在通知栏点击重试");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean matchesInstalledApp(Context ctx, File f) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = self.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Compared as sets, so certificate order does not matter but both sides need the same
            // members.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Throwable e) {
            return false;
        }
    }

    private void unregisterReceiverSafe() {
        try {
            if (mReceiver != null && mAppContext != null) {
                mAppContext.unregisterReceiver(mReceiver);
            }
        } catch (Throwable ignore) {}
        // Cleared even if unregistering threw, so a later download registers a fresh receiver.
        mReceiver = null;
    }

    /**
     * Posts to the main looper so callers on any thread can show a toast; a null context is
     * ignored.
     */
    private void toast(final Context ctx, final String msg) {
        if (ctx == null) return;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(ctx, msg);
            }
        });
    }

    private static class ToastUtil {
        static void show(Context c, String m) {
            Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
        }
    }
}
