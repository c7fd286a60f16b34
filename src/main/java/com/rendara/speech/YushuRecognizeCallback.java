/*
 * Receives per-node recognition and translation results, synthesized speech files, session and
 * text completion, opening, and errors.
 */
package com.rendara.speech;

/**
 * 语音识别与翻译回调
 */
public interface YushuRecognizeCallback {
    void onRecognizeSuccess(int node, String result);

    void onSpeechSuccess(String filePath);

    void onTranslateSuccess(int node, String result);

    void onFinish();

    void onTextFinish();

    void onOpen();

    void onError(int code, String message);
}
