/*
 * Tests MainActivity under Robolectric and provides the shared helpers the other activity tests
 * import: constants for the asset page URLs, lookups of the WebView, its clients and bridge, a
 * fake page start, a recording JsResult, and dialog and tab checks. The tests cover the start page
 * and location request, tab switching, handing other pages to DetailActivity, back and exit,
 * JavaScript dialogs and titles, and reloading on return.
 */
package com.elvevio.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvevio.client.R;
import com.elvevio.client.delegate.MainWebviewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String BASE = "file:///android_asset/html/customer/";
    /**
     * The page main loads at start and that the home tab returns to.
     */
    static final String HOME = BASE + "order/select_track.html?callType=NOW&fromType=INDEX";
    static final String ORDER_LIST = BASE + "order/order_list.html";
    static final String ME = BASE + "me/me.html";

    static WebView webView(Activity activity) {
        // Every screen under test puts its WebView under R.id.webview.
        return (WebView) activity.findViewById(R.id.webview);
    }

    static String lastUrl(Activity activity) {
        // Robolectric records the last URL given to loadUrl, including javascript: URLs, which is
        // how the tests see JavaScript calls.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Tells the screen's WebViewClient that a page starts, as the WebView does. */
    static void pageStarted(Activity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Idling makes anything the client posted run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    /** A JsResult that records a confirmed answer in answers (Robolectric's shadow records a cancel). */
    static JsResult jsResult(final List<String> answers) {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answers.add("confirm");
            }
        });
    }

    static AlertDialog latestDialog() {
        // The screens use the support AlertDialog, so the latest dialog is cast to it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    static void assertSelected(Activity activity, int menuId, int iconId) {
        TextView menu = (TextView) activity.findViewById(menuId);
        // A selected tab has the selected colour and its top drawable made from iconId; index 1 of
        // getCompoundDrawables is the top one.
        assertEquals(activity.getResources().getColor(R.color.colorBottomMenuSelected), menu.getCurrentTextColor());
        assertEquals(iconId, shadowOf(menu.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    static MainWebviewDelegate delegate(MainActivity activity) {
        return (MainWebviewDelegate) shadowOf(webView(activity)).getJavascriptInterface("delegate");
    }

    @Test
    public void startShowsHomeAndAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Start loads HOME with the home tab selected; the dialog's positive button then asks for
        // fine and coarse location in that order.
        assertEquals(HOME, lastUrl(activity));
        assertSelected(activity, R.id.menu_home, R.drawable.i_home_selected);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tabsLoadTheirPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View toolbar = activity.findViewById(R.id.toolbar);

        activity.findViewById(R.id.menu_order).performClick();
        // The order tab loads the order list and hides the toolbar once that page starts.
        pageStarted(activity, ORDER_LIST);
        assertEquals(ORDER_LIST, lastUrl(activity));
        assertSelected(activity, R.id.menu_order, R.drawable.i_order_selected);
        assertEquals(View.GONE, toolbar.getVisibility());

        activity.findViewById(R.id.menu_me).performClick();
        // The Me tab loads its page and returns the order tab to the normal colour.
        assertEquals(ME, lastUrl(activity));
        assertSelected(activity, R.id.menu_me, R.drawable.i_me_selected);
        assertEquals(activity.getResources().getColor(R.color.colorBottomMenuNormal),
                ((TextView) activity.findViewById(R.id.menu_order)).getCurrentTextColor());

        activity.findViewById(R.id.menu_home).performClick();
        // The home tab brings the toolbar back.
        pageStarted(activity, HOME);
        assertEquals(HOME, lastUrl(activity));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void otherPagesOpenInTheDetailScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String inputOrder = BASE + "order/input_order_now.html";
        // input_order_now starting in main is handed to DetailActivity for a result, with request
        // code WHAT_TO_DETAIL and currentMenu 0 from the home tab.
        pageStarted(activity, inputOrder);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(inputOrder, started.intent.getStringExtra("url"));
        assertEquals(0, started.intent.getIntExtra("currentMenu", -1));
        assertEquals(MainActivity.WHAT_TO_DETAIL, started.requestCode);

        activity.findViewById(R.id.menu_order).performClick();
        String orderDetail = BASE + "order/order_detail.html?orderNo=1";
        // On the order tab, toDetail sends currentMenu 1, and the detail screen loads the given
        // URL.
        delegate(activity).toDetail(orderDetail);
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.intent.getIntExtra("currentMenu", -1));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started.intent).setup().get();
        assertEquals(orderDetail, lastUrl(detail));
    }

    @Test
    public void backGoesBackOffARootThenExitsOnASecondPress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Two history entries let the back control call goBack.
        shadowOf(webView(activity)).pushEntryToHistory(HOME);
        shadowOf(webView(activity)).pushEntryToHistory(ME);

        activity.findViewById(R.id.backTextView).performClick();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        // A full down/up back key pair shows the exit toast and keeps the screen; a second back
        // press right after finishes it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再点一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDialogsAndTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        List<String> answers = new ArrayList<String>();

        // An alert shows the message and confirms at once.
        chrome(activity).onJsAlert(webView, HOME, "已提交", jsResult(answers));
        assertEquals("已提交", text(latestDialog(), android.R.id.message).toString());
        assertEquals(Arrays.asList("confirm"), answers);

        JsResult confirm = jsResult(answers);
        chrome(activity).onJsConfirm(webView, HOME, "取消订单？", confirm);
        assertEquals("特别提示", text(latestDialog(), R.id.alertTitle).toString());
        // The neutral button cancels the confirm, which the shadow records.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // Titles go to the toolbar title text.
        chrome(activity).onReceivedTitle(webView, "下单选车");
        assertEquals("下单选车", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void returningReloadsThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop and restart cycle reloads the current page once.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(webView(controller.get())).getReloadInvocations());
    }
}
