/*
 * Checks both payment helpers with known inputs: the Alipay order map, its encoded string and its
 * RSA signatures verified against a freshly generated key pair, then the WeChat MD5 signature and
 * nonce format.
 */
package com.elvevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.elvevio.client.alipay.OrderInfoUtil2_0;
import com.elvevio.client.wxapi.WXPayUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PaySignTest {

    @Test
    public void alipayOrderIsEncodedAndSignedOverSortedPlainPairs() throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("out_trade_no", "42");
        // The space and & in the subject test escaping in both the JSON and the order string.
        data.put("subject", "订单 42&");
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap("app1", data);
        JSONObject bizContent = new JSONObject(params.get("biz_content"));
        assertEquals("QUICK_MSECURITY_PAY", bizContent.getString("product_code"));
        assertEquals("订单 42&", bizContent.getString("subject"));
        assertEquals("alipay.trade.app.pay", params.get("method"));
        assertEquals("RSA2", params.get("sign_type"));
        assertTrue(params.get("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        String orderParam = OrderInfoUtil2_0.buildOrderParam(params);
        // Seven fields give seven pairs; the & in the subject is escaped inside biz_content, so it
        // adds no split.
        assertEquals(7, orderParam.split("&").length);
        assertTrue(orderParam.contains("biz_content=" + URLEncoder.encode(params.get("biz_content"), "UTF-8")));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // A new 2048-bit key is encoded as Base64 PKCS#8, the form getSign decodes.
        String key = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        // Inserting b before a, and putting & in a value, shows that getSign sorts keys and leaves
        // values unencoded, which gives the double & below.
        Map<String, String> signed = new LinkedHashMap<String, String>();
        signed.put("b", "x y");
        signed.put("a", "订单&");
        // Both digests are checked: SHA256withRSA when rsa2 is true, SHA1withRSA otherwise.
        for (boolean rsa2 : new boolean[]{true, false}) {
            String sign = OrderInfoUtil2_0.getSign(signed, key, rsa2);
            Signature verifier = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            verifier.initVerify(pair.getPublic());
            verifier.update("a=订单&&b=x y".getBytes("UTF-8"));
            assertTrue(sign.startsWith("sign="));
            // The signature is recovered by dropping sign=, URL-decoding, then Base64-decoding.
            assertTrue(verifier.verify(Base64.decode(URLDecoder.decode(sign.substring(5), "UTF-8"), Base64.DEFAULT)));
        }
        // The placeholder key signs nothing, and the SDK refuses the order.
        assertEquals("sign=", OrderInfoUtil2_0.getSign(signed, "YOUR_RSA_PRIVATE_KEY", true));
    }

    @Test
    public void wechatSignIsUpperCaseMd5OfSortedFilledPairsAndKey() {
        SortedMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put("noncestr", "abc");
        parameters.put("appid", "wx1");
        // An empty prepayid must be left out of the signed text.
        parameters.put("prepayid", "");
        // MD5 of "appid=wx1&noncestr=abc&key=YOUR_WX_API_KEY"
        assertEquals("22CA3478EC3DEAB6E16D49792C455FA0", WXPayUtil.generateSign(parameters));

        String nonce = WXPayUtil.generateRandomString();
        assertTrue(nonce.matches("[A-Za-z0-9]{32}"));
        // Two nonces differing is overwhelmingly likely, not certain.
        assertNotEquals(nonce, WXPayUtil.generateRandomString());
    }
}
