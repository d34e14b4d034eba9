/*
 * Builds an Alipay app-pay order: buildOrderParamMap wraps the caller's business fields in the
 * fixed request fields, buildOrderParam turns that map into the URL-encoded order string, and
 * getSign signs it with an RSA private key. The two string builders read the same map separately:
 * the order string keeps the map's own iteration order and encodes values, while the signed text
 * sorts pairs by key and leaves values raw. Both go through join and encode.
 */
package com.elvevio.client.alipay;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付宝APP支付的订单参数和签名
 */
public class OrderInfoUtil2_0 {

    /**
     * 订单参数：app_id、biz_content等
     */
    public static Map<String, String> buildOrderParamMap(String appId, Map<String, String> data) {
        // Copying keeps the caller's map unchanged; a product_code already in data is replaced.
        Map<String, String> bizContent = new HashMap<String, String>(data);
        bizContent.put("product_code", "QUICK_MSECURITY_PAY");

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        // The business fields travel as one JSON string, so URL encoding later escapes it as a
        // single value.
        params.put("biz_content", new JSONObject(bizContent).toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "RSA2");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    /**
     * 订单参数串：key=value以&连接，value做URL编码
     */
    public static String buildOrderParam(Map<String, String> map) {
        return join(map, true);
    }

    /**
     * 签名：参数按key排序，不编码，以&连接后用RSA私钥签名（rsa2为SHA256withRSA，否则SHA1withRSA）
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        // Sorting by key before joining makes the signed text independent of map order, e.g. {b=x
        // y, a=1} is signed as a=1&b=x y.
        String content = join(new TreeMap<String, String>(map), false);

        String sign = "";
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
            signature.update(content.getBytes("UTF-8"));
            sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // 私钥不可用时签名为空，支付宝会拒绝该订单
            Log.e("alipay", "sign failed", e);
        }
        // The Base64 signature can hold +, / and =, so it is URL-encoded; after a failure this
        // returns just sign=.
        return "sign=" + encode(sign);
    }

    /**
     * Pairs follow the map's iteration order, which for the HashMap from buildOrderParamMap is
     * unspecified, so getSign passes a TreeMap instead.
     */
    private static String join(Map<String, String> map, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // Spaces become + and & becomes %26, so no value can split a pair.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
