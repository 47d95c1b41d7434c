// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Play page of a rewarded or interstitial ad: shows at once, plays for 5 s, 跳过 skips, 关闭 or
 * back closes. The ad comes from a static registry keyed by the int extra {@link #EXTRA_KEY}.
 */
public class AdPlayActivity extends Activity {
    private static final String EXTRA_KEY = "ad_key";
    private static final SparseArray<StubAd> ADS = new SparseArray<>();
    private static int lastKey;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StubAd ad;
    private int key;
    private boolean playing = true;
    private boolean closed;
    private final Runnable end = () -> {
        playing = false;
        ad.play(StubAd.COMPLETE);
    };

    static void open(Activity from, StubAd ad) {
        ADS.put(++lastKey, ad);
        from.startActivity(new Intent(from, AdPlayActivity.class).putExtra(EXTRA_KEY, lastKey));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getIntent().getIntExtra(EXTRA_KEY, 0);
        ad = ADS.get(key);
        if (ad == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        // A coloured text block stands in for the ad's video, and a tap anywhere on it is reported
        // as a click.
        View body = StubAd.placeholder(this, 0xFF3949AB, "广告");
        body.setOnClickListener(v -> ad.play(StubAd.CLICK));
        ad.view = body;
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        root.addView(button("跳过", 0xFF616161, v -> skip()), corner(Gravity.TOP | Gravity.END));
        root.addView(button("关闭", 0xFFC62828, v -> close()), corner(Gravity.TOP | Gravity.START));
        setContentView(root);
        ad.play(StubAd.SHOW);
        // Play ends on a fixed 5000 ms timer here, not at the end of a real video as in the SDK.
        // COMPLETE is reported only if neither 跳过 nor 关闭 came first.
        handler.postDelayed(end, 5000);
    }

    private void skip() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(end);
        ad.play(StubAd.SKIP);
    }

    private void close() {
        if (closed || ad == null) return;
        closed = true;
        playing = false;
        handler.removeCallbacks(end);
        ad.play(StubAd.CLOSE);
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(end);
        ADS.remove(key);
        super.onDestroy();
    }

    private Button button(String text, int colour, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(colour);
        b.setOnClickListener(onClick);
        return b;
    }

    private static FrameLayout.LayoutParams corner(int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, gravity);
        lp.setMargins(24, 24, 24, 24);
        return lp;
    }
}
