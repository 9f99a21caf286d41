/*
 * Signs over a TreeMap copy of the parameters, so the caller's map is left as it was and keys come
 * in String order, with uppercase before lowercase. md5 turns each digest into 32 lowercase hex
 * digits.
 */
package com.pay.vivo;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

// vivo's order signature: the non-empty parameters, keys sorted, as key=value joined with &,
// then & and the MD5 of the cp key, all of it MD5'd
public class SignUtil {
    public static String sign(Map<String, String> params, String cpKey) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // TextUtils.isEmpty treats null and "" alike, so both drop out. A null key, however,
            // makes the TreeMap copy throw.
            if (!TextUtils.isEmpty(entry.getValue())) {
                builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        builder.append(md5(cpKey));
        return md5(builder.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
