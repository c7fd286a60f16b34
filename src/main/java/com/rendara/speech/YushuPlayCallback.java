/*
 * Reports the end of playback: success, or an error code with a message.
 */
package com.rendara.speech;

/**
 * 播放回调
 */
public interface YushuPlayCallback {
    void onSuccess();

    void onError(int code, String message);
}
