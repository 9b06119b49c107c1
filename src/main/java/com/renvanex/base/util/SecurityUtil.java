/*
 * Computes SHA-256, MD5 and HMAC-SHA256 and renders each as hex for request signatures. Failures
 * of the platform crypto are rethrown unchecked, so callers handle no checked exceptions.
 */
package com.renvanex.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for request signing, each as lower-case hex.
 */
public class SecurityUtil {

    public static String getSHA256(byte[] data) {
        return digest("SHA-256", data);
    }

    public static String md5(String text) {
        // The text is encoded as UTF-8 first, so the digest does not depend on the platform's
        // default charset.
        return digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256_HMAC(byte[] data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret's UTF-8 bytes are the HMAC key; data is the message.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two hex digits for each byte, a negative byte read as unsigned: -1 gives "ff" and 10
            // gives "0a", so SHA-256 gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
