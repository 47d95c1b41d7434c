/*
 * Receives WeChat SDK callbacks for login authorization and message sharing, and passes
 * authorization results to the JavaScript side through JSBridge.appToGame. onCreate builds the
 * IWXAPI from JSBridge.sWxAppId, or a fallback id when that is null or empty, and hands the
 * launching intent to the SDK. onNewIntent does the same for later intents. The SDK then calls
 * onReq or onResp, and both finish the activity. Authorization outcomes and exceptions reach JS as
 * a JSON string with code, errCode and errStr fields.
 */
package com.valdedex.qqxns.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import demo.JSBridge;

import org.json.JSONObject;

/**
 * 微信登录 / 分享回调 Activity。
 *
 * <p>appId 从 {@link demo.JSBridge#sWxAppId} 动态读取。
 * 微信授权完成后把 code 经 appToGame("微信授权", "", "成功"/"失败", JSON) 回传 JS。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /** 兜底 appId：JSBridge.sWxAppId 为空时使用。 */
    private static final String FALLBACK_APPID = "YOUR_WECHAT_APP_ID";

    /**
     * Stays null if createWXAPI throws, which is why onNewIntent checks it before use.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = JSBridge.sWxAppId;
        if (appId == null || appId.isEmpty()) {
            appId = FALLBACK_APPID;
        }
        try {
            api = WXAPIFactory.createWXAPI(this, appId, false);
            api.registerApp(appId);
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Log.e(TAG, "onCreate/handleIntent 异常: " + e);
            // -99 marks a failure during setup, while -98 marks one inside onResp.
            replyFail(-99, String.valueOf(e.getMessage()));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent instead of the one that first launched the
        // activity.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            // Share results are only logged and are not sent to JS.
            if (resp instanceof SendMessageToWX.Resp) {
                Log.i(TAG, "微信分享回调 errCode=" + resp.errCode);
                finish();
                return;
            }
            int errCode = resp.errCode;
            String errStr = resp.errStr == null ? "" : resp.errStr;
            String code = "";
            if (errCode == BaseResp.ErrCode.ERR_OK
                    && resp instanceof SendAuth.Resp) {
                String c = ((SendAuth.Resp) resp).code;
                if (c != null) code = c;
            }
            // 把结果经 JSBridge 回传 JS
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("errCode", errCode);
            result.put("errStr", errStr);
            // Success needs both ERR_OK and a non-empty code, so an ERR_OK auth response with a
            // null code is reported as failed with errCode 0.
            boolean ok = (errCode == BaseResp.ErrCode.ERR_OK) && !code.isEmpty();
            Log.i(TAG, "微信授权回调 errCode=" + errCode + " codeLen=" + code.length());
            JSBridge.appToGame("微信授权", "", ok ? "成功" : "失败", result.toString());
        } catch (Exception e) {
            Log.e(TAG, "onResp 异常: " + e);
            replyFail(-98, String.valueOf(e.getMessage()));
        }
        // Runs after both the normal path and the exception path.
        finish();
    }

    /** 回调失败/异常时也告知 JS */
    private void replyFail(int errCode, String errStr) {
        // Errors are swallowed so that reporting a failure cannot itself throw out of onCreate or
        // onResp.
        try {
            JSONObject result = new JSONObject();
            result.put("code", "");
            result.put("errCode", errCode);
            result.put("errStr", errStr == null ? "" : errStr);
            JSBridge.appToGame("微信授权", "", "失败", result.toString());
        } catch (Exception ignore) {
        }
    }
}
