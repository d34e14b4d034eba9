/*
 * Follows login from both screens: a login.html start in DetailActivity or MainActivity opens
 * LoginActivity, whose delegate goIndex loads index.html, and an index.html start closes it. It
 * then checks what main does when login.html starts again afterwards, and that a LoginActivity
 * alert answers at once.
 */
package com.elvevio.client.activity;

import static com.elvevio.client.activity.MainActivityTest.BASE;
import static com.elvevio.client.activity.MainActivityTest.ME;
import static com.elvevio.client.activity.MainActivityTest.chrome;
import static com.elvevio.client.activity.MainActivityTest.jsResult;
import static com.elvevio.client.activity.MainActivityTest.lastUrl;
import static com.elvevio.client.activity.MainActivityTest.latestDialog;
import static com.elvevio.client.activity.MainActivityTest.pageStarted;
import static com.elvevio.client.activity.MainActivityTest.text;
import static com.elvevio.client.activity.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvevio.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginPageLeadsBackToTheTab() {
        // The detail screen hands a login page to LoginActivity rather than showing it.
        DetailActivity detail = DetailActivityTest.detail(BASE + "me/me.html", 0).get();
        pageStarted(detail, BASE + "login.html");
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Main does the same from its Me tab.
        main.findViewById(R.id.menu_me).performClick();
        pageStarted(main, BASE + "login.html");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // LoginActivity shows login.html from main's intent.
        assertEquals(BASE + "login.html", lastUrl(login));
        ((LoginActivity.LoginWebviewDelegate) shadowOf(webView(login)).getJavascriptInterface("delegate")).goIndex();
        // goIndex comes through the bridge, so the main looper is idled before the load is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "index.html", lastUrl(login));
        // The index page starting ends the login screen.
        pageStarted(login, BASE + "index.html");
        assertTrue(login.isFinishing());

        // Back on the main screen, the login page starting again reopens the tab and uses up the flag.
        pageStarted(main, BASE + "login.html");
        assertEquals(ME, lastUrl(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.getSharedPreferences("Login", Context.MODE_PRIVATE).contains("LoginSuccess"));
    }

    @Test
    public void alertShowsADialog() {
        // Built without an intent, LoginActivity still sets up its WebView and chrome client.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<String> answers = new ArrayList<String>();
        chrome(login).onJsAlert(webView(login), "", "请输入手机号和密码", jsResult(answers));
        assertEquals("请输入手机号和密码", text(latestDialog(), android.R.id.message).toString());
        // The alert confirms without any button press.
        assertEquals(Arrays.asList("confirm"), answers);
    }
}
