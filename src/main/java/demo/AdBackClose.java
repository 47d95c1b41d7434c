/*
 * Keeps the back key from closing ad pages. install registers a lifecycle hook, and for each
 * activity created afterwards whose class lies in the ad SDK package or one of its subpackages,
 * swallowBack replaces the window callback with a dynamic proxy. The proxy consumes back-key
 * events and forwards every other callback call to the page's own callback. Pages outside that
 * package, and every other key, behave as before.
 */
package demo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * 广告返回按钮「防关闭」：广告 SDK 的页面（com.bytedance.sdk.openadsdk 包及其子包）上返回键不做事，
 * 避免误按返回关掉正在播放的广告；其它页面的返回键不受影响。
 */
public final class AdBackClose {

    private static final String AD_PKG = "com.bytedance.sdk.openadsdk";

    private AdBackClose() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Matching the package name plus a dot covers subpackages but excludes a sibling
                // package whose name merely begins with the same text.
                if (activity.getClass().getName().startsWith(AD_PKG + ".")) {
                    swallowBack(activity.getWindow());
                }
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** 包一层窗口回调：返回键事件就地吞掉，其余原样交给页面。 */
    private static void swallowBack(Window window) {
        final Window.Callback page = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (proxy, method, args) -> {
                    // Both ACTION_DOWN and ACTION_UP of the back key match, since only the key
                    // code is checked. Returning true marks the event handled, so it never reaches
                    // the activity's own back handling.
                    if ("dispatchKeyEvent".equals(method.getName())
                            && ((KeyEvent) args[0]).getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    try {
                        return method.invoke(page, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause makes the page's own exception surface from the
                        // proxy instead of the reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }
}
