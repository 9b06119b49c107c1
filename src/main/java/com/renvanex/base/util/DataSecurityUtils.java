/*
 * Builds a URL-encoded "Shield" Authorization header for a POST request. The body's SHA-256 hex
 * digest is Base64-encoded and joined by newlines with the key, a timestamp, a random nonce, the
 * method and the path. That string is signed with HMAC-SHA256 using the secret, and the signature
 * goes into the header with the same key, time and nonce. Time and nonce are new on each call, so
 * identical inputs give different headers.
 */
package com.renvanex.base.util;

import com.renvanex.ymnsdk.util.security.Base64;
import com.renvanex.ymnsdk.utilslib.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DataSecurityUtils {
    public DataSecurityUtils() {
    }
    /**
     * @param key 请求公钥
     * @param secret 请求密匙
     * @param path 当前请求路径
     * @param body 请求data_body数据包
     * @return 返回URL编码后的Authorization标头
     */
    public static String getSign(String key, String secret, String path, byte[] body)throws UnsupportedEncodingException {
        String data_hex = SecurityUtil.getSHA256(body);
        // Base64 is applied to the UTF-8 bytes of the hex text, not to the raw digest.
        String base64_sha256_data_hex = Base64.encode(data_hex.getBytes("utf-8"));
        String timeStr = getRFC3339();
        String uuidMd5 = uuidMd5();
        //计算签名
        StringBuffer sig_str = new StringBuffer("Shield")
                .append("\n")
                .append(key)
                .append("\n")
                .append(timeStr)
                .append("\n")
                .append(uuidMd5)
                .append("\n")
                .append("POST")
                .append("\n")
                .append(path)
                .append("\n")
                .append("")//第七个参数为空
                .append("\n")
                .append(base64_sha256_data_hex);
        // The signature covers the platform-default-charset bytes of the eight-line string.
        String sign_sha256 = SecurityUtil.sha256_HMAC(sig_str.toString().getBytes(), secret);
        //签名 Authorization 标头
        StringBuffer authorization = new StringBuffer("Shield");
        // The header carries the same time and nonce that were signed.
        authorization.append(" ")
                .append("RequestKey=").append(key).append(",")
                .append("RequestTime=").append(timeStr).append(",")
                .append("Nonce=").append(uuidMd5).append(",")
                .append("Signature=").append(sign_sha256);
        String encodedAuthorization;
        try {
            encodedAuthorization = com.renvanex.ymnsdk.util.security.SecurityUtil.getInstance().urlEncode(authorization.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // If URL encoding fails, the caller gets an empty string rather than an exception.
            encodedAuthorization = "";
        }
        return encodedAuthorization;
    }

    //生成uuid 的Md5
    private static String uuidMd5() {
        // A dashless random UUID plus the current milliseconds, hashed with MD5, gives a fresh
        // nonce for each call.
        String data = UUID.randomUUID().toString().replace("-","") + System.currentTimeMillis();
        return SecurityUtil.md5(data);
    }

    /**
     * 使用SystemUtils.getRFC3339()获取时间
     */
    public static String getRFC3339() {
        String rfc3339 = "";
        try {
            // If formatting fails, the empty string is used in both the signed string and the
            // header.
            rfc3339 = SystemUtils.getRFC3339(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rfc3339;
    }


}
