/*
 * Keeps the language and device configuration and starts a fresh FyServerTask for each recording
 * session. The task runs on a one-shot single-thread executor, so the token fetch and socket setup
 * stay off the caller's thread. Audio chunks and the end marker are forwarded to that task, so
 * startRecording must run before sendVoiceData or stopRecording.
 */
package com.prirotia.fy;

import android.util.Log;

import com.prirotia.fy.bean.FyConfig;
import com.prirotia.fy.task.FyServerTask;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同声翻译客户端
 */
public abstract class FyClient implements FyClientListener {
    private static final String TAG = "fyclient";

    private final FyConfig fyConfig;

    /**
     * Replaced on every startRecording call, and null until the first one.
     */
    private FyServerTask fyServerTask;

    public FyClient(String langin, int langout, String imei) {
        fyConfig = new FyConfig(langin, langout, imei);
    }

    /**
     * 建立连接
     */
    private void build() {
        fyServerTask = new FyServerTask(fyConfig);
        fyServerTask.setFyClientListener(this);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(fyServerTask);
        // shutdown lets the already submitted task finish, then lets the executor's thread end.
        executor.shutdown();
    }


    /**
     * 开始录音
     */
    public void startRecording() {
        build();
    }

    /**
     * 结束录音
     */

    public void stopRecording() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The end marker travels as UTF-8 JSON text bytes through the same binary send that
            // carries audio.
            jsonObject.put("end", true);

            fyServerTask.sendVoiceData(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8));

            // The one-second pause gives the server time to answer the end marker before the
            // socket is closed with code 1000.
            Thread.sleep(1000);
            fyServerTask.closeConnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送语音数据
     */
    public void sendVoiceData(byte[] data) {
        Log.d(TAG, "sendVoiceData: " + data);
        fyServerTask.sendVoiceData(data);
    }

}
