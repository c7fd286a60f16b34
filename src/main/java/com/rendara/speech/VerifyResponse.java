package com.rendara.speech;

/**
 * The licence server's answer, read by Gson: code 0 carries the credential in value (base64).
 */
public class VerifyResponse {
    /**
     * Gson fills these fields by name, so renaming a field breaks parsing.
     */
    public int code;
    public String message;
    public String value;
}
