/*
 * Reports whether device verification succeeded, or gives an error code and message.
 */
package com.rendara.speech;

/**
 * 设备校验回调
 */
public interface YushuVerifyCallback {
    void onSuccess();

    void onError(int code, String message);
}
