/*
 * Answers the engine's value queries: the key CacheDir yields the absolute path of the activity's
 * cache directory, and any other key yields null.
 */
package demo;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * 引擎运行时代理：引擎经此向 App 取值（如缓存目录）。
 */
public class RuntimeProxy implements IPluginRuntimeProxy {

    private final Activity mActivity;

    public RuntimeProxy(Activity activity) {
        mActivity = activity;
    }

    @Override
    public String laya_get_value(String key) {
        if ("CacheDir".equals(key)) {
            return mActivity.getCacheDir().getAbsolutePath();
        }
        return null;
    }
}
