// Stand-in for the LayaAir engine's runtime proxy: the engine asks the app for values through it.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
    String laya_get_value(String key);
}
