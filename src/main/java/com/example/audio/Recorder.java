/*
 * Records audio from a chosen source into a timestamped WAV file under the app's external files
 * directory, and hands each captured batch to a JS callback. startRecordingWrapper checks the
 * permission and the isRecording flag, creates the file and calls startRecordingActual. That
 * method opens the AudioRecord, writes a header with zero lengths and schedules recordActual on
 * recordExecutor. The loop copies each read into bufferQueue, and sendChunksIfReady writes it to
 * the file and invokes the callback. stopRecording clears the flag, waits for the loop, releases
 * the recorder, patches the header lengths and schedules the file's deletion.
 */
package com.example.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 录音
 * <p>
 * Records 16 kHz mono 16-bit audio into a WAV file. Each batch of at most 6400 bytes is
 * written to the file and also passed to a JS callback.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    private volatile boolean isRecording = false;
    /**
     * While true, reads are still taken from the recorder but dropped instead of queued.
     */
    private volatile boolean pauseRecording = false;
    private AudioRecord audioRecord;
    /**
     * Opened in startRecordingActual, written by sendChunksIfReady on the record thread, and
     * closed in stopRecording.
     */
    private FileOutputStream fos;
    private final int sampleRate = 16000;
    /**
     * Set on each start from getMinBufferSize; the AudioRecord gets twice this value, and each
     * read is at most min(this, 6400).
     */
    private int minimumBufferSize;
    private File recordFile;

    /**
     * Runs the capture loop; recordFuture holds the one scheduled task.
     */
    private final ScheduledThreadPoolExecutor recordExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Used only for the delayed deletion of the file.
     */
    private final ScheduledThreadPoolExecutor msgExecutor = new ScheduledThreadPoolExecutor(2);

    private ScheduledFuture<?> recordFuture;

    /**
     * Guarded by synchronizing on itself in the capture loop; it holds copied reads not yet
     * written.
     */
    private final List<byte[]> bufferQueue = new ArrayList<>();
    private final int MAX_CHUNK_SIZE = 6400;

    /**
     * 是否允许录音
     *
     * @param context Context
     * @return boolean
     */
    public boolean canRecording(Context context) {
        try {
            if (context == null) {
                Log.e(TAG, "canRecording: Context is null");
                return false;
            }

            // 检查权限
            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            return permission == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e(TAG, "canRecording: 异常", e);
            return false;
        }
    }

    /**
     * Start Recording Wrapper
     *
     * @param context        Context
     * @param param          Params
     * @param onSuccess      onSuccess
     * @param onRecordMethod onRecordMethod
     */
    public void startRecordingWrapper(Context context, JSONObject param,
                                      UniJSCallback onSuccess,
                                      UniJSCallback onRecordMethod) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // A missing recordSource defaults to -1, which startRecordingActual maps to the
        // microphone.
        final String recordSource = param.getString("recordSource") == null ? "-1" : param.getString("recordSource");

        // Parsed outside the try, so a non-numeric value throws NumberFormatException straight to
        // the caller.
        final int audioSource = Integer.parseInt(recordSource);
        try {
            // A refused permission or a recording already in progress returns quietly, and neither
            // callback is called.
            if (!canRecording(context)) {
                Log.e(TAG, "请允许录音权限");
                return;
            }

            if (isRecording) {
                Log.e(TAG, "正在录音中");
                return;
            }

            prepareRecordingDirectory(context);
            // The file is named by a millisecond timestamp; any file already using that name is
            // removed just below.
            final String recordFileName = System.currentTimeMillis() + ".wav";
            recordFile = new File(getRecordDirPath(context), recordFileName);
            if (recordFile.exists()) {
                boolean deleted = recordFile.delete();
                if (!deleted) {
                    Log.e(TAG, "无法删除现有录音文件");
                }
            }
            boolean created = recordFile.createNewFile();
            if (!created) {
                Log.e(TAG, "无法创建新的录音文件");
            }

            // Built before recording starts, so recordFileLength is read before the 44-byte header
            // is written; recordFile and recordFilePath carry the same path.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("recordFile", recordFile.getAbsolutePath());
            jsonObject.put("recordFilePath", recordFile.getAbsolutePath());
            jsonObject.put("recordFileLength", recordFile.length());
            // If this throws, onSuccess is skipped and the exception is only logged below.
            startRecordingActual(audioSource, onRecordMethod);

            if (onSuccess != null) {
                onSuccess.invoke(jsonObject);
            }

        } catch (Exception e) {
            Log.e(TAG, "总体录音块异常", e);
        }
    }

    private void prepareRecordingDirectory(Context context) throws IOException {
        final String recordDirPath = getRecordDirPath(context);
        final File recordDir = new File(recordDirPath);
        // mkdirs also creates missing parents; if it fails, the IOException ends the start in the
        // wrapper's catch.
        if (!recordDir.exists() && !recordDir.mkdirs()) {
            throw new IOException("无法创建录音目录");
        }
        Log.i(TAG, "startRecording: recordDirPath: " + recordDirPath);
    }

    private String getRecordDirPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/record";
    }

    private void startRecordingActual(int source, UniJSCallback onRecordMethod) throws IOException {
        try {
            minimumBufferSize = AudioRecord.getMinBufferSize(
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // A source of -1 selects the microphone; any other value goes to AudioRecord as given.
            // The buffer is twice the minimum size.
            audioRecord = new AudioRecord(
                    (source != -1) ? source : MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minimumBufferSize * 2);

            fos = new FileOutputStream(recordFile);
            // The placeholder header keeps the audio starting at byte 44; updateWavHeader writes
            // the real sizes at stop.
            writeWavHeader(fos, 0);

            audioRecord.startRecording();
            // Set before the task below is scheduled, so the loop starts with the flag already
            // true.
            isRecording = true;
            resumeRecording();

            if (recordFuture != null) {
                // Any earlier task is cancelled with interruption before the handle is replaced,
                // so only one loop is tracked.
                recordFuture.cancel(true);
            }
            recordFuture = recordExecutor.schedule(() -> recordActual(onRecordMethod), 0, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            // Nothing is recording: what was opened is released, and the caller answers no success.
            Log.e(TAG, "录音异常", e);
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (fos != null) {
                fos.close();
            }
            throw e;
        }
    }

    private void recordActual(UniJSCallback onRecordMethod) {
        // Capped at 6400 bytes per read, which is 200 ms at 16000 Hz × 2 bytes = 32000 bytes per
        // second.
        final byte[] buffer = new byte[Math.min(minimumBufferSize, MAX_CHUNK_SIZE)];

        while (isRecording) {
            final int read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                if (!pauseRecording) {
                    synchronized (bufferQueue) {
                        bufferQueue.add(Arrays.copyOfRange(buffer, 0, read));
                        // Runs after every add. Since each read is at most 6400 bytes, the one
                        // queued read is taken and the queue emptied at once, so each callback
                        // carries a single read.
                        sendChunksIfReady(onRecordMethod);
                    }
                }
            } else {
                // A zero or negative result is an AudioRecord error code; it is logged and the
                // loop keeps reading until the flag clears.
                Log.e(TAG, "录音状态异常,state:" + audioRecord.getState());
            }
        }
        // The queue has already been drained by this point, so this call returns at the empty
        // check.
        sendChunksIfReady(onRecordMethod);
    }

    private void sendChunksIfReady(UniJSCallback onRecordMethod) {
        if (bufferQueue.isEmpty()) return;

        List<byte[]> chunk = new ArrayList<>();
        int currentLength = 0;

        for (byte[] buf : bufferQueue) {
            // Whole reads are taken from the front until the next one would exceed 6400 bytes.
            if (currentLength + buf.length <= MAX_CHUNK_SIZE) {
                chunk.add(buf);
                currentLength += buf.length;
            } else {
                break;
            }
        }

        if (!chunk.isEmpty()) {
            final byte[] combinedBuffer = combineBuffers(chunk);
            // Arrays compare by identity, so removeAll removes exactly the arrays taken, even if
            // another holds equal bytes.
            bufferQueue.removeAll(chunk);

            try {
                // A failed write is only logged; the data still goes to the callback.
                fos.write(combinedBuffer);
            } catch (IOException e) {
                Log.e(TAG, "写入录音文件失败", e);
            }
            // Kept alive because the same callback receives every chunk of the recording.
            onRecordMethod.invokeAndKeepAlive(combinedBuffer);
        }
    }

    /**
     * Concatenates in list order, e.g. two reads of 3200 bytes become one 6400-byte array.
     */
    private byte[] combineBuffers(List<byte[]> chunk) {
        final int totalLength = chunk.stream().mapToInt(buf -> buf.length).sum();
        final byte[] combinedBuffer = new byte[totalLength];
        int offset = 0;
        for (byte[] buf : chunk) {
            System.arraycopy(buf, 0, combinedBuffer, offset, buf.length);
            offset += buf.length;
        }
        return combinedBuffer;
    }

    /**
     * Writes 44 little-endian bytes: the 12-byte RIFF header, the 24-byte fmt chunk and the 8-byte
     * data header. With totalAudioLen 0, the RIFF size is 36 and the data size is 0.
     */
    private void writeWavHeader(FileOutputStream fos, long totalAudioLen) throws IOException {
        byte[] riff = "RIFF".getBytes();
        byte[] format = "WAVE".getBytes();
        byte[] fmt = "fmt ".getBytes();
        byte[] data = "data".getBytes();

        // WAV header data to write
        ByteBuffer header = ByteBuffer.allocate(44);
        header.order(ByteOrder.LITTLE_ENDIAN);

        header.put(riff);
        header.putInt((int) (36 + totalAudioLen));
        header.put(format);
        header.put(fmt);
        header.putInt(16); // Subchunk1Size for PCM
        header.putShort((short) 1); // AudioFormat PCM
        header.putShort((short) 1); // NumChannels mono
        header.putInt(sampleRate); // SampleRate
        header.putInt(sampleRate * 2); // ByteRate
        header.putShort((short) 2); // BlockAlign
        header.putShort((short) 16); // BitsPerSample
        header.put(data);
        header.putInt((int) totalAudioLen);

        fos.write(header.array());
    }

    public void stopRecording(UniJSCallback onStopRecord) {
        final JSONObject jsonObject = new JSONObject();
        // A second stop, or a stop before any start, returns without calling onStopRecord.
        if (!isRecording) {
            Log.e(TAG, "没有录音");
            return;
        }

        try {
            // Clearing the flag first stops the capture loop, which is waited for, so its last read
            // is written before stop() and release() are called.
            isRecording = false;
            // Blocks until recordActual returns; a failure inside it arrives here as an
            // ExecutionException and lands in the catch.
            recordFuture.get();

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            if (fos != null) {
                fos.flush();
                // Forces the data to disk before the file is reopened to patch the header.
                fos.getFD().sync();
                fos.close();
                // File length minus the 44-byte header is the audio size, e.g. one second gives
                // 32044 - 44 = 32000.
                updateWavHeader(recordFile.length() - 44);
            }

            jsonObject.put("event", "stopRecording 成功");
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("event", "stopRecording 失败:" + e.getMessage());
            Log.e(TAG, "录音关闭异常", e);
        } finally {
            Log.i(TAG, "stopRecording: 删除录音文件");
            // The file is always deleted 2 s after stopping, whether or not the stop succeeded; it is
            // this recording's file, even when a new recording has started since.
            final File stoppedFile = recordFile;
            msgExecutor.schedule(() -> {
                if (stoppedFile != null) {
                    try {
                        FileUtils.deleteFile(stoppedFile);
                    } catch (Exception e) {
                        Log.e(TAG, "删除录音文件失败", e);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS);
        }

        // Called after the finally, carrying either the success text or the failure text.
        if (onStopRecord != null) {
            onStopRecord.invoke(jsonObject);
        }
    }

    /**
     * Reads the header back, overwrites the RIFF size at offset 4 and the data size at offset 40,
     * then writes the 44 bytes at the start of the file, where a new RandomAccessFile is
     * positioned. For 32000 bytes of audio these become 32036 and 32000.
     */
    private void updateWavHeader(long totalAudioLen) throws IOException {
        final byte[] header = new byte[44];

        // 读取文件的原始数据
        try (FileInputStream fis = new FileInputStream(recordFile)) {
            fis.read(header);
        }

        // 使用 ByteBuffer 更新文件头字段
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putInt(4, (int) (totalAudioLen + 36)); // 更新总文件大小
        headerBuffer.putInt(40, (int) totalAudioLen);       // 更新数据块大小

        // 写回文件
        try (RandomAccessFile raf = new RandomAccessFile(recordFile, "rw")) {
            raf.write(header);
        }
    }

    private void resumeRecording() {
    }


    public boolean isPauseRecording() {
        return pauseRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }
}
