/*
 * JS-facing module that drives capture and translation. startSocket builds the FyAction, start
 * opens the server connection, and stop sends the end marker and drops the JS callback. When the
 * socket-open message 1001 arrives on the main-looper Handler, it sets isRecording and launches a
 * reader thread. That thread streams 6400-byte microphone reads to the server until the flag is
 * cleared. The recorder is built directly from the fixed 16 kHz mono 16-bit format.
 */
package com.prirotia.fy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UniApp插件
 */
public class pluginCopy extends UniModule {
    private static final String TAG = "plugin";

    public FyAction fyAction;

    /**
     * Shared with the reader thread; stop clears it to end the loop.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);

    private AudioRecord audioRecord;

    private final int sampleRateInHz = 16000;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int bufferSizeInBytes = 6400;

    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (1001 == msg.what) {
                isRecording.set(true);
                // The thread works on the recorder passed here, the one the field held when 1001
                // arrived.
                startRecording(audioRecord, bufferSizeInBytes, isRecording);
            }
        }
    };

    /**
     * 连接WebSocket
     */
    @UniJSMethod
    public void startSocket(JSONObject options) {
        String langin = options.getString("langin");
        int langout = options.getInteger("langout");
        String imei = options.getString("imei");

        fyAction = new FyAction(myHandler, langin, langout, imei);
    }

    @UniJSMethod
    public void startRecoding() {
        initAudioRecord();
    }

    private void initAudioRecord() {
        // The buffer size is exactly 6400 bytes; getMinBufferSize is not consulted.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }

    /**
     * The parameter shadows the field, so the lambda's audioRecord is this argument, not the field
     * reassigned below.
     */
    private void startRecording(AudioRecord audioRecord, int size, AtomicBoolean recording) {
        System.out.println("bufferSizeInBytes=" + size);

        // Puts a new recorder in the field; the thread started below does not use it.
        initAudioRecord();

        new Thread(() -> {
            try {
                byte[] buffer = new byte[size];

                // AudioRecord.startRecording throws IllegalStateException on an uninitialized
                // recorder. The catch prints it, and finally still runs.
                audioRecord.startRecording();

                while (recording.get()) {
                    // Negative return values are error codes and end the loop through the else
                    // branch.
                    int readBytes = audioRecord.read(buffer, 0, size);

                    if (readBytes >= 0) {
                        fyAction.sendVoiceData(buffer);
                        Thread.sleep(50);
                    } else {
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The recorder may be missing or never started, e.g. without the permission.
                if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                if (audioRecord != null) {
                    audioRecord.release();
                }
            }
        }).start();
    }

    @UniJSMethod
    public void destroy() {
    }

    @UniJSMethod
    public void stop() {
        Log.d(TAG, "stop: 关闭录音");
        isRecording.set(false);
        // startSocket must have been called first, because fyAction is dereferenced without a
        // check.
        fyAction.stopRecording();
        fyAction.setMessage(null);
    }

    @UniJSMethod
    public void start() {
        Log.d(TAG, "stop: 开启录音");
        // Same precondition as stop. Capture starts only once the socket-open message arrives.
        fyAction.startRecording();
    }

    @UniJSMethod
    public void onMessage(UniJSCallback message) {
        // Must follow startSocket, since a null fyAction throws here.
        fyAction.setMessage(message);
    }
}
