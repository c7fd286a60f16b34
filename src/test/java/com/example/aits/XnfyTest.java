/*
 * These Robolectric tests drive the xnfy module through UniRuntime, which calls a module method by
 * name and collects what each "@label" callback receives. They cover the echo callback and writing
 * base64 audio to a file and playing it back. They also cover the permission checks for recording
 * and storage, refusal of offline translation without a licence, and streaming microphone chunks
 * until recording stops.
 */
package com.example.aits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.UniRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class XnfyTest {
    private final UniRuntime runtime = new UniRuntime();

    @Test
    public void testCallbackAnswersCodeZero() throws Exception {
        runtime.call("xnfy", "testCallback", "@test");
        assertEquals("testCallback成功!", runtime.answer("test").getString("result"));
    }

    @Test
    public void writtenAudioPlaysToTheEnd() throws Exception {
        // The buffer holds 3200 bytes of one value, so the file read back must match both its
        // length and its content exactly.
        byte[] audio = new byte[3200];
        Arrays.fill(audio, (byte) 7);
        // The arguments are the base64 audio, the callback label and a file name, and the answer's
        // data field holds the path of the written file.
        runtime.call("xnfy", "writeAudio", Base64.getEncoder().encodeToString(audio), "@write", "clip.pcm");
        JSONObject written = runtime.answer("write");
        assertEquals(0, written.getIntValue("code"));
        assertArrayEquals(audio, Files.readAllBytes(new File(written.getString("data")).toPath()));

        // A name that climbs out of the target directory and text that is not base64 must each be
        // answered with code -1.
        runtime.call("xnfy", "writeAudio", "AAAA", "@outside", "../clip.pcm");
        assertEquals(-1, runtime.answer("outside").getIntValue("code"));
        runtime.call("xnfy", "writeAudio", "not base64!", "@malformed", "bad.pcm");
        assertEquals(-1, runtime.answer("malformed").getIntValue("code"));

        // This plays the file just written and expects code 0 together with the completion text.
        runtime.call("xnfy", "palyAudio", written.getString("data"), "@play");
        JSONObject played = runtime.answer("play");
        assertEquals(0, played.getIntValue("code"));
        assertEquals("播放已完成", played.getString("result"));
    }

    /**
     * Sets the all-files-access app op for this app's uid and package on the shadow AppOpsManager,
     * so checkRead sees whichever mode the test chooses.
     */
    private void allFilesAccess(int mode) {
        shadowOf((AppOpsManager) runtime.page.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), runtime.page.getPackageName(), mode);
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        // With nothing granted, each check answers -1 and triggers a permission request: one
        // permission for audio, and three at once for checkRead.
        runtime.call("xnfy", "checkAudio", "@audioDenied");
        assertEquals(-1, runtime.answer("audioDenied").getIntValue("code"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(runtime.page).getLastRequestedPermission().requestedPermissions[0]);
        runtime.call("xnfy", "checkRead", "@readDenied");
        assertEquals(-1, runtime.answer("readDenied").getIntValue("code"));
        assertEquals(3, shadowOf(runtime.page).getLastRequestedPermission().requestedPermissions.length);

        runtime.grant(Manifest.permission.RECORD_AUDIO);
        runtime.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        runtime.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runtime.grant(Manifest.permission.READ_PHONE_STATE);
        runtime.call("xnfy", "checkAudio", "@audioGranted");
        assertEquals(0, runtime.answer("audioGranted").getIntValue("code"));
        // Runtime permissions alone are not enough for checkRead. With all-files access ignored it
        // still answers -1 and opens the settings screen for that access.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        runtime.call("xnfy", "checkRead", "@noAllFiles");
        assertEquals(-1, runtime.answer("noAllFiles").getIntValue("code"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(runtime.page).getNextStartedActivityForResult().intent.getAction());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        runtime.call("xnfy", "checkRead", "@readGranted");
        assertEquals(0, runtime.answer("readGranted").getIntValue("code"));
    }

    @Test
    public void offlineTranslationIsRefusedWithoutLicence() throws Exception {
        // The arguments are the text, the label, the source and target language codes, and a model
        // directory. Without a licence the answer is -1 with the refusal text.
        runtime.call("xnfy", "transTxt", "你好", "@trans", "zh", "en", "/sdcard/models");
        JSONObject refused = runtime.answer("trans");
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals("该设备未授权或没有对应的语言模型", refused.getString("result"));
    }

    @Test
    public void recordingStreamsChunksUntilStopped() throws Exception {
        // Without the permission, start answers -1, and the stopRecording that follows must not
        // fail even though nothing is recording.
        runtime.call("xnfy", "startRecording", "@denied");
        assertEquals(-1, runtime.answer("denied").getIntValue("code"));
        runtime.call("xnfy", "stopRecording");

        runtime.grant(Manifest.permission.RECORD_AUDIO);
        UniRuntime.Callback chunks = runtime.callback("chunks");
        runtime.call("xnfy", "startRecording", "@chunks");
        // Waits up to 5000 ms for two chunk payloads before reading the first one.
        assertTrue(runtime.await(chunks, 2, 5000));
        JSONObject chunk = JSONObject.parseObject(chunks.payloads.get(0));
        assertEquals(1, chunk.getIntValue("code"));
        // Each streamed chunk carries code 1 and 3200 bytes of audio data.
        assertEquals(3200, chunk.getBytes("data").length);
        // The recorder is captured before the repeated start. After stop, that same object must be
        // released, which shows the second start did not leave it running.
        AudioRecord microphone = ReflectionHelpers.getField(runtime.module("xnfy"), "audioRecord");
        runtime.call("xnfy", "startRecording", "@again");

        runtime.call("xnfy", "stopRecording");
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        // The last payload on the chunk callback is the stop notice, with code 0 and the stop
        // text.
        JSONObject stopped = (JSONObject) chunks.last();
        assertEquals(0, stopped.getIntValue("code"));
        assertEquals("停止录音!", stopped.getString("result"));
    }
}
