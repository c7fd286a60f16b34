/*
 * Provides an MD5 helper that returns a lowercase hex digest, plus integer result codes for the
 * translation service. Each code has its own value, so a caller can tell a missing token, a failed
 * socket and a closed socket apart.
 */
package com.prirotia.fy.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Constants {

    /**
     * 计算字符串的MD5摘要（小写十六进制）
     *
     * @param input 输入的字符串
     */
    public static String md5(String input) {
        byte[] bytes;
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // on platforms with different defaults. A null input throws here, because it is not
            // caught.
            md.update(input.getBytes());
            bytes = md.digest();
            for (byte b : bytes) {
                // Masking with 0xff maps a signed byte into the range 0 to 255, so byte -1 becomes
                // "ff". The 16 digest bytes give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }


    /** No token from the translation service. */
    public static final int RESULT_CODE_NO_TOKEN = 10001;

    /** The translation socket failed. */
    public static final int RESULT_CODE_SOCKET_FAILED = 10002;


    /** The translation socket closed. */
    public static final int RESULT_CODE_SOCKET_CLOSED = 10003;


}
