/*
 * Bridges translation-client callbacks to the hosting plugin. When the socket opens it posts
 * message 1001 to the supplied Handler, which starts audio capture. Each recognition result is
 * packed into a JSON object, pushed to the registered JS callback if one is set, and also posted
 * to the same Handler as message 1002. Status codes from the server task are only printed.
 */
package com.prirotia.fy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirotia.fy.utils.Constants;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 同声翻译实现类
 */
public class FyAction extends FyClient {
    private static final String TAG = "fyaction";

    private final Handler myHandler;

    /**
     * JS callback set through setMessage. While it is null, results are only logged and posted to
     * the Handler.
     */
    private UniJSCallback message;

    public FyAction(Handler myHandler, String langin, int langout, String imei) {
        super(langin, langout, imei);

        this.myHandler = myHandler;
    }

    @Override
    public void onStartRecording() {
        System.out.println("开始录音");
        myHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onResult(boolean partial, String context, String tranContent, String requestId, String messageId) {
        Message message = new Message();
        message.what = 1002;

        JSONObject jsonObject = new JSONObject();
        // "state" carries the flag exactly as received. FyServerTask passes the negation of the
        // server's partial field, so true here marks a finished segment.
        jsonObject.put("state", partial);
        jsonObject.put("original", context);
        jsonObject.put("translation", tranContent);
        jsonObject.put("messageId", messageId);
        jsonObject.put("requestId", requestId);

        Log.d(TAG, "onResult: " + jsonObject);

        // invokeAndKeepAlive keeps the callback usable after each call, so one registration
        // receives the whole stream of results.
        if (null != this.message) {
            this.message.invokeAndKeepAlive(jsonObject);
        }

        myHandler.sendMessage(message);
    }

    @Override
    public void onStatus(int status, Object... values) {
        // The catch wraps the indexing into values, whose length depends on what the caller
        // passed.
        try {
            if (status == Constants.RESULT_CODE_NO_TOKEN) {
                System.out.println("获取token失败");
            } else if (status == Constants.RESULT_CODE_SOCKET_FAILED) {
                System.out.println("连接翻译服务端失败，代码: " + values[0] + ", 原因: " + values[1]);
            } else if (status == Constants.RESULT_CODE_SOCKET_CLOSED) {
                System.out.println("WebSocket连接失败:" + values[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(UniJSCallback message) {
        this.message = message;
    }
}
