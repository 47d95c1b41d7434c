/*
 * Holds ad placement IDs, display titles, server addresses and endpoint paths as static strings
 * read by the rest of the app. The fields are not final, so other code can reassign them at
 * runtime. ERROR_REPORT_URL is concatenated once when the class is initialised, however, so a
 * later change to SERVER_BASE_URL does not reach it.
 */
package demo;

/**
 * 全局常量：GroMore 广告位、服务器地址与接口路径。
 */
public final class Constants {

    /**
     * Private constructor: the class only holds static values and is never instantiated.
     */
    private Constants() {}

    // GroMore AppId
    public static String GROMORE_APP_ID = "YOUR_GROMORE_APP_ID";

    // 开屏广告位
    public static String GROMORE_SPLASH_ID = "YOUR_GROMORE_SPLASH_ID";
    // 插屏广告位
    public static String GROMORE_INSERT_ID = "YOUR_GROMORE_INSERT_ID";
    // 激励视频广告位（Gromore 激励广告）
    public static String GROMORE_AD_ID = "YOUR_GROMORE_AD_ID";
    // Banner 广告位
    public static String GROMORE_BANNER_ID = "YOUR_GROMORE_BANNER_ID";
    // 信息流（Native）广告位
    public static String GROMORE_NATIVE_ID = "YOUR_GROMORE_NATIVE_ID";
    // 激励视频标题显示
    public static String REWARD_ADV_TITLE = "每日看广告领金币";
    // 插屏标题显示
    public static String INSERT_ADV_TITLE = "插屏";

    // 后台服务器地址
    public static String SERVER_BASE_URL = "https://app.game-server.example/";
    // H5 游戏页
    public static String H5_GAME_URL = "https://app.game-server.example/game.html";
    // H5 短页
    public static String H5_SHORT_URL = "https://app.game-server.example/short.html";
    // 回调接口
    public static String NOTIFY_PATH = "home/Game/notify";
    // 错误上报接口
    public static String ERROR_REPORT_URL = SERVER_BASE_URL + "home/Error/report";
}
