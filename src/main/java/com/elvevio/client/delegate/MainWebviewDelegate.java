/*
 * Lets the main page's JavaScript open a detail screen: toDetail posts the URL to the Handler as a
 * WHAT_TO_DETAIL message, because bridge calls arrive off the main thread.
 */
package com.elvevio.client.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.elvevio.client.activity.MainActivity;

/**
 * 主界面webview的业务类
 */
public class MainWebviewDelegate extends BaseWebviewDelegate {

    private Handler mHandler;

    public MainWebviewDelegate(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    /**
     * 打开详情页
     */
    @JavascriptInterface
    public void toDetail(String url) {
        Message msg = new Message();
        msg.what = MainActivity.WHAT_TO_DETAIL;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }
}
