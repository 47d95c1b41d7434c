// Stand-in for the LayaAir native bridge: records each script handed to the game (Log and stdout).
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    private ConchJNI() {}

    public static void RunJS(String script) {
        Log.i("ConchJNI", String.valueOf(script));
        System.out.println("RunJS: " + script);
        System.out.flush();
    }
}
