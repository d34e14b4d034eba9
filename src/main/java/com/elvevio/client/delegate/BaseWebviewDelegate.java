/*
 * Keeps the Context that the WebView bridge subclasses share.
 */
package com.elvevio.client.delegate;

import android.content.Context;

/**
 * 页面webview业务类的基类
 */
public class BaseWebviewDelegate {

    protected Context mContext;

    public BaseWebviewDelegate(Context context) {
        mContext = context;
    }
}
