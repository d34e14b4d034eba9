/*
 * Drives DetailActivity under Robolectric by starting it with url and currentMenu extras and then
 * faking WebView events: page starts, progress, JavaScript dialogs, titles, back presses, tab
 * clicks and payment calls through the delegate bridge. The shared helpers come from
 * MainActivityTest. The payment tests follow a request from phonePay to the
 * javascript:window.finishPhonePay call the screen loads back into the page, for Alipay by polling
 * and for WeChat through WXPayEntryActivity and the pay preferences.
 */
package com.elvevio.client.activity;

import static com.elvevio.client.activity.MainActivityTest.BASE;
import static com.elvevio.client.activity.MainActivityTest.HOME;
import static com.elvevio.client.activity.MainActivityTest.ME;
import static com.elvevio.client.activity.MainActivityTest.assertSelected;
import static com.elvevio.client.activity.MainActivityTest.chrome;
import static com.elvevio.client.activity.MainActivityTest.jsResult;
import static com.elvevio.client.activity.MainActivityTest.lastUrl;
import static com.elvevio.client.activity.MainActivityTest.latestDialog;
import static com.elvevio.client.activity.MainActivityTest.pageStarted;
import static com.elvevio.client.activity.MainActivityTest.text;
import static com.elvevio.client.activity.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvevio.client.R;
import com.elvevio.client.delegate.DetailWebviewDelegate;
import com.elvevio.client.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    static final String ORDER = BASE + "order/";

    /**
     * Runs the screen through setup, so it is resumed and the starting URL is already loaded.
     */
    static ActivityController<DetailActivity> detail(String url, int currentMenu) {
        Intent intent = new Intent().putExtra("url", url).putExtra("currentMenu", currentMenu);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    static DetailWebviewDelegate delegate(DetailActivity activity) {
        // Reads the object the screen registered on its WebView under the JavaScript name
        // delegate.
        return (DetailWebviewDelegate) shadowOf(webView(activity)).getJavascriptInterface("delegate");
    }

    @Test
    public void toolbarFollowsThePage() {
        DetailActivity activity = detail(ORDER + "select_address.html", 0).get();
        View button = activity.findViewById(R.id.button);
        View progressBar = activity.findViewById(R.id.progressBar);
        View bottomBar = activity.findViewById(R.id.bottomNavigationBar);

        // On the address page the top button is shown and enabled, the progress bar stays until
        // progress reaches 100, and a click runs the page's save().
        pageStarted(activity, ORDER + "select_address.html");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        chrome(activity).onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        button.performClick();
        assertEquals("javascript:save()", lastUrl(activity));

        // An order detail page hides the button but keeps its space (INVISIBLE) and shows the
        // bottom tabs.
        pageStarted(activity, ORDER + "order_detail.html?orderNo=1");
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());

        // The waiting page hides the back control and removes the bottom bar entirely.
        pageStarted(activity, ORDER + "wait_order.html?orderNo=1");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.backTextView).getVisibility());
        assertEquals(View.GONE, bottomBar.getVisibility());
    }

    /** Presses back on a detail screen showing url; tells where it went. */
    private static String back(String url, boolean history, int currentMenu) {
        DetailActivity activity = detail(url, currentMenu).get();
        // setCanGoBack fakes whether the WebView has history to return to.
        shadowOf(webView(activity)).setCanGoBack(history);
        activity.onBackPressed();
        // The answer is finish if the screen closed, goBack if WebView history was used, otherwise
        // the URL the screen loaded in place.
        if (activity.isFinishing()) {
            return "finish";
        }
        return shadowOf(webView(activity)).getGoBackInvocations() > 0 ? "goBack" : lastUrl(activity);
    }

    @Test
    public void backRules() {
        // Order detail ignores history and loads the order list.
        assertEquals(ORDER + "order_list.html", back(ORDER + "order_detail.html?orderNo=1", true, 0));
        // Price detail opened from the order tab (currentMenu 1) closes the screen even with
        // history.
        assertEquals("finish", back(ORDER + "price_detail.html?orderNo=1", true, 1));
        // Order confirmation returns to the detail of the same orderNo, whether or not history
        // exists.
        assertEquals(ORDER + "order_detail.html?orderNo=1", back(ORDER + "order_ok.html?orderNo=1", true, 0));
        assertEquals(ORDER + "order_detail.html?orderNo=1", back(ORDER + "order_ok.html?orderNo=1", false, 0));
        // Each input page returns to select_track with its own call type: input_order gives BOOK,
        // input_order_now gives NOW.
        assertEquals(ORDER + "select_track.html?callType=BOOK&fromType=INDEX", back(ORDER + "input_order.html", true, 0));
        assertEquals(ORDER + "select_track.html?callType=NOW&fromType=INDEX", back(ORDER + "input_order_now.html", true, 0));
        // The address page uses WebView history when it exists.
        assertEquals("goBack", back(ORDER + "select_address.html", true, 0));
        // The select_track page closes the screen even with history.
        assertEquals("finish", back(ORDER + "select_track.html?callType=NOW&fromType=INDEX", true, 0));
        // No address yet, as while the first page loads: back leaves the screen.
        assertEquals("finish", back(null, false, 0));
    }

    @Test
    public void tabsReturnHomeOrShowMe() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Main is on the Me tab when the order page opens.
        main.get().findViewById(R.id.menu_me).performClick();
        MainActivityTest.delegate(main.get()).toDetail(ORDER + "order_detail.html?orderNo=1");
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent main started, so the detail screen gets exactly main's extras.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, started.intent).setup().get();
        // An order page shows the order tab selected even though main was on Me.
        assertSelected(activity, R.id.menu_order, R.drawable.i_order_selected);

        activity.findViewById(R.id.menu_home).performClick();
        // The home tab closes the detail screen with result code 9.
        assertTrue(activity.isFinishing());
        assertEquals(9, shadowOf(activity).getResultCode());
        main.pause().stop();
        // Feeding that result back while main is stopped, then resuming, makes main load HOME
        // instead of reloading its page.
        shadowOf(main.get()).receiveResult(started.intent, 9, shadowOf(activity).getResultIntent());
        main.restart().start().resume();
        assertEquals(HOME, lastUrl(main.get()));
        assertEquals(0, shadowOf(webView(main.get())).getReloadInvocations());

        // A fresh detail screen loads the Me page in place on a Me tab click.
        activity = detail(ORDER + "order_detail.html?orderNo=1", 0).get();
        activity.findViewById(R.id.menu_me).performClick();
        assertEquals(ME, lastUrl(activity));
        assertSelected(activity, R.id.menu_me, R.drawable.i_me_selected);
        // An index.html start then closes the screen and reports menuIndex 0 to the caller.
        pageStarted(activity, BASE + "index.html");
        assertTrue(activity.isFinishing());
        assertEquals("0", shadowOf(activity).getResultIntent().getStringExtra("menuIndex"));
    }

    @Test
    public void pageDialogsAndTitle() {
        DetailActivity activity = detail(ORDER + "order_detail.html?orderNo=1", 0).get();
        WebView webView = webView(activity);
        List<String> answers = new ArrayList<String>();

        // An alert shows its message and answers at once, before any button is pressed.
        chrome(activity).onJsAlert(webView, "", "支付成功", jsResult(answers));
        assertEquals("支付成功", text(latestDialog(), android.R.id.message).toString());
        chrome(activity).onJsConfirm(webView, "", "确认支付？", jsResult(answers));
        // A confirm shows a fixed title; its positive button confirms, giving the second entry.
        assertEquals("特别提示", text(latestDialog(), R.id.alertTitle).toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm", "confirm"), answers);

        // Page titles go to the toolbar's title text.
        chrome(activity).onReceivedTitle(webView, "订单详情");
        assertEquals("订单详情", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void alipayAnswerReachesThePage() throws InterruptedException {
        DetailActivity activity = detail(ORDER + "order_detail.html?orderNo=42", 0).get();
        // payType 1 starts the Alipay path with the order fields the page sends.
        delegate(activity).phonePay("{\"payType\":\"1\",\"out_trade_no\":\"42\",\"total_amount\":\"0.01\",\"subject\":\"订单42\"}");
        // The answer arrives asynchronously, so the test polls for up to 30 s (300 × 100 ms),
        // idling the main looper so the answer's message can run.
        for (int i = 0; i < 300 && !lastUrl(activity).startsWith("javascript:"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No Alipay app or server here: the order is never paid, and the status and message come back.
        assertTrue(lastUrl(activity), lastUrl(activity).matches("javascript:window\\.finishPhonePay\\('42', '\\d+', '.+'\\)"));
        // Status 1, which the WeChat test shows as success, must not appear.
        assertFalse(lastUrl(activity).contains("'42', '1'"));
    }

    @Test
    public void wechatAnswerReachesThePage() {
        ActivityController<DetailActivity> controller = detail(ORDER + "order_detail.html?orderNo=42", 0);
        DetailActivity activity = controller.get();
        // payType 2 starts the WeChat path; idling lets the Handler message run.
        delegate(activity).phonePay("{\"payType\":\"2\",\"prepayid\":\"42\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // WeChat answers through WXPayEntryActivity, as the WeChat app sends it.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // send starts WXPayEntryActivity, which Robolectric only records, so the test builds the
        // activity from that intent.
        MMessageActV2.send(activity, args);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(entry.isFinishing());

        // Resuming the detail screen reads WXPay_errCode: 0 becomes status 1 with no message.
        controller.pause().resume();
        assertEquals("javascript:window.finishPhonePay('42', '1', '')", lastUrl(activity));

        SharedPreferences pay = activity.getSharedPreferences("pay", Context.MODE_PRIVATE);
        pay.edit().putInt("WXPay_errCode", -1).commit();
        // errCode -1 gives an empty status and a failure message.
        controller.pause().resume();
        assertEquals("javascript:window.finishPhonePay('42', '', '微信支付失败！')", lastUrl(activity));
        pay.edit().putInt("WXPay_errCode", -2).commit();
        // Loading the page first makes lastUrl show whether resuming adds any JavaScript call.
        webView(activity).loadUrl(ORDER + "order_detail.html?orderNo=42");
        controller.pause().resume();
        // errCode -2 loads nothing, and the key is gone after the resume.
        assertEquals(ORDER + "order_detail.html?orderNo=42", lastUrl(activity));
        assertFalse(pay.contains("WXPay_errCode"));
    }
}
