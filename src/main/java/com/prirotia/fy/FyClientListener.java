package com.prirotia.fy;

/**
 * Callbacks arrive on the token thread or on the OkHttp WebSocket thread, not on the main thread.
 */
public interface FyClientListener {

    /**
     * 开始录音
     */
    void onStartRecording();

    /**
     * 返回结果
     *
     * @param partial    是否翻译完成
     * @param context    原文
     * @param tranContent    翻译文
     * @param requestId  requestId
     * @param messageId  messageId
     */
    void onResult(boolean partial, String context, String tranContent, String requestId, String messageId);

    /**
     * 返回状态
     */
    void onStatus(int status, Object... values);

}
