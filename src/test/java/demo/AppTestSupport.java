package demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test is a fresh app process: the backend is a MockWebServer that Constants points at, and
 * what the app hands the game is read back from the engine stand-in's RunJS log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO};

    protected Application app;
    protected MockWebServer server;
    /** Every request the server got, in order. */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, ConcurrentLinkedQueue<MockResponse>> replies = new ConcurrentHashMap<>();

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a Robolectric test; a real process starts with them fresh.
        setStatic(TTAdSdk.class, "initialized", false);
        setStatic(TTAdSdk.class, "ready", false);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                requests.add(r);
                ConcurrentLinkedQueue<MockResponse> q = replies.get(r.getPath());
                MockResponse m = q == null ? null : q.poll();
                if (m != null) return m;
                return new MockResponse().setBody(r.getPath().endsWith("version") ? "{}" : "{\"code\":200}");
            }
        });
        server.start();
        Constants.SERVER_BASE_URL = server.url("/").toString();
        Constants.ERROR_REPORT_URL = Constants.SERVER_BASE_URL + "home/Error/report";
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Queues one answer for a path such as "/home/index/version". */
    protected void reply(String path, MockResponse response) {
        replies.computeIfAbsent(path, k -> new ConcurrentLinkedQueue<>()).add(response);
    }

    protected void reply(String path, String body) {
        reply(path, new MockResponse().setBody(body));
    }

    /** The home screen's launch, with the permissions MainActivity needs already granted. */
    protected ActivityController<MainActivity> launch() {
        shadowOf(app).grantPermissions(PERMS);
        return launchAsked();
    }

    /** The home screen's launch as it is, permissions untouched. */
    protected ActivityController<MainActivity> launchAsked() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Android starting the activity the app last asked for. */
    protected <T extends Activity> ActivityController<T> startNext(Class<T> cls) {
        Intent it = shadowOf(app).getNextStartedActivity();
        if (it == null || !cls.getName().equals(it.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + cls.getSimpleName() + " but got " + it);
        }
        return Robolectric.buildActivity(cls, it).setup();
    }

    /** What the app handed the game: the argument of each appToGame(...) script. */
    protected List<JSONObject> game() {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("ConchJNI")) {
            try {
                out.add(new JSONObject(li.msg.substring("appToGame(".length(), li.msg.length() - 1)));
            } catch (Exception e) {
                throw new AssertionError(li.msg, e);
            }
        }
        return out;
    }

    /** The messages to the game named msg. */
    protected List<JSONObject> game(String msg) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : game()) if (msg.equals(o.optString("msg"))) out.add(o);
        return out;
    }

    /** Waits, running the main thread's due work, until the game got a message named msg. */
    protected JSONObject awaitGame(String msg) {
        for (int i = 0; i < 400; i++) {
            List<JSONObject> got = game(msg);
            if (!got.isEmpty()) return got.get(got.size() - 1);
            pause();
        }
        throw new AssertionError("the game never got " + msg + ": " + game());
    }

    /** Waits, running the main thread's due work, until the server got a request for path. */
    protected RecordedRequest awaitRequest(String path) {
        for (int i = 0; i < 400; i++) {
            for (RecordedRequest r : requests) if (path.equals(r.getPath())) return r;
            pause();
        }
        throw new AssertionError("the server never got " + path);
    }

    /** Runs what is due on the main thread, then lets other threads work a little. */
    protected static void pause() {
        idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main thread's clock on, running what falls due. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The fields of a form POST. */
    static Map<String, String> form(RecordedRequest r) throws Exception {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        for (String kv : r.getBody().clone().readUtf8().split("&")) {
            int eq = kv.indexOf('=');
            out.put(java.net.URLDecoder.decode(kv.substring(0, eq), "UTF-8"),
                    java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
