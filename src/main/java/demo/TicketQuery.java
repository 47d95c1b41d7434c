/*
 * Checks synchronously whether the server holds a reward ticket for a token. query posts a form
 * with the token and a fixed sec of 60 to Constants.SERVER_BASE_URL plus PATH, then maps the JSON
 * reply to a Result. Only a reply that has HTTP success, a body code of 200, a data object and
 * data.has equal to 1 yields HAS, carrying data.ecpm. Any other has value, including a missing
 * one, yields NONE, and every other outcome, thrown exceptions included, yields ERR. The shared
 * client bounds each connect and each read to 3 seconds, but the call still blocks its thread.
 */
package demo;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 查票：POST home/Game/rewardTicket（token + sec=60），判断 data.has。
 * 使用独立的 OkHttp，同步请求，失败返回 ERR。
 */
public final class TicketQuery {

    private static final String TAG = "TicketQuery";
    private static final String PATH = "home/Game/rewardTicket";
    private static final int QUERY_SEC = 60;
    private static final long TIMEOUT_S = 3;

    /**
     * One client is shared by every query so connections are reused; the timeouts apply to each
     * connect and each read, not to the call as a whole.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_S, TimeUnit.SECONDS)
            .build();

    /** has=0 无票, =1 有票, 其他/异常=-1 */
    public static final int NONE = 0;
    public static final int HAS = 1;
    public static final int ERR = -1;

    private TicketQuery() {}

    /**
     * An immutable outcome; ecpm is never null because the constructor turns null into an empty
     * string.
     */
    public static final class Result {
        public final int code;       // NONE/HAS/ERR
        public final String ecpm;    // data.ecpm，HAS 时可能为空

        Result(int code, String ecpm) {
            this.code = code;
            this.ecpm = (ecpm == null) ? "" : ecpm;
        }

        public String describe() {
            return code == HAS ? "HAS" : (code == NONE ? "NONE" : "ERR");
        }
    }

    /** 同步查询（请在后台线程调用），失败/超时返回 ERR。 */
    public static Result query(String token) {
        // A null or empty token returns ERR before any request is built.
        if (token == null || token.isEmpty()) return new Result(ERR, "");
        Response resp = null;
        try {
            FormBody body = new FormBody.Builder()
                    .add("token", token)
                    .add("sec", String.valueOf(QUERY_SEC))
                    .build();
            Request request = new Request.Builder()
                    .url(Constants.SERVER_BASE_URL + PATH)
                    .post(body)
                    .build();
            // execute() blocks the calling thread; any IO or JSON exception inside the try becomes
            // ERR in the catch.
            resp = HTTP.newCall(request).execute();
            if (!resp.isSuccessful() || resp.body() == null) {
                Log.w(TAG, "查票返回异常状态 http=" + resp.code());
                return new Result(ERR, "");
            }
            JSONObject root = new JSONObject(resp.body().string());
            // A body without a code field defaults to -1, so it counts as an error just like any
            // non-200 code.
            if (root.optInt("code", -1) != 200) {
                Log.w(TAG, "查票业务码非 200 msg=" + root.optString("msg"));
                return new Result(ERR, "");
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                Log.w(TAG, "查票响应缺 data");
                return new Result(ERR, "");
            }
            // For example, data {"has":1,"ecpm":"12.5"} gives HAS with "12.5", while has 0, 2 or
            // absent all give NONE.
            if (data.optInt("has", 0) == 1) {
                return new Result(HAS, data.optString("ecpm", ""));
            }
            return new Result(NONE, "");
        } catch (Throwable t) {
            Log.e(TAG, "查票失败 " + t);
            return new Result(ERR, "");
        } finally {
            // resp stays null when execute() threw; closing it releases the connection on every
            // return path, including the early ERR returns.
            if (resp != null) {
                try {
                    resp.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }
}
