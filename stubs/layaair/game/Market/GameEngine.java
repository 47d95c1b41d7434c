// Stand-in for the LayaAir engine host: keeps options, shows a placeholder view, logs lifecycle.
package layaair.game.Market;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {
    private static final String TAG = "GameEngine";

    private final Context context;
    private final Map<String, String> options = new LinkedHashMap<>();
    private IPluginRuntimeProxy proxy;
    private TextView view;

    public GameEngine(Context context) {
        this.context = context;
    }

    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
        Log.i(TAG, "option " + key + "=" + value);
    }

    @Override
    public void game_plugin_init(int mode) {
        String cacheDir = proxy == null ? null : proxy.laya_get_value("CacheDir");
        String gameUrl = options.get("gameUrl");
        Log.i(TAG, "init mode=" + mode + " gameUrl=" + gameUrl + " cacheDir=" + cacheDir);
        view = new TextView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(0xFF1B1B22);
        view.setTextColor(0xFFE8E8E8);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        // The game at gameUrl is never loaded or run, unlike the LayaAir engine; only a text
        // placeholder shows the options it received.
        view.setText("LayaAir engine stand-in\n\ngameUrl: " + gameUrl + "\ncacheDir: " + cacheDir);
    }

    @Override
    public View game_plugin_get_view() {
        return view;
    }

    /**
     * The lifecycle calls here only log; there is no game loop, audio or GL context to pause, stop
     * or release.
     */
    @Override
    public void game_plugin_onPause() {
        Log.i(TAG, "onPause: would pause the game loop and audio");
    }

    @Override
    public void game_plugin_onResume() {
        Log.i(TAG, "onResume: would resume the game loop and audio");
    }

    @Override
    public void game_plugin_onStop() {
        Log.i(TAG, "onStop: would stop rendering");
    }

    @Override
    public void game_plugin_onDestory() {
        Log.i(TAG, "onDestory: would release the script runtime and GL context");
    }
}
