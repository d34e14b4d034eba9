/*
 * Receives payment requests from the detail page's JavaScript, flattens the JSON into a map of
 * strings and posts it to the Handler given at construction as a message with what 1.
 */
package com.elvevio.client.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 详情页webview的业务类
 */
public class DetailWebviewDelegate extends BaseWebviewDelegate {

    private Handler mHandler;

    public DetailWebviewDelegate(Context context, Handler handler, WebView webView) {
        super(context);
        mHandler = handler;
    }

    /**
     * 手机支付：json带payType（1支付宝，2微信）和支付所需的字段
     */
    @JavascriptInterface
    public void phonePay(String json) {
        Map<String, String> data = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            // Invalid JSON is only logged, and no message is posted.
            Log.e("phonePay", json, e);
            return;
        }

        // @JavascriptInterface methods run on a WebView background thread, so the payment work is
        // passed to the Handler's thread.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }
}
