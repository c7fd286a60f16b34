/*
 * Callback for a text translation request: open, per-node results, finish or error.
 */
package com.rendara.speech;

/**
 * 文本翻译回调
 */
public interface YushuTextTranslateCallback {
    void onError(int code, String message);

    void onFinish();

    void onOpen();

    void onTranslateSuccess(int node, String result);
}
