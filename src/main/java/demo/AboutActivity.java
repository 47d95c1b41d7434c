/*
 * Shows the installed version name and, through a background HTTP GET whose JSON reply fills
 * mNewver, mDlUrl and mKefu, the newest version on the server. onCreate wires the buttons and
 * starts a silent check, and the check button repeats it with status text and toasts. The update
 * button passes mDlUrl to AppUpdateManager once a check has filled it. Another button copies mKefu
 * to the clipboard, and one more opens WebViewActivity on the server's agent page with the stored
 * token.
 */
package demo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valdedex.qqxns.cn.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {

    private TextView txtCurver;
    private TextView txtNewver;
    private TextView txtKefu;
    private TextView btnUpdate;
    private TextView btnCheck;
    private TextView txtCopyright;

    /**
     * Written on the worker thread after a successful parse and read on the UI thread. They stay
     * empty until a check succeeds, and a failed check keeps the previous values.
     */
    private String mNewver = "";
    private String mDlUrl = "";
    private String mKefu = "";
    /**
     * Set while a check is in flight so repeated taps do not start overlapping requests; the
     * worker's finally block clears it.
     */
    private boolean mChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        txtCurver = findViewById(R.id.txt_curver);
        txtNewver = findViewById(R.id.txt_newver);
        txtKefu = findViewById(R.id.txt_kefu);
        btnUpdate = findViewById(R.id.btn_update);
        btnCheck = findViewById(R.id.btn_check);
        txtCopyright = findViewById(R.id.txt_copyright);

        // Empty if the package info cannot be read, in which case the label shows only the prefix.
        String curver = getLocalVersion();
        txtCurver.setText("v" + curver);
        txtCopyright.setText("巧能手 v" + curver + "\nCopyright © 2026 保留所有权利");

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnCheck.setOnClickListener(v -> checkVersion(true));
        // Does nothing until a check has returned a non-empty url field.
        btnUpdate.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mDlUrl)) {
                AppUpdateManager.get().startDownload(this, mDlUrl);
            }
        });
        findViewById(R.id.btn_kefu).setOnClickListener(v -> copyKefu());
        findViewById(R.id.btn_agent).setOnClickListener(v -> openAgent());

        // Silent check on open: it updates the labels and the button but shows no toast.
        checkVersion(false);
    }

    
    /**
     * The token is added both as a URL-encoded query parameter and as an extra. With no stored
     * token the URL has no query and the extra is an empty string.
     */
    private void openAgent() {
        try {
            String tk = ErrorReport.getStoredToken();
            String url = Constants.SERVER_BASE_URL + "agent.html";
            if (tk != null && !tk.isEmpty()) {
                url = url + "?token=" + Uri.encode(tk);
            }
            Intent it = new Intent(AboutActivity.this, WebViewActivity.class);
            it.putExtra("url", url);
            it.putExtra("token", tk == null ? "" : tk);
            startActivity(it);
        } catch (Throwable ignore) {
            Toast.makeText(AboutActivity.this, "打开失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * manual is true only from the check button; it resets the label, hides the update button and
     * adds a result toast. The request and parse run on a new thread, and every view change is
     * posted back with runOnUiThread.
     */
    private void checkVersion(final boolean manual) {
        if (mChecking) return;
        mChecking = true;
        if (manual) {
            txtNewver.setText("检测中…");
            btnUpdate.setVisibility(View.GONE);
        }
        final String curver = getLocalVersion();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(Constants.SERVER_BASE_URL + "home/index/version");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
                    JSONObject obj = new JSONObject(bos.toString("UTF-8"));
                    mNewver = obj.optString("newver", "");
                    mDlUrl = obj.optString("url", "");
                    mKefu = obj.optString("kfweixin", "");
                    // An update counts only when the server version is non-empty and strictly
                    // greater than the installed one, so equal versions hide the button.
                    boolean hasNew = !TextUtils.isEmpty(mNewver)
                            && compareVersions(mNewver, curver) > 0;
                    runOnUiThread(() -> {
                        txtNewver.setText(TextUtils.isEmpty(mNewver) ? "未知" : "v" + mNewver);
                        txtKefu.setText(TextUtils.isEmpty(mKefu) ? "暂无" : mKefu);
                        btnUpdate.setVisibility(hasNew ? View.VISIBLE : View.GONE);
                        if (manual) {
                            Toast.makeText(AboutActivity.this,
                                    hasNew ? "发现新版本 v" + mNewver : "当前已是最新版本",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Throwable e) {
                    runOnUiThread(() -> {
                        txtNewver.setText("检测失败");
                        if (manual) Toast.makeText(AboutActivity.this, "检测失败，请检查网络", Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    mChecking = false;
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Relies on mKefu from the last successful check; before one, it only shows a toast.
     */
    private void copyKefu() {
        try {
            if (TextUtils.isEmpty(mKefu)) {
                Toast.makeText(this, "客服信息暂不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("kefu", mKefu));
            Toast.makeText(this, "客服微信已复制：" + mKefu, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    private String getLocalVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Compares the dot-separated parts as numbers after stripping non-digits, padding the shorter
     * version with zeros. For example, 1.10 against 1.9 gives 1 at the second part, and 2.0.1
     * against 2.0 gives 1 because 1 > 0. A part with no digits, such as an empty local version,
     * makes parseInt throw, so the method returns 0 and no update is offered.
     */
    private int compareVersions(String a, String b) {
        try {
            String[] pa = a.split("\\.");
            String[] pb = b.split("\\.");
            int n = Math.max(pa.length, pb.length);
            for (int i = 0; i < n; i++) {
                int va = i < pa.length ? Integer.parseInt(pa[i].replaceAll("[^0-9]", "")) : 0;
                int vb = i < pb.length ? Integer.parseInt(pb[i].replaceAll("[^0-9]", "")) : 0;
                if (va != vb) return va > vb ? 1 : -1;
            }
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }
}
