/*
 * These Robolectric tests cover AudioModule sending microphone audio to a WebSocket server, and
 * they reach the socket client in its realTimeAudioPlugin by reflection. One test connects to a
 * local audio server from StandInServers. It checks the stop reply before and after recording, the
 * WAV description returned for the first message, and that stopping recording keeps the same
 * socket object. The other test points at a port that accepts connections and hangs up at once,
 * and counts the reconnect attempts.
 */
package com.example.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.StandInServers;
import io.dcloud.host.UniRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    private final UniRuntime runtime = new UniRuntime();

    /**
     * Reads the private webSocketClient field of the module's plugin, which the tests need in
     * order to inspect the socket and close the client.
     */
    private AudioWebSocketClient client() {
        return ReflectionHelpers.getField(((AudioModule) runtime.module("AudioModule")).realTimeAudioPlugin, "webSocketClient");
    }

    @Test
    public void microphoneAudioGoesOutAsWavMessages() throws Exception {
        runtime.grant(Manifest.permission.RECORD_AUDIO);
        JSONObject options = new JSONObject();
        options.put("url", StandInServers.start().get("audio"));
        runtime.call("AudioModule", "startSocket", options, "@messages");
        // Stopping before startAudio is answered on the second callback with the not-initialized
        // text.
        runtime.call("AudioModule", "stop", "@stopped", "@notStarted");
        assertEquals("录音未初始化", runtime.callback("notStarted").last());

        runtime.call("AudioModule", "startAudio", "@started", "@failed");
        assertEquals("录音开始", runtime.callback("started").last());
        UniRuntime.Callback messages = runtime.callback("messages");
        assertTrue(runtime.await(messages, 1, 10000));
        // The first message payload is a JSON string whose content is itself JSON, so it is parsed
        // twice to reach the WAV fields.
        JSONObject wav = JSONObject.parseObject((String) JSONObject.parse(messages.payloads.get(0)));
        assertEquals("RIFF/WAVE", wav.getString("format"));
        assertEquals(16000, wav.getIntValue("sampleRate"));
        assertEquals(16, wav.getIntValue("bitsPerSample"));
        // At least 6400 / 3 - 2 = 2131 data bytes must be reported for that first message.
        assertTrue(wav.getIntValue("dataBytes") >= 6400 / 3 - 2);
        // A peak above 2000 shows that non-silent sample values reached the server.
        assertTrue(wav.getIntValue("peak") > 2000);

        // The socket object is read before stop and compared after a 500 ms wait, so stopping
        // recording must not replace the connection object.
        Object socket = ReflectionHelpers.getField(client(), "webSocket");
        runtime.call("AudioModule", "stop", "@stopped", "@notStarted");
        assertEquals("录音已停止", runtime.callback("stopped").last());
        assertTrue(runtime.callback("failed").payloads.isEmpty());
        // A condition that is never true makes waitUntil simply wait the full 500 ms.
        runtime.waitUntil(() -> false, 500);
        assertSame(socket, ReflectionHelpers.getField(client(), "webSocket"));
    }

    @Test
    public void unreachableServiceIsRetriedOnceASecond() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 picks a free port on the loopback address, with a backlog of 50.
        try (ServerSocket hangsUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted connection is closed at once and counted. The loop ends
                        // when closing the server socket makes accept throw.
                        hangsUp.accept().close();
                        attempts.incrementAndGet();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            JSONObject options = new JSONObject();
            options.put("url", "ws://translator.example:" + hangsUp.getLocalPort() + "/audio");
            runtime.call("AudioModule", "startSocket", options, "@messages");
            // Over 1.5 s, retrying once a second gives between one and three connections, which is
            // the range the final assertion allows.
            runtime.waitUntil(() -> false, 1500);
            // The client is closed inside the try, before the server socket closes, so that no
            // further retries happen during the count.
            client().close();
        }
        assertTrue("attempts: " + attempts, attempts.get() >= 1 && attempts.get() <= 3);
    }
}
