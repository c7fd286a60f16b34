/*
 * Streams microphone audio to a WebSocket server as short WAV clips. startListening opens a 48 kHz
 * mono 16-bit AudioRecord and starts two threads that share the bounded bufferQueue and the
 * volatile isRecording flag. The recording thread copies each read into the queue. The sending
 * thread gathers reads until it has at least 6400 bytes, keeps every third sample to reach 16 kHz,
 * wraps the result in a 44-byte WAV header and sends it through the client built in the
 * constructor. stopListening clears the flag, waits for the threads so the last partial chunk goes
 * out, then releases the recorder and closes the client.
 */
package com.example.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class RealTimeAudioPlugin {

    private static final String TAG = "RealTimeAudioPlugin";

    // 录音参数
    private static final int INPUT_SAMPLE_RATE_IN_HZ = 48000;
    /**
     * The output rate is a third of the input rate, so compressAudio steps over 3 samples (6
     * bytes) for each sample it keeps.
     */
    private static final int OUTPUT_SAMPLE_RATE_IN_HZ = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BYTES_PER_SAMPLE = 2; // 16-bit = 2 bytes
    private static final int SAMPLE_BITS = 16;
    /**
     * At 48 kHz, 16-bit mono, audio runs at 96000 bytes per second, so 6400 bytes is about 66.7
     * ms; after downsampling, a chunk of exactly 6400 bytes becomes 2132 bytes.
     */
    private static final int CHUNK_SIZE = 6400; // 每块发送的原始字节数

    private Context context;
    private AudioRecord audioRecord = null;
    /**
     * One client serves the plugin's whole lifetime: the sending thread calls sendMessage on it
     * and stopListening closes it.
     */
    private AudioWebSocketClient webSocketClient;
    private volatile boolean isRecording = false;
    /**
     * Each element is one copied read, up to 1024 of them; offer does not block, so a read is
     * dropped when the queue is full. The recording thread fills it and the sending thread drains
     * it.
     */
    private LinkedBlockingQueue<byte[]> bufferQueue = new LinkedBlockingQueue<>(1024);
    private Thread recordingThread = null;
    private Thread sendingThread = null;

    /**
     * onMessageReceived goes only to the WebSocket client, for messages coming back from the
     * server.
     */
    public RealTimeAudioPlugin(Context context, String serverUrl, UniJSCallback onMessageReceived) {
        this.context = context;
        webSocketClient = new AudioWebSocketClient(serverUrl, onMessageReceived);
        Log.d(TAG, "Constructor: Plugin initialized with WebSocket client.");
    }

    /**
     * Returns as soon as both threads are started, so onStart reports only that capture began, not
     * that any audio was sent.
     */
    @UniJSMethod(uiThread = false)
    public void startListening(UniJSCallback onStart, UniJSCallback onError) {
        try {
            Log.d(TAG, "startListening: Attempting to initialize AudioRecord.");

            // The device's minimum buffer for this format is also the size of every read, so the
            // size of each queued read differs from device to device.
            int bufferSize = AudioRecord.getMinBufferSize(INPUT_SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);

            // 初始化 AudioRecord
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    INPUT_SAMPLE_RATE_IN_HZ,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize
            );

            // A constructor that cannot open the mic leaves the state uninitialized instead of
            // throwing, so the state is checked before any thread starts.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // Reused for every read, which is why each read is copied before it is queued.
                final byte[] tempBuffer = new byte[bufferSize];
                isRecording = true;
                Log.d(TAG, "startListening: AudioRecord initialized successfully. Starting recording thread.");

                // 采集线程
                recordingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "recordingThread: Started recording.");
                        audioRecord.startRecording(); // 开始录制音频

                        // isRecording is volatile: stopListening clears it on another thread to end
                        // the loop.
                        while (isRecording) {
                            int read = audioRecord.read(tempBuffer, 0, tempBuffer.length); // 读取音频数据
                            if (read > 0) {
                                Log.d(TAG, "recordingThread: Read " + read + " bytes from microphone.");
                                // The copy is needed because tempBuffer is overwritten by the
                                // next read; it holds only the bytes this read returned.
                                bufferQueue.offer(Arrays.copyOf(tempBuffer, read)); // 将录制的音频数据添加到队列
                            }
                        }

                        audioRecord.stop(); // 停止录制
                        Log.d(TAG, "recordingThread: Recording stopped.");
                    }
                });

                recordingThread.start();

                // 发送线程
                sendingThread = new Thread(() -> {
                    // Grows by concatenation until it reaches CHUNK_SIZE; reads are never split,
                    // so a chunk can exceed 6400 bytes, e.g. reads of 3840 bytes are sent as one
                    // 7680-byte chunk.
                    byte[] accumulatedBuffer = new byte[0];

                    // Carrying on while the queue is non-empty lets reads queued just before the
                    // flag cleared still be sent. poll does not wait, so while the queue is empty
                    // the loop keeps checking without pausing.
                    while (isRecording || !bufferQueue.isEmpty()) {
                        byte[] buffer = bufferQueue.poll();
                        if (buffer != null) {
                            accumulatedBuffer = concatenateByteArrays(accumulatedBuffer, buffer);

                            // 当数据量达到指定大小时才发送
                            if (accumulatedBuffer.length >= CHUNK_SIZE) {
                                // Example: 7680 bytes at ratio 3 give (int)(7680 / 6) * 2 = 2560
                                // bytes, which is 1280 samples at 16 kHz.
                                byte[] processedBuffer = compressAudio(accumulatedBuffer, INPUT_SAMPLE_RATE_IN_HZ, OUTPUT_SAMPLE_RATE_IN_HZ);

                                // 生成 WAV 数据并发送
                                byte[] wavData = encodeWAV(processedBuffer, INPUT_SAMPLE_RATE_IN_HZ, OUTPUT_SAMPLE_RATE_IN_HZ,  BYTES_PER_SAMPLE * 8, SAMPLE_BITS);
                                // Each message is a complete WAV file with its own header, so
                                // every chunk can be decoded on its own.
                                webSocketClient.sendMessage(wavData); // 发送 WAV 数据
                                logBinaryData(accumulatedBuffer,wavData);
                                Log.d(TAG, "wavData: Sent message of size " + wavData.length);

                                // The whole accumulation was sent, so nothing carries over into
                                // the next chunk.
                                accumulatedBuffer = new byte[0]; // 清空缓冲区
                            }
                        }
                    }


                    // 发送最后剩余的不足一块的数据
                    if (0 < accumulatedBuffer.length) {
                        // 对剩余数据进行压缩和编码
                        byte[] processedBuffer = compressAudio(accumulatedBuffer, INPUT_SAMPLE_RATE_IN_HZ, OUTPUT_SAMPLE_RATE_IN_HZ);
                        // Follows the same path as a full chunk; a remainder shorter than 6 bytes
                        // yields an empty data section, e.g. 4 bytes give (int)(4 / 6) * 2 = 0.
                        byte[] wavData = encodeWAV(processedBuffer, INPUT_SAMPLE_RATE_IN_HZ, OUTPUT_SAMPLE_RATE_IN_HZ,  BYTES_PER_SAMPLE * 8, SAMPLE_BITS);

                        // 尝试发送处理后的最后数据
                        webSocketClient.sendMessage(wavData);
                        logBinaryData(accumulatedBuffer,wavData);
                        Log.d(TAG, "wavData: Sent remaining data of size " + wavData.length);
                    }

                    Log.d(TAG, "sendingThread: Finished processing all chunks.");
                });
                sendingThread.start();

                // Called only after both threads have started; an exception thrown earlier reaches
                // onError instead.
                onStart.invoke("录音开始");
            } else {
                // Released at once so the failed instance holds no native resources; nulling it
                // makes a later stopListening report not-initialized.
                audioRecord.release();
                audioRecord = null;
                onError.invoke("AudioRecord 初始化失败");
                Log.e(TAG, "startListening: AudioRecord initialization failed.");
            }
        } catch (Exception e) {
            onError.invoke(e.getMessage());
            Log.e(TAG, "startListening: Exception occurred: " + e.getMessage(), e);
        }
    }



    @UniJSMethod(uiThread = false)
    public void stopListening(UniJSCallback onStop, UniJSCallback onError) {
        try {
            Log.d(TAG, "stopListening: Attempting to stop listening.");
            // audioRecord is non-null only after a successful start, so stopping twice, or before
            // any start, takes the error branch.
            if (audioRecord != null) {
                isRecording = false;

                if (recordingThread != null && recordingThread.isAlive()) {
                    try {
                        Log.d(TAG, "stopListening: Waiting for recording thread to join.");
                        // Waiting here means audioRecord.stop() has run before release(). The
                        // sender thread is joined too, so it has sent the rest before the client
                        // is closed below.
                        recordingThread.join();
                        sendingThread.join();
                        Log.d(TAG, "stopListening: Recording thread joined.");
                    } catch (InterruptedException e) {
                        Log.e(TAG, "stopListening: Interrupted while waiting for recording thread.", e);
                        // Restores the interrupt status so code further up the call chain can
                        // still see it.
                        Thread.currentThread().interrupt();
                    }
                }

                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "stopListening: AudioRecord released.");

                webSocketClient.close();
                Log.d(TAG, "stopListening: WebSocket client closed.");

                onStop.invoke("录音已停止");
            } else {
                onError.invoke("录音未初始化");
                Log.e(TAG, "stopListening: AudioRecord was not initialized.");
            }
        } catch (Exception e) {
            onError.invoke(e.getMessage());
            Log.e(TAG, "stopListening: Exception occurred: " + e.getMessage(), e);
        }
    }




    /**
     * Puts a 44-byte PCM WAV header in front of audioData. Rate and bit depth are each the smaller
     * of the pair given, so the calls here produce 16000 Hz and 16 bits, a byteRate of 16000 * 2 =
     * 32000 and a blockAlign of 2. The RIFF size is 36 + data length because the first 8 header
     * bytes are not counted.
     */
    private byte[] encodeWAV(byte[] audioData, int originalSampleRate, int processedSampleRate, int sampleBits , int processedSampleBits) {
        int sampleRate = Math.min(originalSampleRate, processedSampleRate);
        int sampleBit = Math.min(sampleBits, processedSampleBits);
        int byteRate = sampleRate * (sampleBit / 8);
        int blockAlign = sampleBit / 8;

        ByteBuffer buffer = ByteBuffer.allocate(audioData.length + 44);
        // RIFF fields are little-endian; writeString puts single bytes, so byte order does not
        // affect the tags.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        writeString(buffer, "RIFF");
        writeInt(buffer, 36 + audioData.length);
        writeString(buffer, "WAVE");

        writeString(buffer, "fmt ");
        // 16 is the fmt chunk size for PCM; the two shorts that follow are format 1 (PCM) and 1
        // channel.
        writeInt(buffer, 16);
        writeShort(buffer, (short) 1);
        writeShort(buffer, (short) 1);
        writeInt(buffer, sampleRate);
        writeInt(buffer, byteRate);
        writeShort(buffer, (short) blockAlign);
        writeShort(buffer, (short) sampleBit);

        writeString(buffer, "data");
        writeInt(buffer, audioData.length);
        buffer.put(audioData);

        return buffer.array();
    }

    /**
     * Downsamples by keeping one sample out of every (int) ratio, with no filtering or averaging.
     * For 6400 bytes going from 48000 to 16000 Hz, ratio is 3, targetSize is (int)(6400 / 6) * 2 =
     * 2132, and samples are read at byte offsets 0, 6, 12 and so on.
     */
    private byte[] compressAudio(byte[] buffer, int inputSampleRate, int outputSampleRate) {
        float ratio = (float) inputSampleRate / outputSampleRate;
        int originalSize = buffer.length;
        // Rounded down to whole 2-byte samples so the output length is always even.
        int targetSize = (int) (originalSize / (ratio * 2)) * 2; // 两字节为一个样本

        byte[] result = new byte[targetSize];
        int readIndex = 0;
        int writeIndex = 0;

        while (readIndex < originalSize && writeIndex < targetSize) {
            // 读取两字节为一组
            ByteBuffer inBuf = ByteBuffer.wrap(buffer, readIndex, BYTES_PER_SAMPLE);
            inBuf.order(ByteOrder.LITTLE_ENDIAN);
            short sample = inBuf.getShort();

            // 写入两字节
            ByteBuffer outBuf = ByteBuffer.wrap(result, writeIndex, BYTES_PER_SAMPLE);
            outBuf.order(ByteOrder.LITTLE_ENDIAN);
            outBuf.putShort(sample);

            // 更新索引
            readIndex += (int) ratio * BYTES_PER_SAMPLE;
            writeIndex += BYTES_PER_SAMPLE;
        }
        return result;
    }


    /**
     * Logs only the two lengths, raw input and sent WAV message; a null audioData is logged as 0.
     */
    private void logBinaryData(byte[] rawData, byte[] audioData) {
        Log.d(TAG, "logBinaryData: Raw data length: " + rawData.length);
        Log.d(TAG, "logBinaryData: Sent data length: " + (audioData != null ? audioData.length : 0));
    }

    /**
     * Every call copies both arrays, so each new read also copies all bytes accumulated before it.
     */
    private byte[] concatenateByteArrays(byte[] array1, byte[] array2) {
        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * Each char is cast to a single byte, which fits the ASCII chunk tags written here.
     */
    private void writeString(ByteBuffer buffer, String value) {
        char[] chars = value.toCharArray();
        for (char c : chars) {
            buffer.put((byte) c);
        }
    }

    /**
     * Byte order comes from the buffer, which encodeWAV sets to little-endian.
     */
    private void writeInt(ByteBuffer buffer, int value) {
        buffer.putInt(value);
    }

    private void writeShort(ByteBuffer buffer, short value) {
        buffer.putShort(value);
    }
}
