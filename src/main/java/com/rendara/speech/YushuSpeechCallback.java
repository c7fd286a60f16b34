/*
 * Reports that a synthesis session opened, each audio file path, completion, and errors.
 */
package com.rendara.speech;

/**
 * 语音合成回调
 */
public interface YushuSpeechCallback {
    void onOpen();

    void onSpeechSuccess(String filePath);

    void onFinish();

    void onError(int code, String message);
}
