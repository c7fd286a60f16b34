/*
 * Runs the script-line protocol by itself: runScriptLine replaces each ${name} with its server
 * URL, then either acts as the device (grant, pref, wait) or calls a module method through call.
 * Modules are created on first use and kept by name, and callbacks are kept by label, so a label
 * used on a later line refers to the same Callback and its payloads. After each call, any new TTS
 * engine is told it is ready. answer and await poll through waitUntil, which advances the main
 * looper, so main-thread work posted by a module runs while the host waits.
 */
package io.dcloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the uni-app runtime, run under Robolectric: one Activity is the page; each module
 * is created once by name and handed a runtime instance of that page; script calls reach
 * {@link UniJSMethod} methods by name, their JSON arguments turned into the parameter types, on the
 * main thread or, for uiThread = false, on the script's second thread. Callbacks print their label
 * and payload as JSON. The device's part: permissions, preferences, a device id, a TTS engine that
 * reports ready, a MediaPlayer that decodes files (16 kHz 16-bit mono: 32 bytes a millisecond) a
 * microphone and external storage.
 */
public class UniRuntime {
    private static final String[] MODULES = {"com.prirotia.fy.plugin", "com.prirotia.fy.pluginCopy",
            "com.example.audio.AudioModule", "com.example.aits.xnfy", "com.example.speechrecognition.speech",
            "com.prirotia.database.DataBaseModule", "com.prirotia.media.SessionModule", "com.prirotia.tts.TTSModule"};

    public final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, UniModule> modules = new HashMap<>();
    private final Map<String, Callback> callbacks = new HashMap<>();
    private final ExecutorService scriptThread = Executors.newSingleThreadExecutor();
    private TextToSpeech readyEngine;

    public UniRuntime() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Every run reports this same ANDROID_ID, whereas a real device has its own value.
        Settings.Secure.putString(page.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File(String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource")));
            // The duration comes from the file size, not from the file's header as a real
            // MediaPlayer reads it: a 32,000-byte file gives 1000 ms, and a file under 32 bytes
            // still gets 1 ms.
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) Math.max(1, file.length() / 32), 0) : null;
        });
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
    }

    /** The device's microphone: it hears a 440 Hz tone, delivered in real time. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private long frames;

        Microphone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
            for (int i = offset; i + 1 < offset + size; i += 2, frames++) {
                short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * frames / sampleRate));
                audioData[i] = (byte) sample;
                audioData[i + 1] = (byte) (sample >> 8);
            }
            try {
                // Sleeping for as long as the bytes would take to record keeps pace with a real
                // microphone: 3200 bytes at 16 kHz is 1600 samples, which is 100 ms.
                Thread.sleep(size * 1000L / (2L * sampleRate));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** A callback of the script, printing each payload behind its label. */
    public static class Callback implements UniJSCallback {
        public final String label;
        public final List<String> payloads = new CopyOnWriteArrayList<>();

        Callback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            // Unlike uni-app, where invoke delivers once and then releases the callback, this stub
            // keeps it, so a later invoke on the same callback still prints.
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            String json = JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
            System.out.println(label + " " + json);
            payloads.add(json);
        }

        public Object last() {
            return JSON.parse(payloads.get(payloads.size() - 1));
        }
    }

    public Callback callback(String label) {
        return callbacks.computeIfAbsent(label, Callback::new);
    }

    public void grant(String permission) {
        shadowOf((Application) page.getApplicationContext()).grantPermissions(permission);
    }

    public void pref(String file, String key, String value) {
        page.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public UniModule module(String name) {
        return modules.computeIfAbsent(name, key -> {
            try {
                for (String className : MODULES) {
                    if (className.endsWith("." + key)) {
                        UniModule module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
                        module.mUniSDKInstance = new UniSDKInstance(page);
                        module.mWXSDKInstance = module.mUniSDKInstance;
                        return module;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalArgumentException("no module " + key);
        });
    }

    /** Calls a module method as the script does; "@label" arguments are callbacks. */
    public void call(String moduleName, String methodName, Object... args) throws Exception {
        UniModule module = module(moduleName);
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getParameterCount() == args.length
                    && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(moduleName + "." + methodName + " with " + args.length + " arguments");
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(args[i], method.getParameterTypes()[i]);
        }
        Method target = method;
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke(target, module, values);
        } else {
            Future<?> done = scriptThread.submit(() -> invoke(target, module, values));
            waitUntil(done::isDone, 60_000);
            done.get();
        }
        reportEngineReady();
    }

    private Object convert(Object arg, Class<?> type) {
        if (arg instanceof String && ((String) arg).startsWith("@") && type == UniJSCallback.class) {
            return callback(((String) arg).substring(1));
        } else if (arg == null || type.isInstance(arg)) {
            return arg;
        } else if (type == JSONObject.class) {
            return JSON.parseObject(JSON.toJSONString(arg));
        } else if (type == String.class) {
            return String.valueOf(arg);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) arg).intValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(String.valueOf(arg));
        }
        throw new IllegalArgumentException(arg + " is no " + type.getSimpleName());
    }

    private static Object invoke(Method method, Object module, Object[] values) throws Exception {
        try {
            return method.invoke(module, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The device's TTS engine reports ready to the instance last created. */
    private void reportEngineReady() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != readyEngine) {
            readyEngine = engine;
            // The listener fires only here, after a script call, and always with SUCCESS, whereas
            // a real engine reports its own result when it finishes starting.
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** Lets time pass on the main looper and in real time, until the condition holds or ms run out. */
    public boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Waits for the callback's first payload (10 s at most) and gives its last one. */
    public JSONObject answer(String label) {
        Callback callback = callback(label);
        if (!await(callback, 1, 10_000)) {
            throw new AssertionError("no answer on " + label);
        }
        return (JSONObject) callback.last();
    }

    /** Waits until the callback has had count payloads. */
    public boolean await(Callback callback, int count, long ms) {
        return waitUntil(() -> callback.payloads.size() >= count, ms);
    }

    public void runScriptLine(String line, Map<String, String> urls) throws Exception {
        for (Map.Entry<String, String> url : urls.entrySet()) {
            line = line.replace("${" + url.getKey() + "}", url.getValue());
        }
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        switch (words[0]) {
            case "grant":
                grant(words[1]);
                break;
            case "pref":
                String[] pref = line.trim().split("\\s+", 4);
                pref(pref[1], pref[2], pref[3]);
                break;
            case "wait":
                long ms = Long.parseLong(words[1]);
                waitUntil(() -> false, ms);
                break;
            default:
                JSONArray args = words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray();
                call(words[0], words[1], args.toArray());
        }
    }
}
