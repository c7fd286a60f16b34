/*
 * Keeps one OkHttp WebSocket alive for streaming audio: outgoing binary chunks go through
 * sendMessage, and incoming text is checked as JSON and handed to a JavaScript callback on the
 * main thread. A single-thread scheduler runs the heartbeat, incoming-text handling and delayed
 * reconnects one at a time. The listener recovers by calling reconnect, which swaps the webSocket
 * field that the heartbeat and sendMessage both read; the volatile closed flag, set only by
 * close(), ends that cycle.
 */
package com.example.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket wrapper that keeps sending "ping" every 6 s, reconnects on close or, 1 s later, on
 * failure, until close() is called, and holds at most one unsent binary message.
 */
public class AudioWebSocketClient {
    private static final String TAG = "AudioWebSocketClient";
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Lets the JavaScript callback run on the UI thread rather than on OkHttp's or the scheduler's
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private ScheduledFuture<?> sendHeartScheduledFuture;

    private volatile WebSocket webSocket;

    private OkHttpClient client;
    private UniJSCallback callback;
    private Runnable heartbeatTask;
    private volatile byte[] lastMessage; // 用于存储上次发送失败的消息
    private volatile boolean closed;

    public AudioWebSocketClient(String url, UniJSCallback callback) {
        this.client = new OkHttpClient();
        this.callback = callback;
        reconnect(url);
    }

    /**
     * Opens a new socket for url and points the heartbeat at it. The previous socket is not closed
     * here; onClosing closes it itself, and onFailure comes from a socket that has already failed.
     */
    private void reconnect(String url) {
        if (closed) {
            // close() was called: stay closed and let the scheduler's thread end.
            scheduler.shutdown();
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        webSocket = client.newWebSocket(request, new AudioWebSocketListener());
        startHeartbeat();
    }


    private void startHeartbeat() {
        stopHeartbeat(); // 确保没有重复的心跳任务
        // The task reads the webSocket field on each run, so after a reconnect it pings the newest
        // socket. If send throws, that socket is closed with normal-closure code 1000.
        heartbeatTask = () -> {
            if (webSocket != null) {
                try {
                    // 发送心跳包
                    webSocket.send("ping");
                } catch (Exception e) {
                    Log.e(TAG, "Heartbeat failed: " + e.getMessage(), e);
                    webSocket.close(1000, "Heartbeat failed");
                }
            }
        };

        // 每6秒发送一次ping
        sendHeartScheduledFuture = scheduler.scheduleWithFixedDelay(heartbeatTask,0, 6, TimeUnit.SECONDS);
    }

    private void stopHeartbeat() {
        if (sendHeartScheduledFuture != null) {
            sendHeartScheduledFuture.cancel(false);
        }
        if (heartbeatTask != null) {
            heartbeatTask = null;
        }
    }

    private class AudioWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "WebSocket opened.");
            // 尝试重发上次失败的消息
            if (lastMessage != null) {
                if (sendMessage(lastMessage)) {
                    lastMessage = null; // 重发成功后清除上次失败的消息
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // 处理接收到的字符串消息
            Log.d(TAG, "onMessage: " + text);
            // Parsing is moved onto the scheduler so OkHttp's reader thread is not held; text
            // therefore queues behind any pending heartbeat run.
            scheduler.execute(() -> handleMessage(text));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // 处理接收到的二进制消息
            Log.d(TAG, "Received binary message: " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "WebSocket closing: " + code + " / " + reason);
            // Replying with close completes the closing handshake. reconnect then opens a
            // replacement at once on this listener thread, or after close() shuts the scheduler
            // down instead.
            webSocket.close(1000, null);
            // 尝试重新连接
            reconnect(webSocket.request().url().toString());
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "WebSocket failed: " + t.getMessage(), t);
            // 1秒后尝试重新连接
            if (!scheduler.isShutdown()) {
                scheduler.schedule(() -> reconnect(webSocket.request().url().toString()), 1, TimeUnit.SECONDS);
            }
        }
    }

    private void handleMessage(String text) {
        try {
            // Parsing only checks that the text is JSON: the callback receives it re-serialized as
            // a string, and text that is not JSON is logged and dropped.
            JSONObject jsonResponse = JSON.parseObject(text);
            Log.d(TAG, "handleMessage: " + text);
            mainHandler.post(() -> callback.invokeAndKeepAlive(jsonResponse.toJSONString()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse JSON: " + e.getMessage(), e);
            Log.d(TAG, "Raw message: " + text);
        }
    }


    /**
     * True once OkHttp accepts the frame. On failure, or with no socket yet, data replaces any
     * earlier unsent message, so only the newest chunk is kept for onOpen to resend.
     */
    public boolean sendMessage(byte[] data) {
        if (webSocket != null) {
            try {
                // 发送二进制消息; false means the socket is closing or its queue is full
                if (!webSocket.send(ByteString.of(data))) {
                    throw new IllegalStateException("message not queued");
                }
                // 发送成功后清除上次失败的消息
                lastMessage = null;
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to send message: " + e.getMessage(), e);
                // 发送失败后缓存消息
                lastMessage = data;
                return false;
            }
        } else {
            Log.w(TAG, "WebSocket is not open. Storing message for later.");
            // WebSocket未连接时缓存消息
            lastMessage = data;
            return false;
        }
    }


    /**
     * The client stays closed; its scheduler is shut down once the socket has closed or failed.
     */
    public void close() {
        // Set before closing so the listener callbacks that follow make reconnect shut the
        // scheduler down instead of opening a new socket.
        closed = true;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        stopHeartbeat();

        if (sendHeartScheduledFuture != null) {
            sendHeartScheduledFuture.cancel(false);
        }
    }
}
