/*
 * Main screen that shows three bundled HTML tabs (order, order list, me) in a single WebView,
 * chosen by a bottom navigation bar. mCurrentMenu records the active tab and drives both back
 * handling and the page-start filter. Only the active tab's root URL, or a login page, is allowed
 * to load here. Any other URL is stopped and passed through mHandler to open DetailActivity. A
 * login page either reopens the current tab, when LoginActivity has stored the LoginSuccess flag,
 * or starts LoginActivity; the flag is cleared after each check. Each restart reloads the WebView
 * unless notReload was set by a result from DetailActivity.
 */
package com.elvevio.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevio.client.R;
import com.elvevio.client.delegate.MainWebviewDelegate;

public class MainActivity extends AppCompatActivity {

    // 打开详情页的消息标识
    public static final int WHAT_TO_DETAIL = 9;
    // 底部菜单
    private TextView menuHome;
    private TextView menuOrder;
    private TextView menuMe;
    private WebView mWebView;

    private Handler mHandler;
    /**
     * Index of the active tab: 0 home, 1 orders, 2 me. It also indexes the root-URL array in
     * onBackPressed.
     */
    private int mCurrentMenu;
    private Toolbar mToolbar;
    private TextView mToolbarTitleTextView;
    private TextView mBackTextView;
    private ImageView mImageView;
    private Button mButton;
    /**
     * Time of the last back press that showed the exit toast, used for the two-second double-press
     * exit.
     */
    private long mCurrentTimeMillis;
    /**
     * When set, the next onRestart skips its reload and clears the flag.
     */
    private boolean notReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initHandler();
        initToolbar();
        initWebview();
        initBottomNavigationBar();

        // Android6.0版本以上获取定位权限
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setMessage("请授予\"上海交运\"定位权限").setNegativeButton("禁止", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        requestPermissions( new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION},1);
                    }
                }
            }).create().show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on return lets the current page refresh. If it then navigates to a login page,
        // the stored LoginSuccess flag decides the next step.
        if(!notReload){
            mWebView.reload();
        }else{
            notReload = false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose code equals the request code is handled. A menuIndex of "0" switches
        // to the home tab, and the reload on the next restart is suppressed.
        if(requestCode==resultCode){
            String menuIndex = data.getStringExtra("menuIndex");
            if(!TextUtils.isEmpty(menuIndex)){
                if(TextUtils.equals("0",menuIndex)){
                    notReload =true;
                    menuHome.performClick();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Root page of each tab, in mCurrentMenu order.
        String[] arrayUrl = {
                "file:///android_asset/html/customer/order/select_track.html?callType=NOW&fromType=INDEX",
                "file:///android_asset/html/customer/order/order_list.html",
                "file:///android_asset/html/customer/me/me.html"
        };
        boolean result = false;
        // Back goes through WebView history only when the current URL is not the active tab's root
        // page and history exists. Otherwise double-press-to-exit applies. Example: a first press
        // at t shows the toast and records t. A second press at t+1500 ms exits, while one at
        // t+2500 ms shows the toast again.
        if(!arrayUrl[mCurrentMenu].equals(mWebView.getUrl())){
            if(mWebView.canGoBack()){
                result = true;
            }
        }
        if(result){
            mWebView.goBack();
        }else{
            if((System.currentTimeMillis()-mCurrentTimeMillis)>2000){
                Toast.makeText(getApplicationContext(), "再点一次退出程序", Toast.LENGTH_SHORT).show();
                mCurrentTimeMillis = System.currentTimeMillis();
            }else {
                super.onBackPressed();
            }
        }
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // msg.obj carries the intercepted URL from the page-start filter. The active tab
                // index is passed along so DetailActivity can report a menu back.
                if (msg.what == WHAT_TO_DETAIL) {
                    Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                    intent.putExtra("url", (String) msg.obj);
                    intent.putExtra("currentMenu",mCurrentMenu);
                    startActivityForResult(intent,WHAT_TO_DETAIL);
                }
            }
        };
    }

    private void initToolbar() {
        setTitle("下单选车");

        mToolbar = findViewById(R.id.toolbar);

        // 设置Title
        mToolbarTitleTextView = mToolbar.findViewById(R.id.titleTextView);
        mToolbarTitleTextView.setText("");

        // 修改返回键的大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes the back icon at 20 dp. For example, a density of 3.0 gives 60 px.
        int drawableWidth = (int) (20 * dm.density);
        int drawableHeight = (int) (20 * dm.density);
        Rect bounds = new Rect(0, 0, drawableWidth, drawableHeight);

        // 添加Toolbar菜单左边按钮(返回)
        mBackTextView = mToolbar.findViewById(R.id.backTextView);
        // Index 0 is the left compound drawable, so the layout must define one, or setBounds
        // fails.
        Drawable[] drawables = mBackTextView.getCompoundDrawables();
        Drawable drawable = drawables[0];
        drawable.setBounds(bounds);
        mBackTextView.setCompoundDrawables(drawable, null, null, null);
        mBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.onBackPressed();
            }
        });

        // toolbar-logo图片
        mImageView = mToolbar.findViewById(R.id.logoImageView);
        mImageView.setVisibility(View.VISIBLE);

        // 添加Toolbar菜单右边按钮（提交订单）
        mButton = mToolbar.findViewById(R.id.button);
        mButton.setVisibility(View.INVISIBLE);
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the page's save() function in whatever page is currently loaded.
                mWebView.loadUrl("javascript:save()");

            }
        });

        setSupportActionBar(mToolbar);
    }

    private void initWebview() {
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new MainWebChromeClient());
        mWebView.setWebViewClient(new MainWebViewClient());
        // The delegate receives mHandler, so initHandler must run before this line.
        mWebView.addJavascriptInterface(new MainWebviewDelegate(this, mHandler), "delegate");
        // Starts on the home tab's root page, which matches mCurrentMenu's initial 0.
        mWebView.loadUrl("file:///android_asset/html/customer/order/select_track.html?callType=NOW&fromType=INDEX");
    }

    private void initBottomNavigationBar() {
        menuHome = findViewById(R.id.menu_home);
        menuOrder = findViewById(R.id.menu_order);
        menuMe = findViewById(R.id.menu_me);

        // Every listener below resets all tabs first and then highlights its own tab. mCurrentMenu
        // is assigned last, because resetBottomNavigationBar sets it to 0.
        resetBottomNavigationBar();

        menuHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("file:///android_asset/html/customer/order/select_track.html?callType=NOW&fromType=INDEX");

                resetBottomNavigationBar();

                menuHome.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
                Drawable[] drawables = menuHome.getCompoundDrawables();
                Drawable drawable = getResources().getDrawable(R.drawable.i_home_selected);
                // Reuses the bounds of the top drawable that resetBottomNavigationBar just sized,
                // so the selected icon matches the normal one.
                drawable.setBounds(drawables[1].getBounds());
                menuHome.setCompoundDrawables(null, drawable, null, null);

                mCurrentMenu = 0;
            }
        });

        menuOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("file:///android_asset/html/customer/order/order_list.html");
                resetBottomNavigationBar();

                menuOrder.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
                Drawable[] drawables = menuOrder.getCompoundDrawables();
                Drawable drawable = getResources().getDrawable(R.drawable.i_order_selected);
                drawable.setBounds(drawables[1].getBounds());
                menuOrder.setCompoundDrawables(null, drawable, null, null);

                mCurrentMenu = 1;
            }
        });

        menuMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("file:///android_asset/html/customer/me/me.html");
                resetBottomNavigationBar();

                menuMe.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
                Drawable[] drawables = menuMe.getCompoundDrawables();
                Drawable drawable = getResources().getDrawable(R.drawable.i_me_selected);
                drawable.setBounds(drawables[1].getBounds());
                menuMe.setCompoundDrawables(null, drawable, null, null);

                mCurrentMenu = 2;
            }
        });

        // Marks home as selected at startup without loading anything, since initWebview already
        // loaded the home page.
        menuHome.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
        Drawable[] drawables = menuHome.getCompoundDrawables();
        Drawable drawable = getResources().getDrawable(R.drawable.i_home_selected);
        drawable.setBounds(drawables[1].getBounds());
        menuHome.setCompoundDrawables(null, drawable, null, null);
    }

    private void resetBottomNavigationBar() {
        // 修改图片的大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Icons are 25 dp. For example, a density of 2.0 gives 50 × 50 px bounds.
        int drawableWidth = (int) (25 * dm.density);
        int drawableHeight = (int) (25 * dm.density);
        int color = getResources().getColor(R.color.colorBottomMenuNormal);
        Rect bounds = new Rect(0, 0, drawableWidth, drawableHeight);

        menuHome.setTextColor(color);
        Drawable drawable = getResources().getDrawable(R.drawable.i_home);
        drawable.setBounds(bounds);
        menuHome.setCompoundDrawables(null, drawable, null, null);

        menuOrder.setTextColor(color);
        drawable = getResources().getDrawable(R.drawable.i_order);
        drawable.setBounds(bounds);
        menuOrder.setCompoundDrawables(null, drawable, null, null);

        menuMe.setTextColor(color);
        drawable = getResources().getDrawable(R.drawable.i_me);
        drawable.setBounds(bounds);
        menuMe.setCompoundDrawables(null, drawable, null, null);

        // Falls back to the home index. Tab click listeners overwrite it right after calling this
        // method.
        mCurrentMenu = 0;
    }

    /**
     * 主界面webview加载页面
     */
    class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // A login page reached with the flag set means LoginActivity just succeeded, so the
            // active tab is reopened. Without the flag, the login screen opens and this load is
            // stopped. The flag is removed in both cases, so each success is used once.
            if (url.indexOf("login.html") != -1) {

                SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
                boolean result = sharedPreferences.getBoolean("LoginSuccess", false);
                if (result) {
                    if(mCurrentMenu == 0){
                        menuHome.performClick();
                    }else if(mCurrentMenu == 1){
                        menuOrder.performClick();
                    }else if(mCurrentMenu == 2){
                        menuMe.performClick();
                    }
                } else {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    mWebView.stopLoading();
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("LoginSuccess");
                editor.commit();
            } else if ((TextUtils.equals(url, "file:///android_asset/html/customer/order/select_track.html?callType=NOW&fromType=INDEX") && mCurrentMenu == 0)
                    || (TextUtils.equals(url, "file:///android_asset/html/customer/order/order_list.html") && mCurrentMenu == 1)
                    || (TextUtils.equals(url, "file:///android_asset/html/customer/me/me.html") && mCurrentMenu == 2)) {
                if (url.indexOf("index.html") != -1) {
                    if (mCurrentMenu == 0) {
                        menuHome.performClick();
                    } else if (mCurrentMenu == 1) {
                        menuOrder.performClick();
                    } else if (mCurrentMenu == 2) {
                        menuMe.performClick();
                    }
                }else {
                    // Home shows the toolbar without a back button, and the order list hides the
                    // toolbar. The me page leaves the toolbar as it is.
                    if(TextUtils.equals(url, "file:///android_asset/html/customer/order/select_track.html?callType=NOW&fromType=INDEX") && mCurrentMenu == 0){
                        mToolbar.setVisibility(View.VISIBLE);
                        mBackTextView.setVisibility(View.GONE);
                    }else if(TextUtils.equals(url, "file:///android_asset/html/customer/order/order_list.html") && mCurrentMenu == 1){
                        mToolbar.setVisibility(View.GONE);
                        mBackTextView.setVisibility(View.GONE);
                    }
                    super.onPageStarted(view, url, favicon);
                }
            } else {
                // Any other URL opens in DetailActivity via mHandler. Stopping the load keeps this
                // WebView on the tab page.
                Message msg = new Message();
                msg.what = WHAT_TO_DETAIL;
                msg.obj = url;
                MainActivity.this.mHandler.sendMessage(msg);
                mWebView.stopLoading();
            }
        }
    }

    /**
     * 主界面webview加载事件
     */
    class MainWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The toolbar title follows each page's title.
            mToolbarTitleTextView.setText(title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(null)
                    .setMessage(message)
                    .setPositiveButton("确定", null);

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
            // Confirms at once, so the script resumes without waiting for OK.
            result.confirm();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("特别提示")
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            result.confirm();
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            result.cancel();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            // Consumes every key event, including back, so the dialog closes only through its
            // buttons.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                        return true;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

}
