/*
 * Runs one translation session. On its executor thread it fetches a token over HTTPS, signing the
 * request with an MD5 of the device id and the secret key. It then opens a WebSocket whose URL
 * carries the token, both languages and a fresh request id. Socket events go to the
 * FyClientListener: open becomes onStartRecording, text frames with a non-empty result become
 * onResult, and close or failure become onStatus codes. Bytes go out through sendVoiceData as
 * binary frames, and closeConnect ends the session with code 1000. The listener must be set before
 * run.
 */
package com.prirotia.fy.task;

import android.util.Log;

import com.prirotia.fy.FyClientListener;
import com.prirotia.fy.bean.FyConfig;
import com.prirotia.fy.utils.Constants;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 同声翻译服务端任务
 */
public class FyServerTask extends BaseFyBean implements Runnable {
    private static final String TAG = "FyServerTask";

    private String token;
    /**
     * Null until connectServer runs, so sendVoiceData needs the socket to have been created first.
     */
    private WebSocket webSocket;

    private FyClientListener fyClientListener;


    public FyServerTask(FyConfig fyConfig) {
        this.fyConfig = fyConfig;

    }

    /**
     * 生成 md5 签名
     *
     * @return 签名
     */
    private String getSign() {
        // The signature is the MD5 of the device id followed by the secret key, sent as the "sign"
        // header.
        return Constants.md5(fyConfig.getImei() + tokenSecretKey);
    }

    /**
     * 获取token
     */
    private String getToken() {
        String url = "https://" + baseUrl + "/language/getToken?imei=" + fyConfig.getImei();

        Request request = new Request.Builder()
                .url(url)
                .header("sign", getSign())
                .get()
                .build();

        // try-with-resources closes the response and its body on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                // The token is the "data" string of the JSON reply; a missing field gives null,
                // which run treats the same as no token.
                String responseStr = Objects.requireNonNull(response.body()).string();
                JSONObject data = JSON.parseObject(responseStr);

                return data.getString("data");
            } else {
                // Non-2xx replies and any exception both produce an empty string rather than
                // throwing, so run reports RESULT_CODE_NO_TOKEN.
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获取链接地址
     *
     * @param token 密钥
     */
    private String getConnectUrl(String token) {
        // Example: langin "en" and langout 2 give "...&from=en&to=2&msgType=translate&requestId="
        // followed by a random UUID, so each connection gets its own request id.
        return "wss://" + baseUrl + "/language/asr?token=" + token
                + "&from=" + fyConfig.getLangin()
                + "&to=" + fyConfig.getLangout()
                + "&msgType=translate"
                + "&requestId=" + UUID.randomUUID().toString();
    }

    /**
     * 连接服务端
     *
     * @param token 密钥
     */
    private void connectServer(String token) {
        Request request = new Request.Builder()
                .url(getConnectUrl(token))
                .build();

        OkHttpClient client = new OkHttpClient();

        // OkHttp connects asynchronously and calls these methods on its own threads, so the
        // listener callbacks do not run on the main thread.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                System.out.println("onClosed=>" + code + "," + reason);
                fyClientListener.onStatus(Constants.RESULT_CODE_SOCKET_CLOSED, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                System.out.println("onFailure=>" + t);
                fyClientListener.onStatus(Constants.RESULT_CODE_SOCKET_FAILED, t);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                System.out.println(text);

                // Each frame is read as JSON holding a "result" object plus top-level requestId
                // and messageId fields.
                JSONObject res = JSON.parseObject(text).getJSONObject("result");
                String requestId = JSON.parseObject(text).getString("requestId");
                String messageId = JSON.parseObject(text).getString("messageId");

                Log.d(TAG, "onMessage: " + text + requestId);

                // An empty result object produces no callback.
                if (res.isEmpty()) {
                    return;
                }

                boolean partial = res.getBoolean("partial");
                String context = res.getString("context");
                String tranContent = res.getString("tranContent");

                // The flag is inverted before forwarding, so the listener's first argument is true
                // when the server marks the segment as not partial.
                fyClientListener.onResult(!partial, context, tranContent, requestId, messageId);
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);

                // Only an opened socket starts audio capture, through FyAction posting message
                // 1001.
                fyClientListener.onStartRecording();
            }
        });
    }

    public void sendVoiceData(byte[] data) {
        // OkHttp queues the frame and returns at once; the boolean it returns is not checked here.
        webSocket.send(ByteString.of(data));
    }

    public void closeConnect() {
        if (null != webSocket) {
            // 1000 is the normal-closure code, and onClosed later reports the close through
            // onStatus.
            webSocket.close(1000, "success");
        }
    }

    @Override
    public void run() {
        token = getToken();

        // A null or empty token ends the task before any socket is opened.
        if (token == null || "".equals(token) || token.isEmpty()) {
            fyClientListener.onStatus(Constants.RESULT_CODE_NO_TOKEN);
            return;
        }

        connectServer(token);
    }

    public void setFyClientListener(FyClientListener fyClientListener) {
        this.fyClientListener = fyClientListener;
    }

}
