/*
 * Fetches IP information with an HTTP GET and hands the parsed JSON body to a caller-supplied
 * callback. requestIpInfo builds an LVHttpMsg with a listener and sends it through the
 * LVHttpManager singleton. The listener's response and error paths both go through callResponse,
 * which parses the text and invokes the callback. A socket timeout reaches no callback, because
 * its handler is empty.
 */
package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LVNetHelper {

    public static final String TAG = "LVNetHelper";

    /**
     * 是否使用测试环境，默认用真实环境
     */
    private static boolean IS_TEST_ENV = false;

    private static final String URL_IP_INFO = "http://geoip.rtc-provider.example/ip_geo";

    static {
        setUseTestEnv(false);
    }

    public interface ResponseCallback {
        void onResponse(JSONObject jsonData, Exception exception);
    }

    /**
     * Returns silently for a null callback. Null or empty data gives a null JSONObject with the
     * incoming exception. A parse failure replaces that exception with the JSONException, so the
     * callback gets (null, parse error).
     */
    private static void callResponse(ResponseCallback responseCallback, String data, Exception e) {
        if (responseCallback == null) {
            return;
        }

        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException jsonException) {
                e = jsonException;
                e.printStackTrace();
            }
        }

        responseCallback.onResponse(jsonObject, e);
    }

    /**
     * 获取本机 IP 信息；异步方法，在回调中处理
     */
    public static void requestIpInfo(final ResponseCallback callback) {
        LVHttpMsg httpMsg = new LVHttpMsg(URL_IP_INFO);
        httpMsg.setMethod(LVHttpMsg.Method.GET);
        httpMsg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onResponse(int statusCode, HashMap<String, String> responseHeaders, int resultCode, String data) {
                // Neither statusCode nor resultCode is checked, so any delivered body is parsed,
                // whatever its status.
                callResponse(callback, data, null);
            }

            @Override
            public void onError(LVHttpException e) {
                callResponse(callback, null, e);
            }

            @Override
            public void onSocketTimeOut(Exception e) {
            }
        });
        LVHttpManager.getInstance().send(httpMsg);
    }

    /**
     * 设置使用测试环境
     */
    public static void setUseTestEnv(boolean isUse) {
        Log.i(TAG, "setUseTestEnv: " + isUse);
        IS_TEST_ENV = isUse;
    }

}
