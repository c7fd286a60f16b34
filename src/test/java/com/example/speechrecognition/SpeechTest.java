/*
 * These Robolectric tests cover the speech module through UniRuntime. The licence server address
 * is written into the yushuverify preferences before each test, and the SpeechUtil singleton is
 * released after. One test shows that an unlicensed device is refused for both phone and Bluetooth
 * audio, that no client credential is saved, and that recognition and synthesis calls fail or stay
 * silent. The other test plays a PCM file through the client's AudioTrack. It checks the bytes
 * played, that the track is released on replay, and the answer for an empty path.
 */
package com.example.speechrecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.alibaba.fastjson.JSONObject;
import com.rendara.bluetoothallapi.utils.SpeechUtil;

import io.dcloud.host.StandInServers;
import io.dcloud.host.UniRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final UniRuntime runtime = new UniRuntime();

    @Before
    public void pointAtLicenceServer() throws Exception {
        // Stores the licence server address under the key credential in the yushuverify
        // preferences, before any module call reads it.
        runtime.pref("yushuverify", "credential", StandInServers.start().get("licence"));
    }

    @After
    public void releaseClient() {
        // Releasing the singleton makes the next test start with a new client instead of one left
        // verified or playing.
        SpeechUtil.releaseInstance();
    }

    @Test
    public void unlicensedDeviceIsRefusedAndSpeechStaysClosed() throws Exception {
        runtime.call("speech", "testCallback", "@test");
        assertEquals(0, runtime.answer("test").getIntValue("code"));
        // closeSco with no SCO connection open must not fail.
        runtime.call("speech", "closeSco");

        // The boolean selects Bluetooth audio. Both answers must carry code -1 and errcode 40301,
        // and their message must contain the same value that appears in the credential file name
        // below.
        runtime.call("speech", "initSpeech", "@phone", false);
        runtime.call("speech", "initSpeech", "@bluetooth", true);
        for (String label : new String[]{"phone", "bluetooth"}) {
            JSONObject refused = runtime.answer(label);
            assertEquals(-1, refused.getIntValue("code"));
            assertEquals(40301, refused.getIntValue("errcode"));
            assertTrue(refused.getString("msg").contains("9774d56d682e549c"));
        }
        // No credential file is written for a refused device, so SslUtil would have no key to
        // load.
        assertFalse(new File(runtime.page.getExternalFilesDir(null), "client9774d56d682e549c").exists());

        // Without a verified connection, recognition and speech-to-text both answer errcode 30004
        // with the unprepared-socket text.
        runtime.call("speech", "startRecognize", "zh", "en", false, "@recognize");
        runtime.call("speech", "startSTT", "zh", "@stt");
        for (String label : new String[]{"recognize", "stt"}) {
            assertEquals(30004, runtime.answer(label).getIntValue("errcode"));
            assertEquals("错误码:30004说明:socket is unprepared!", runtime.answer(label).getString("msg"));
        }
        runtime.call("speech", "stopRecognize");
        runtime.call("speech", "stopSTT");
        runtime.call("speech", "closeSco");
        // Text translation and synthesis send no callbacks at all, and the 300 ms wait gives any
        // late ones time to show up.
        runtime.call("speech", "startTTT", "hello", "en", "zh", "@ttt");
        runtime.call("speech", "startTTS", "hello", "en", false, "@tts");
        runtime.call("speech", "cancelTTS");
        runtime.waitUntil(() -> false, 300);
        assertTrue(runtime.callback("ttt").payloads.isEmpty());
        assertTrue(runtime.callback("tts").payloads.isEmpty());
        runtime.call("speech", "release");
    }

    @Test
    public void pcmFilePlaysThroughTheClient() throws Exception {
        // Verification is run and its answer read but not checked, because playback below does not
        // depend on it.
        runtime.call("speech", "initSpeech", "@verify", false);
        runtime.answer("verify");
        // Writing (byte) i gives a repeating pattern that wraps every 256 bytes, so the bytes
        // played are compared in order.
        byte[] pcm = new byte[12000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        File file = new File(runtime.page.getFilesDir(), "speech.pcm");
        Files.write(file.toPath(), pcm);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every write to any AudioTrack is copied into this buffer, so the comparison sees exactly
        // what was played.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));

        runtime.call("speech", "startPlay", file.getPath(), "@play");
        JSONObject done = runtime.answer("play");
        assertEquals(3, done.getIntValue("code"));
        assertEquals("本次播放已完成", done.getString("msg"));
        assertArrayEquals(pcm, played.toByteArray());
        // The client's AudioTrack is captured after the first playback, and a second playback must
        // leave it released.
        Object client = ReflectionHelpers.getField(SpeechUtil.getInstance(runtime.page), "mSpeechClient");
        AudioTrack track = ReflectionHelpers.getField(client, "audioTrack");
        runtime.call("speech", "startPlay", file.getPath(), "@again");
        assertEquals(3, runtime.answer("again").getIntValue("code"));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        // An empty path is answered with errcode 30002.
        runtime.call("speech", "startPlay", "", "@empty");
        assertEquals(30002, runtime.answer("empty").getIntValue("errcode"));
        runtime.call("speech", "stopPlay");
    }
}
