/*
 * Hosts a WebView that shows bundled HTML order pages, with a native toolbar, a bottom menu and
 * Alipay and WeChat Pay behind it. Pages call into the activity through the "delegate" JavaScript
 * interface, which gets mHandler; a what=1 message starts a payment and a what=2 message, or a
 * stored WeChat code read in onResume, sends the outcome back to the page through
 * window.finishPhonePay. onPageStarted adjusts the toolbar, the menu and the progress bar by URL,
 * and it sends login and index pages out of the WebView. onBackPressed rewrites some URLs so that
 * back goes to fixed pages rather than through history.
 */
package com.elvevio.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elvevio.client.R;
import com.elvevio.client.alipay.OrderInfoUtil2_0;
import com.elvevio.client.delegate.DetailWebviewDelegate;
import com.elvevio.client.wxapi.WXPayUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DetailActivity extends AppCompatActivity
{
  private TextView menuHome;
  private TextView menuOrder;
  private TextView menuMe;
  /**
   * Index of the highlighted bottom menu item: 0 home, 1 order, 2 me.
   */
  private int mCurrentMenu;

  private Toolbar mToolbar;
  private TextView mToolbarTitleTextView;
  private TextView mBackTextView;
  private ImageView mImageView;
  private WebView mWebView;
  private Handler mHandler;

  private View mBottomNavigationBarView;
  private ProgressBar mProgressBar;
  private Button mButton;

  /**
   * Trade key reported back to the page in finishPhonePay: the out_trade_no for Alipay, but the
   * prepayid for WeChat Pay.
   */
  private String out_trade_no;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    // initHandler must run before initWebview, because the delegate built there gets mHandler when
    // it is constructed, and mHandler would still be null if the order were swapped.
    initHandler();
    initToolbar();
    mProgressBar = findViewById(R.id.progressBar);
    initWebview();
    initBottomNavigationBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Refreshes the page when the activity returns after being stopped, for example after
    // LoginActivity, which onPageStarted launches.
    mWebView.reload();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Sentinel default: if the "pay" preferences hold no WXPay_errCode, getInt returns this value
    // and nothing is reported.
    int errCode = 20171231;
    SharedPreferences sp = getSharedPreferences("pay", MODE_PRIVATE);
    errCode = sp.getInt("WXPay_errCode", errCode);
    if (errCode != 20171231) {
      SharedPreferences.Editor editor = sp.edit();
      // The code is removed and committed before it is used, so a given WeChat result reaches the
      // page only once, even if onResume runs again.
      editor.remove("WXPay_errCode");
      editor.commit();

      // A user cancel is not reported. ERR_OK sends result "1" with an empty message, ERR_COMM
      // sends an empty result with a failure message, and any other code sends both empty.
      if (errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
        String result = "";
        String message = "";

        if (errCode == BaseResp.ErrCode.ERR_OK) {
          result = "1";
        } else if (errCode == BaseResp.ErrCode.ERR_COMM) {
          message = "微信支付失败！";
        }

        mWebView.loadUrl("javascript:window.finishPhonePay('" + out_trade_no + "', '" + result + "', '" + message + "')");
      }
    }
  }

  @Override
  public void onBackPressed() {
    String url = mWebView.getUrl();
    if (url == null) {
      url = "";
    }
    // Back never walks history from select_track.html or order_list.html; those pages fall through
    // to the else branch and leave the activity.
    boolean canGoBack = mWebView.canGoBack() && url.indexOf("select_track.html") == -1 && url.indexOf("order_list.html") == -1;

    if (canGoBack) {
      if (url.indexOf("order_detail.html") != -1 || url.indexOf("order_trace.html") != -1 || url.indexOf("price_detail.html") != -1) {
        // Picks where back goes from order detail pages using the caller's currentMenu extra: 0
        // loads the order list and 1 finishes. Any other value, including the default 3, ends the
        // press with no action.
        int currentMenu = getIntent().getIntExtra("currentMenu", 3);

        if (currentMenu == 0) {
          mWebView.loadUrl("file:///android_asset/html/customer/order/order_list.html");
        } else if (currentMenu == 1) {
          super.onBackPressed();
        }
      } else if (url.indexOf("order_ok.html") != -1) {
        // An order_ok page is replaced by the matching order_detail page, keeping the rest of the
        // URL, e.g. ".../order_ok.html?id=7" becomes ".../order_detail.html?id=7".
        url = url.replace("order_ok.html", "order_detail.html");
        mWebView.loadUrl(url);
      } else if (url.indexOf("input_order.html") != -1 || url.indexOf("input_order_now.html") != -1) {
        if (url.indexOf("input_order.html") != -1) {
          // Example: ".../input_order.html" becomes
          // ".../select_track.html?callType=BOOK&fromType=INDEX"; the "now" variant gets
          // callType=NOW.
          url = url.replace("input_order.html", "select_track.html?callType=BOOK&fromType=INDEX");
        } else {
          url = url.replace("input_order_now.html", "select_track.html?callType=NOW&fromType=INDEX");
        }

        mWebView.loadUrl(url);
      } else {
        mWebView.goBack();
      }
    } else {
      // With no history, an order_ok page still goes to order_detail instead of closing the
      // activity.
      if (url.indexOf("order_ok.html") != -1) {
        url = url.replace("order_ok.html", "order_detail.html");
        mWebView.loadUrl(url);
      } else {
        super.onBackPressed();
      }
    }
  }

  private void initHandler() {
    // A Handler built with no Looper argument binds to the thread that creates it, the main thread
    // here, so messages from the Alipay worker thread touch the WebView on its own thread.
    mHandler = new Handler()
    {
      @Override
      public void handleMessage(Message message) {
        // what=1 comes from the page side with a payType: "1" builds the Alipay fields, using the
        // trade number as the subject, and "2" passes the prepayid on to wxpay.
        if (message.what == 1) {
          Map<String, String> data = (Map<String, String>) message.obj;
          String payType = data.get("payType");

          if ("1".equals(payType)) {
            Map<String, String> payData = new HashMap<String, String>();
            payData.put("total_amount", data.get("total_amount"));
            payData.put("subject", data.get("out_trade_no"));
            payData.put("out_trade_no", data.get("out_trade_no"));
            out_trade_no = data.get("out_trade_no");
            alipay(payData);
          } else if ("2".equals(payType)) {
            Map<String, String> payData = new HashMap<String, String>();
            payData.put("nonce_str", data.get("nonce_str"));
            payData.put("sign", data.get("sign"));
            payData.put("prepayid", data.get("prepayid"));
            out_trade_no = data.get("prepayid");
            wxpay(payData);
          }
        } else if (message.what == 2) {
          Map<String, String> data = (Map<String, String>) message.obj;
          // what=2 carries the result map built by the Alipay thread; its values are inserted into
          // the JavaScript string unescaped, inside single quotes.
          mWebView.loadUrl("javascript:window.finishPhonePay('" + out_trade_no + "', '" + data.get("result") + "', '" + data.get("message") + "')");
        }
      }
    };
  }

  private void initToolbar() {
    setTitle("");

    mToolbar = findViewById(R.id.toolbar);
    mToolbarTitleTextView = mToolbar.findViewById(R.id.titleTextView);
    mToolbarTitleTextView.setText("");

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // A 20 dp square in pixels, e.g. density 2.0 gives 40 × 40.
    int w = (int) (20.0f * dm.density);
    Rect rect = new Rect(0, 0, w, w);

    mBackTextView = mToolbar.findViewById(R.id.backTextView);
    Drawable[] drawables = mBackTextView.getCompoundDrawables();
    // Index 0 is the left compound drawable; the layout must supply one, or setBounds fails on
    // null.
    Drawable drawable = drawables[0];
    drawable.setBounds(rect);
    mBackTextView.setCompoundDrawables(drawable, null, null, null);
    mBackTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    mImageView = mToolbar.findViewById(R.id.logoImageView);
    mImageView.setVisibility(View.VISIBLE);

    // The save button stays hidden and disabled here; onPageStarted turns it on only for
    // select_address and order_ok pages, where a click runs the page's save() function.
    mButton = mToolbar.findViewById(R.id.button);
    mButton.setVisibility(View.INVISIBLE);
    mButton.setEnabled(false);
    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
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

    mWebView.setWebChromeClient(new DetailWebChromeClient());
    mWebView.setWebViewClient(new DetailWebViewClient());
    // Pages reach DetailWebviewDelegate as window.delegate; it shares mHandler to post payment
    // requests back to this activity.
    mWebView.addJavascriptInterface(new DetailWebviewDelegate(this, mHandler, mWebView), "delegate");
    // The starting page comes from the "url" intent extra.
    mWebView.loadUrl(getIntent().getStringExtra("url"));
  }

  private void initBottomNavigationBar() {
    mBottomNavigationBarView = findViewById(R.id.bottomNavigationBar);
    menuHome = findViewById(R.id.menu_home);
    menuOrder = findViewById(R.id.menu_order);
    menuMe = findViewById(R.id.menu_me);

    // Resetting first gives each item's top drawable the 25 dp bounds that the click handlers
    // below copy from drawables[1].
    resetBottomNavigationBar();

    menuHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("menuIndex", "0");
        // Home returns menuIndex "0" to the caller and finishes; the highlight updates below still
        // run on the finishing activity.
        setResult(MainActivity.WHAT_TO_DETAIL, intent);
        finish();

        resetBottomNavigationBar();
        menuHome.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
        Drawable[] drawables = menuHome.getCompoundDrawables();
        Drawable drawable = getResources().getDrawable(R.drawable.i_home_selected);
        drawable.setBounds(drawables[1].getBounds());
        menuHome.setCompoundDrawables(null, drawable, null, null);
        mCurrentMenu = 0;
      }
    });

    menuOrder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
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

    // The order item starts highlighted, after the listeners are set.
    menuOrder.setTextColor(getResources().getColor(R.color.colorBottomMenuSelected));
    Drawable[] drawables = menuOrder.getCompoundDrawables();
    Drawable drawable = getResources().getDrawable(R.drawable.i_order_selected);
    drawable.setBounds(drawables[1].getBounds());
    menuOrder.setCompoundDrawables(null, drawable, null, null);
    mCurrentMenu = 1;
  }

  private void resetBottomNavigationBar() {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // 25 dp square icons, e.g. density 3.0 gives 75 px sides.
    int w = (int) (25.0f * dm.density);
    int color = getResources().getColor(R.color.colorBottomMenuNormal);
    Rect rect = new Rect(0, 0, w, w);

    menuHome.setTextColor(color);
    Drawable drawable = getResources().getDrawable(R.drawable.i_home);
    drawable.setBounds(rect);
    menuHome.setCompoundDrawables(null, drawable, null, null);

    menuOrder.setTextColor(color);
    drawable = getResources().getDrawable(R.drawable.i_order);
    drawable.setBounds(rect);
    menuOrder.setCompoundDrawables(null, drawable, null, null);

    menuMe.setTextColor(color);
    drawable = getResources().getDrawable(R.drawable.i_me);
    drawable.setBounds(rect);
    menuMe.setCompoundDrawables(null, drawable, null, null);

    // Clears the selection; each caller sets mCurrentMenu again after restoring one highlight.
    mCurrentMenu = 0;
  }

  private void alipay(Map<String, String> data) {
    String appId = "YOUR_ALIPAY_APP_ID";
    String rsaPrivateKey = "YOUR_RSA_PRIVATE_KEY";

    Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(appId, data);
    String orderParam = OrderInfoUtil2_0.buildOrderParam(params);
    String sign = OrderInfoUtil2_0.getSign(params, rsaPrivateKey, true);
    // The order string is the encoded parameters followed by "&" and the signature that getSign
    // returns.
    final String orderInfo = orderParam + "&" + sign;

    Runnable payRunnable = new Runnable()
    {
      @Override
      public void run() {
        PayTask alipay = new PayTask(DetailActivity.this);
        // payV2 blocks until the Alipay flow ends, so it runs on the worker thread started below,
        // not the main thread.
        Map<String, String> result = alipay.payV2(orderInfo,true);
        Log.d("alipay", result.toString());

        Map<String, String> data = new HashMap<String, String>();

        String resultStatus = result.get("resultStatus");
        String memo = result.get("memo");

        // A memo is filled in only when Alipay returns none, chosen by resultStatus; unknown
        // statuses get a generic error text.
        if (TextUtils.isEmpty(memo)) {
          if (TextUtils.equals(resultStatus, "9000")) {
            memo = "订单支付成功";
          } else if (TextUtils.equals(resultStatus, "8000")) {
            memo = "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
          } else if (TextUtils.equals(resultStatus, "4000")) {
            memo = "订单支付失败";
          } else if (TextUtils.equals(resultStatus, "5000")) {
            memo = "重复请求";
          } else if (TextUtils.equals(resultStatus, "6001")) {
            memo = "用户中途取消";
          } else if (TextUtils.equals(resultStatus, "6002")) {
            memo = "网络连接出错";
          } else if (TextUtils.equals(resultStatus, "6004")) {
            memo = "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
          } else {
            memo = "其它支付错误";
          }
        }

        // Status "9000" becomes result "1", the value the page receives for WeChat success too;
        // every other status is passed through as is, e.g. "6001" stays "6001".
        if (TextUtils.equals(resultStatus, "9000")) {
          data.put("result", "1");
        } else {
          data.put("result", resultStatus);
        }

        data.put("message", memo);

        Message msg = new Message();
        msg.what = 2;
        msg.obj = data;
        // The map goes back through mHandler as what=2, which calls finishPhonePay on the main
        // thread.
        mHandler.sendMessage(msg);
      }
    };

    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  private void wxpay(Map<String, String> data) {
    String appId = "YOUR_WX_APP_ID";
    String partnerId = "YOUR_WX_MCH_ID";
    String prepayId = data.get("prepayid");
    String packageValue = "Sign=WXPay";
    String nonceStr = WXPayUtil.generateRandomString();
    // Timestamp in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
    String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

    // TreeMap keeps the keys sorted ascending, so generateSign receives them in a fixed order.
    SortedMap<String, String> parameters = new TreeMap<String, String>();
    parameters.put("appid", appId);
    parameters.put("partnerid", partnerId);
    parameters.put("prepayid", prepayId);
    parameters.put("package", packageValue);
    parameters.put("noncestr", nonceStr);
    parameters.put("timestamp", timeStamp);
    // The sign covers exactly these six values, so each PayReq field below must match its entry in
    // parameters.
    String sign = WXPayUtil.generateSign(parameters);

    IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
    // The app is registered with the WeChat SDK before sendReq; the result arrives later through
    // the "pay" preferences read in onResume.
    api.registerApp(appId);

    PayReq request = new PayReq();
    request.appId = appId;
    request.partnerId = partnerId;
    request.prepayId = prepayId;
    request.packageValue = packageValue;
    request.nonceStr = nonceStr;
    request.timeStamp = timeStamp;
    request.sign = sign;

    api.sendReq(request);
  }

  class DetailWebViewClient extends WebViewClient
  {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Login and index URLs are not shown here: login opens LoginActivity, and index triggers the
      // home menu click, which finishes with menuIndex "0"; stopLoading aborts the load.
      if (url.indexOf("login.html") != -1) {
        Intent intent = new Intent(DetailActivity.this, LoginActivity.class);
        startActivity(intent);
        mWebView.stopLoading();
      } else if (url.indexOf("index.html") != -1) {
        menuHome.performClick();
        mWebView.stopLoading();
      } else {
        // Toolbar, menu and back defaults are reset on every page start, then each is turned on
        // only for the pages listed below, so state never carries over from the last page.
        mImageView.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.INVISIBLE);
        mButton.setEnabled(false);

        if (url.indexOf("select_address.html") != -1 || url.indexOf("order_ok.html") != -1) {
          mImageView.setVisibility(View.INVISIBLE);
          mButton.setVisibility(View.VISIBLE);
          mButton.setEnabled(true);
        }

        mBottomNavigationBarView.setVisibility(View.GONE);

        // The bottom menu is shown only on order detail, trace and price pages, the same set
        // onBackPressed routes by currentMenu.
        if (url.indexOf("order_detail.html") != -1 || url.indexOf("order_trace.html") != -1 || url.indexOf("price_detail.html") != -1) {
          mBottomNavigationBarView.setVisibility(View.VISIBLE);
        }

        mBackTextView.setVisibility(View.VISIBLE);

        if (url.indexOf("wait_order.html") != -1) {
          mBackTextView.setVisibility(View.INVISIBLE);
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Progress starts at 0 here; onProgressChanged hides the bar once it reaches the maximum.
        mProgressBar.setProgress(0);
      }
    }
  }

  class DetailWebChromeClient extends WebChromeClient
  {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

      builder.
        setTitle(null).
        setMessage(message).
        setPositiveButton("确定", null);

      builder.setCancelable(false);

      AlertDialog dialog = builder.create();
      dialog.show();
      // The alert is confirmed at once, so the page's alert() returns while the native dialog is
      // still on screen.
      result.confirm();

      // Returning true tells the WebView that the dialog is handled natively, so its own is not
      // shown.
      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

      builder.
        setTitle("特别提示").
        setMessage(message).
        setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }
        }).
        setNeutralButton("取消", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both "取消" and any cancel of the dialog call result.cancel(), so the page's confirm()
            // gets false; only "确定" gives true.
            result.cancel();
          }
        });

      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) {
          result.cancel();
        }
      });

      builder.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Consumes every key, including Back, so the dialog cannot be closed by key.
          return true;
        }
      });

      AlertDialog dialog = builder.create();
      dialog.show();

      return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      mToolbarTitleTextView.setText(title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      mProgressBar.setProgress(newProgress);

      // Compares against getMax rather than 100, so a layout max other than 100 still hides the
      // bar when progress reaches it.
      if (mProgressBar.getProgress() == mProgressBar.getMax()) {
        mProgressBar.setVisibility(View.GONE);
      }

      super.onProgressChanged(view, newProgress);
    }
  }
}
