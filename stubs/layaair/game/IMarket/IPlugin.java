// Stand-in for the LayaAir engine's plugin interface (the engine itself is not rebuilt here).
package layaair.game.IMarket;

import android.view.View;

public interface IPlugin {
    void game_plugin_set_option(String key, String value);

    void game_plugin_init(int mode);

    View game_plugin_get_view();

    void game_plugin_onPause();

    void game_plugin_onResume();

    void game_plugin_onStop();

    void game_plugin_onDestory();
}
