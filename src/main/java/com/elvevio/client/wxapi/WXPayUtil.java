/*
 * Makes the 32-character nonce and the MD5 signature that WeChat payment requests carry; the two
 * methods are independent and keep no state besides the fixed key and the random source.
 */
package com.elvevio.client.wxapi;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;

/**
 * 微信支付的随机串和签名
 */
public class WXPayUtil {

    // 商户平台设置的API密钥
    private static final String API_KEY = "YOUR_WX_API_KEY";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * SecureRandom keeps nonces hard to predict.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * 32位随机字符串（字母和数字）
     */
    public static String generateRandomString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 签名：非空参数按key排序以k=v&连接，再接key=API密钥，MD5后转大写
     */
    public static String generateSign(SortedMap<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Null or empty values leave no pair, e.g. prepayid="" is dropped from the text.
            if (entry.getValue() != null && entry.getValue().length() > 0) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        // Each kept pair ends with &, so the key pair follows directly, as in
        // appid=wx1&noncestr=abc&key=...
        sb.append("key=").append(API_KEY);

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps each byte into 0-255 and %02X pads to two digits, so the
                // 16-byte digest becomes 32 uppercase hex characters.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
