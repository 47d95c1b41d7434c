// Stand-in for the LayaAir engine config: loads key=value properties from config.ini when given.
package layaair.game.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class config {
    private static final config INSTANCE = new config();

    private final Properties props = new Properties();

    private config() {}

    public static config GetInstance() {
        return INSTANCE;
    }

    public void init(InputStream in) {
        if (in == null) return;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(r);
            Log.i("config", "loaded " + props.size() + " keys");
        } catch (IOException e) {
            Log.w("config", "config.ini unreadable: " + e);
        }
    }
}
