/*
 * Opens each listed customer page in the app's assets and checks that it has a title, unless it is
 * a script, and that it contains a marker string such as a delegate call, a link to another page
 * or a JavaScript function the screens call.
 */
package com.elvevio.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void everyPageTheScreensNameIsThereWithItsTitleAndHooks() throws IOException {
        // Each row pairs a path under html/customer/ with text that must appear in that file; rows
        // that only need a title use <title> itself.
        String[][] pages = {
                {"index.html", "<title>"},
                {"login.html", "delegate.goIndex()"},
                {"me/me.html", "../login.html"},
                {"order/select_track.html", "input_order_now.html"},
                {"order/input_order_now.html", "submitOrder()"},
                {"order/input_order.html", "submitOrder()"},
                {"order/select_address.html", "function save()"},
                {"order/order_ok.html", "function save()"},
                {"order/wait_order.html", "order_detail.html"},
                {"order/order_detail.html", "window.finishPhonePay"},
                {"order/order_trace.html", "<title>"},
                {"order/price_detail.html", "<title>"},
                {"order/order_list.html", "delegate.toDetail("},
                {"order/order.js", "order_ok.html?orderNo="},
        };
        for (String[] page : pages) {
            Scanner scanner = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("html/customer/" + page[0]), "UTF-8");
            // The \A delimiter matches only at the start of input, so next returns the whole file
            // as one token.
            String html = scanner.useDelimiter("\\A").next();
            scanner.close();
            assertTrue(page[0], (html.contains("<title>") || page[0].endsWith(".js")) && html.contains(page[1]));
        }
    }
}
