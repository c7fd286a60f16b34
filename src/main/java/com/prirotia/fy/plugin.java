/*
 * JS-facing module that drives capture and translation. startSocket builds the FyAction, and
 * startRecoding prepares a 16 kHz mono 16-bit microphone recorder with noise suppression. start
 * opens the server connection, and the socket-open message 1001 arriving on the main-looper
 * Handler sets isRecording and launches a reader thread. That thread streams each read to the
 * server until stop clears the flag, then releases the recorder it began with. onMessage registers
 * the JS callback that receives results.
 */
package com.prirotia.fy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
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
public class plugin extends UniModule {
    private static final String TAG = "plugin";

    /**
     * Null until startSocket is called; start, stop and onMessage do nothing before then.
     */
    public FyAction fyAction;

    /**
     * Shared between the main thread and the reader thread; stop clears it to end the read loop.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);

    private AudioRecord audioRecord;

    private NoiseSuppressor noiseSuppressor;

    private final int sampleRateInHz = 16000;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 6400 bytes of 16-bit mono audio at 16000 Hz is 3200 samples, which is 200 ms per read.
     */
    private final int bufferSizeInBytes = 6400;

    /**
     * Only code 1001 is acted on; other codes, such as FyAction's 1002 results, fall through
     * unhandled.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (1001 == msg.what) {
                isRecording.set(true);
                startRecording(bufferSizeInBytes, isRecording);
            }
        }
    };

    /**
     * 连接WebSocket
     */
    @UniJSMethod
    public void startSocket(JSONObject options) {
        String langin = options.getString("langin");
        // getInteger returns an Integer, so unboxing into int throws if "langout" is absent.
        int langout = options.getInteger("langout");
        String imei = options.getString("imei");

        fyAction = new FyAction(myHandler, langin, langout, imei);
    }

    @UniJSMethod
    public void startRecoding() {
        initAudioRecord();
    }

    private void initAudioRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // ERROR_BAD_VALUE means the device rejects this rate, channel and encoding, so no recorder
        // is created.
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid buffer size for AudioRecord initialization.");
            return;
        }

        // A recorder from an earlier call is released before it is replaced. Its buffer holds a
        // whole read, so the pause between reads does not overrun it.
        releaseAudioRecord();
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, Math.max(minBufferSize, bufferSizeInBytes));

        // Enable noise suppression
        enableNoiseSuppression(audioRecord.getAudioSessionId());

        // The state check comes after suppressor setup, so a failed recorder and its suppressor
        // are released together.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord initialization failed with state: " + audioRecord.getState());
            releaseAudioRecord();
        } else {
            Log.d(TAG, "AudioRecord successfully initialized.");
        }

    }

    private void enableNoiseSuppression(int audioSessionId) {
        noiseSuppressor = NoiseSuppressor.create(audioSessionId);
        // create returns null when the effect cannot attach. Whatever it returns is kept in the
        // field, so releaseAudioRecord can free it.
        if (noiseSuppressor != null && NoiseSuppressor.isAvailable()) {
            noiseSuppressor.setEnabled(true);
            Log.d(TAG, "Noise suppressor enabled.");
        } else {
            Log.w(TAG, "Noise suppressor not available or could not be created.");
        }
    }

    /**
     * Called on the main looper from the Handler. The read loop runs on a new thread so that
     * blocking reads do not stall the UI thread.
     */
    private void startRecording(int bufferSizeInBytes, AtomicBoolean recording) {
        System.out.println("bufferSizeInBytes=" + bufferSizeInBytes);

        byte[] buffer = new byte[bufferSizeInBytes];
        // This session's recorder; startRecoding may put a new one in the field meanwhile.
        AudioRecord audioRecord = this.audioRecord;

        new Thread(() -> {
            try {
                // If startRecoding was never called or its setup failed, the thread only logs, and
                // finally resets the flag.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    Log.d(TAG, "Audio recording started.");

                    while (recording.get()) {
                        // read blocks until data arrives; negative return values are error codes
                        // and end the loop.
                        int readBytes = audioRecord.read(buffer, 0, bufferSizeInBytes);
                        if (readBytes < 0) {
                            Log.e(TAG, "Error reading from AudioRecord: " + readBytes);
                            break;
                        }
                        // Send voice data to your service
                        fyAction.sendVoiceData(buffer);
                        Thread.sleep(50);
                    }
                } else {
                    Log.e(TAG, "AudioRecord is not initialized or is null.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in startRecording", e);
            } finally {
                // Clearing the flag here also covers loops that end on a read error or an
                // exception.
                recording.set(false);
                // The shared field is released only if it still points to this session's recorder,
                // so a newer recorder from startRecoding is left alone.
                if (this.audioRecord == audioRecord) {
                    releaseAudioRecord();
                }
            }
        }).start();
    }

    /**
     * Stops an active recording before releasing it, then nulls both fields, so repeated calls do
     * nothing. It is also callable when nothing was created.
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }


    @UniJSMethod
    public void destroy() {
    }

    @UniJSMethod
    public void stop() {
        Log.d(TAG, "stop: 关闭录音");
        // Clearing the flag lets the reader thread exit at its next loop check; that thread then
        // releases the recorder itself.
        isRecording.set(false);

        if (null != fyAction) {
            fyAction.stopRecording();
            // stopRecording blocks for about a second before this line, so replies to the end
            // marker that arrive in that time still reach the JS callback; later ones do not.
            fyAction.setMessage(null);
        }
    }

    @UniJSMethod
    public void start() {
        Log.d(TAG, "start: 开启录音");

        if (null != fyAction) {
            // The connection is made in the background, and capture begins only when the
            // socket-open message 1001 arrives.
            fyAction.startRecording();
        }
    }

    @UniJSMethod
    public void onMessage(UniJSCallback message) {
        // Must follow startSocket. Each startSocket creates a new FyAction with no callback, so
        // onMessage has to be called again afterwards.
        if (null != fyAction) {
            fyAction.setMessage(message);
        }
    }
}
