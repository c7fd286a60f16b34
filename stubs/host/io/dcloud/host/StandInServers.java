/*
 * Starts the three servers only on the first call in the JVM and returns the same unmodifiable
 * name-to-URL map on every later call, so repeated start calls from test setup reuse them.
 */
package io.dcloud.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

/**
 * Stand-ins for the servers that the modules use and that can't be had here, each answer computed
 * from what the server received:
 * - the translation service of plugin and pluginCopy: https and wss on 127.0.0.1:443 as
 *   translator.example (stubs/hosts maps the name; its certificate goes into the JVM's trust store);
 * - the real-time audio service of AudioModule: a ws URL answering each WAV message;
 * - the speech SDK's licence server, which refuses every device.
 */
public final class StandInServers {
    public static final String TRANSLATOR_HOST = "translator.example";
    private static Map<String, String> urls;

    public static synchronized Map<String, String> start() throws Exception {
        if (urls == null) {
            Map<String, String> started = new LinkedHashMap<>();
            started.put("translator", startTranslator());
            started.put("audio", serve(new AudioDispatcher()).url("/audio").toString().replace("http", "ws"));
            started.put("licence", serve(new LicenceDispatcher()).url("/verify").toString());
            urls = Collections.unmodifiableMap(started);
        }
        return urls;
    }

    private static MockWebServer serve(Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    private static String startTranslator() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(TRANSLATOR_HOST).build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(TRANSLATOR_HOST, certificate.certificate());
        File file = File.createTempFile("translator-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new TranslatorDispatcher());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return "https://" + TRANSLATOR_HOST;
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(JSON.toJSONString(body));
    }

    /** getToken issues a token to a device that signs; asr translates the audio of a known token. */
    static class TranslatorDispatcher extends Dispatcher {
        private final Set<String> tokens = ConcurrentHashMap.newKeySet();

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            HttpUrl url = request.getRequestUrl();
            if (url.encodedPath().equals("/language/getToken")) {
                String imei = url.queryParameter("imei");
                String sign = request.getHeader("sign");
                if (imei == null || imei.isEmpty() || sign == null || sign.isEmpty()) {
                    return json(401, Collections.singletonMap("msg", "imei and sign are required"));
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return json(200, Collections.singletonMap("data", token));
            }
            if (url.encodedPath().equals("/language/asr") && tokens.contains(url.queryParameter("token"))) {
                return new MockResponse().withWebSocketUpgrade(new AsrSession(url));
            }
            return json(url.encodedPath().equals("/language/asr") ? 401 : 404, Collections.singletonMap("msg", "refused"));
        }
    }

    /** Answers each audio message with how much audio came and how loud; {"end":true} gets the last answer. */
    static class AsrSession extends WebSocketListener {
        private final HttpUrl url;
        private long bytes;
        private long level;
        private int messages;

        AsrSession(HttpUrl url) {
            this.url = url;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString audio) {
            boolean end = audio.utf8().equals("{\"end\":true}");
            if (!end) {
                bytes += audio.size();
                ByteBuffer samples = audio.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                double sum = 0;
                int count = audio.size() / 2;
                for (int i = 0; i < count; i++) {
                    sum += Math.pow(samples.getShort(), 2);
                }
                level = count == 0 ? 0 : Math.round(Math.sqrt(sum / count));
            }
            JSONObject result = new JSONObject();
            result.put("partial", !end);
            result.put("context", url.queryParameter("from") + " 音频 " + bytes + " 字节 音量 " + level);
            result.put("tranContent", url.queryParameter("to") + ": audio " + bytes + " bytes level " + level);
            JSONObject answer = new JSONObject();
            answer.put("requestId", url.queryParameter("requestId"));
            answer.put("messageId", String.valueOf(++messages));
            answer.put("result", result);
            webSocket.send(answer.toJSONString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    /** Reads each WAV message's header and samples and answers what it found. */
    static class AudioDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, ByteString wav) {
                    ByteBuffer buffer = wav.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                    JSONObject answer = new JSONObject();
                    answer.put("format", wav.substring(0, 4).utf8() + "/" + wav.substring(8, 12).utf8());
                    answer.put("sampleRate", buffer.getInt(24));
                    answer.put("bitsPerSample", buffer.getShort(34));
                    answer.put("dataBytes", buffer.getInt(40));
                    int peak = 0;
                    for (int i = 44; i + 1 < wav.size(); i += 2) {
                        peak = Math.max(peak, Math.abs(buffer.getShort(i)));
                    }
                    answer.put("peak", peak);
                    webSocket.send(answer.toJSONString());
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(1000, null);
                }
            });
        }
    }

    /** Refuses every device, naming the keys it was sent. */
    static class LicenceDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            JSONObject answer = new JSONObject();
            answer.put("code", 40301);
            try {
                answer.put("message", "device " + JSON.parseObject(request.getBody().readUtf8()).getJSONObject("device").get("keys") + " holds no licence");
            } catch (RuntimeException e) {
                answer.put("message", "unreadable request holds no licence");
            }
            return json(200, answer);
        }
    }
}
