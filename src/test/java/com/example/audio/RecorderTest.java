/*
 * These Robolectric tests cover Recorder, which with permission writes a WAV file and passes each
 * PCM chunk to a callback. The first test checks the 44-byte header fields against the file length
 * and against the chunks sent. It also checks that starting a new recording removes the previous
 * file. The second test shows that without permission, or with an unknown source, no callback
 * fires and nothing records.
 */
package com.example.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.UniRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final UniRuntime runtime = new UniRuntime();
    private final Recorder recorder = new Recorder();

    @Test
    public void recordsAWavFileChunkByChunk() throws Exception {
        runtime.grant(Manifest.permission.RECORD_AUDIO);
        UniRuntime.Callback started = runtime.callback("started");
        UniRuntime.Callback chunks = runtime.callback("chunks");
        // The arguments are the context, the options, a start callback that receives the
        // recordFilePath, and a callback for audio chunks.
        recorder.startRecordingWrapper(runtime.page, new JSONObject(), started, chunks);
        File file = new File(((JSONObject) started.last()).getString("recordFilePath"));
        assertTrue(runtime.await(chunks, 2, 5000));

        UniRuntime.Callback stopped = runtime.callback("stopped");
        recorder.stopRecording(stopped);
        assertEquals("stopRecording 成功", ((JSONObject) stopped.last()).getString("event"));
        byte[] wav = FileUtils.readBytes(file);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size at offset 4 is the file length minus 8, and the data size at offset 40 is
        // the length minus the 44-byte header. Offset 24 holds the sample rate.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(16000, header.getInt(24));
        // The data must hold at least twice the first chunk's length, matching the two chunks
        // awaited.
        assertTrue(wav.length - 44 >= chunk(chunks, 0).length * 2);
        // The 300 ms pause lets late chunk callbacks arrive before they are summed. Every byte
        // sent must then appear in the file's data section.
        runtime.waitUntil(() -> false, 300);
        int sent = 0;
        for (int i = 0; i < chunks.payloads.size(); i++) {
            sent += chunk(chunks, i).length;
        }
        assertEquals(sent, wav.length - 44);

        UniRuntime.Callback restarted = runtime.callback("restarted");
        recorder.startRecordingWrapper(runtime.page, new JSONObject(), restarted, runtime.callback("more"));
        File next = new File(((JSONObject) restarted.last()).getString("recordFilePath"));
        // After 2.5 s of the second recording, the first file must be gone and the new file must
        // exist.
        runtime.waitUntil(() -> false, 2500);
        assertTrue(!file.exists());
        assertTrue(next.exists());
        recorder.stopRecording(null);
    }

    private static byte[] chunk(UniRuntime.Callback chunks, int index) {
        // Each payload is JSON for a byte array. Wrapping it as the value of key c lets fastjson
        // decode it with getBytes.
        return JSONObject.parseObject("{\"c\":" + chunks.payloads.get(index) + "}").getBytes("c");
    }

    @Test
    public void withoutPermissionOrSourceNothingIsRecorded() throws Exception {
        UniRuntime.Callback started = runtime.callback("started");
        UniRuntime.Callback chunks = runtime.callback("chunks");
        // Before the grant, this start must produce no callbacks at all.
        recorder.startRecordingWrapper(runtime.page, new JSONObject(), started, chunks);
        runtime.grant(Manifest.permission.RECORD_AUDIO);
        // recordSource 9999 is not a usable source, so even with permission no recording starts.
        recorder.startRecordingWrapper(runtime.page, JSONObject.parseObject("{\"recordSource\":\"9999\"}"), started, chunks);
        runtime.waitUntil(() -> false, 300);
        assertTrue(started.payloads.isEmpty());
        assertTrue(chunks.payloads.isEmpty());
        assertTrue(!recorder.isRecording());
    }
}
