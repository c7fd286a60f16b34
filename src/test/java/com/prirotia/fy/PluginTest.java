package com.prirotia.fy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.StandInServers;
import io.dcloud.host.UniRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final UniRuntime runtime = new UniRuntime();

    @Before
    public void startServers() throws Exception {
        // StandInServers.start only starts the servers on its first call in the JVM and returns
        // the same URLs afterwards, so calling it before every test costs little.
        StandInServers.start();
        runtime.grant(Manifest.permission.RECORD_AUDIO);
    }

    private void translate(String module) throws Exception {
        runtime.call(module, "startSocket", JSONObject.parseObject("{\"langin\":\"zh\",\"langout\":2,\"imei\":\"860000000000001\"}"));
        runtime.call(module, "onMessage", "@results");
        runtime.call(module, "startRecoding");
        runtime.call(module, "start");
        UniRuntime.Callback results = runtime.callback("results");
        assertTrue(runtime.await(results, 1, 10000));

        JSONObject partial = JSONObject.parseObject(results.payloads.get(0));
        assertFalse(partial.getBooleanValue("state"));
        // The pattern needs a level of 1 or more, so the recorded audio must not be silent; the
        // message argument prints the actual text when the match fails.
        assertTrue(partial.getString("original"), partial.getString("original").matches("zh 音频 \\d+ 字节 音量 [1-9]\\d*"));
        // The expected prefix is the langout value 2 passed in startSocket.
        assertTrue(partial.getString("translation").startsWith("2: audio "));
        assertEquals("1", partial.getString("messageId"));

        // Counting the payloads first makes the wait need a result that arrives after stop, not
        // one of the partials already received.
        int before = results.payloads.size();
        runtime.call(module, "stop");
        assertTrue(runtime.await(results, before + 1, 5000));
        JSONObject last = (JSONObject) results.last();
        assertTrue(last.getBooleanValue("state"));
        // The final result must carry the same requestId as the partial one, so both belong to one
        // recognition request.
        assertEquals(partial.getString("requestId"), last.getString("requestId"));
    }

    @Test
    public void pluginTranslatesMicrophoneAudio() throws Exception {
        translate("plugin");
    }

    @Test
    public void pluginCopyTranslatesMicrophoneAudio() throws Exception {
        translate("pluginCopy");
    }

    @Test
    public void pluginCopyStartedWithoutRecorderKeepsRunning() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            runtime.call("pluginCopy", "startSocket", JSONObject.parseObject("{\"langin\":\"zh\",\"langout\":2,\"imei\":\"860000000000001\"}"));
            runtime.call("pluginCopy", "start");
            // Polls the private audioRecord field by reflection for up to 10 seconds until the
            // module has created its recorder.
            assertTrue(runtime.waitUntil(() -> ReflectionHelpers.getField(runtime.module("pluginCopy"), "audioRecord") != null, 10000));
            // With a condition that never holds, this call only waits out its 300 ms limit,
            // letting the module run before stop.
            runtime.waitUntil(() -> false, 300);
            runtime.call("pluginCopy", "stop");
        } finally {
            // Restored in finally so a failed assertion does not leave the collecting handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the list's string form makes a failure print every exception that was caught.
        assertEquals("[]", crashes.toString());
    }
}
