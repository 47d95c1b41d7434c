/*
 * Plays a short coin sound through a lazily built, shared SoundPool. preload creates the pool and
 * starts loading the clip only on its first call, and play calls preload itself, so callers need
 * not preload first. play is throttled to one sound per 800 ms, and every error is swallowed.
 */
package demo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.valdedex.qqxns.cn.R;

/**
 * 客户端金币掉落音效（SoundPool 低延迟）。
 * - 仅加载一次 res/raw/coin
 * - play 节流：800ms 内不重复触发
 * - 失败静默（不能反过来炸）
 */
public final class CoinSound {

    private static SoundPool sp;
    private static int sid = 0;
    private static long last = 0;
    private static boolean inited = false;

    private CoinSound() {}

    public static synchronized void preload(Context ctx) {
        try {
            // inited is set before the pool is built, so a failed build is never retried and later
            // calls find sp null.
            if (inited) return;
            inited = true;
            SoundPool.Builder b = new SoundPool.Builder();
            b.setMaxStreams(2);
            b.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            sp = b.build();
            sid = sp.load(ctx.getApplicationContext(), R.raw.coin, 1);
        } catch (Throwable ignore) {}
    }

    public static void play(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            // Example: calls at t=0 and t=500 ms play once, because the rejected call returns
            // before touching last; a call at t=900 plays again.
            if (now - last < 800) return;
            last = now;
            preload(ctx);
            // sid stays 0 and sp may be null if preload failed, in which case nothing is played.
            if (sp != null && sid != 0) {
                sp.play(sid, 1f, 1f, 1, 0, 1f);
            }
        } catch (Throwable ignore) {}
    }
}
