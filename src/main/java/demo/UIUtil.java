/*
 * Static helpers that detach a view from its parent and read screen size or convert dp to pixels
 * from the context's display metrics.
 */
package demo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 视图与尺寸工具。
 */
public final class UIUtil {

    private UIUtil() {}

    /** 从父容器解绑（无父容器时不做事），避免 "already has a parent"。 */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int getScreenWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
