/*
 * Hosts the bundled login page in a WebView and reports a successful login to the rest of the app
 * through shared preferences. The page calls the bridge method goIndex, which loads index.html on
 * the UI thread. The WebView client sees that load start, stores LoginSuccess as true in the
 * "Login" preferences and closes the activity. JavaScript alerts from the page are shown as native
 * dialogs.
 */
package com.elvevio.client.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvevio.client.R;
import com.elvevio.client.delegate.BaseWebviewDelegate;

public class LoginActivity extends AppCompatActivity {

    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initWebview();
    }

    private void initWebview() {
        mWebview = findViewById(R.id.webview);
        // Uses cached copies of the pages when they exist and loads them normally otherwise.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.setWebViewClient(new LoginWebViewClient());
        mWebview.setWebChromeClient(new LoginWebChromeClient());
        // Exposes the delegate to page scripts as window.delegate, so the login page can call
        // goIndex once sign-in is done.
        mWebview.addJavascriptInterface(new LoginWebviewDelegate(this), "delegate");
        mWebview.loadUrl("file:///android_asset/html/customer/login.html");
    }

    /**
     * 登录窗口webview加载页面
     */
    class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Reaching index.html is the success signal. commit writes the flag synchronously, so
            // it is stored before finish closes the activity. Any other URL loads normally.
            if (url.indexOf("index.html") != -1) {
                SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("LoginSuccess", true);
                editor.commit();
                LoginActivity.this.finish();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    /**
     * 登录窗口webview加载事件
     */
    class LoginWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The dialog cannot be dismissed by back or outside taps.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(null)
                    .setMessage(message)
                    .setPositiveButton("确定", null);

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
            // Confirming right away lets the page script continue without waiting for the user to
            // press OK.
            result.confirm();

            return true;
        }
    }

    /**
     * 登录窗口webview的业务类
     */
    class LoginWebviewDelegate extends BaseWebviewDelegate {

        public LoginWebviewDelegate(Context context) {
            super(context);
        }

        @JavascriptInterface
        public void goIndex() {
            // Bridge methods are invoked off the main thread, while WebView calls must happen on
            // the UI thread, so the load is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl("file:///android_asset/html/customer/index.html");
                }
            });
        }
    }

}
