/*
 * Drives TTSModule through the host runtime and inspects the TextToSpeech it creates through
 * Robolectric's shadow. speak must fail before init and after destory, and each language method
 * must set the expected Locale on the engine.
 */
package com.prirotia.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.UniRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSModuleTest {
    private final UniRuntime runtime = new UniRuntime();

    private boolean speak(String label, String text, String language) throws Exception {
        JSONObject request = new JSONObject();
        request.put("text", text);
        request.put("language", language);
        runtime.call("TTSModule", "speak", request, "@" + label);
        // Reads the answer right after the call, so this helper relies on speak answering before
        // runtime.call returns.
        return ((JSONObject) runtime.callback(label).last()).getBooleanValue("isSuccess");
    }

    private Locale language(String method, String language) throws Exception {
        if (language == null) {
            runtime.call("TTSModule", method);
        } else {
            runtime.call("TTSModule", method, JSONObject.parseObject("{\"language\":\"" + language + "\"}"));
        }
        // Reads the language of the most recently created engine, which after init is the
        // module's.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage();
    }

    @Test
    public void speaksOnlyWhileTheEngineIsReady() throws Exception {
        // Before init, speak must answer isSuccess false.
        assertFalse(speak("early", "too early", null));

        runtime.call("TTSModule", "init");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(speak("spoken", "hello there", "en"));
        assertEquals("hello there", shadowOf(engine).getLastSpokenText());
        // Passing language "en" along with the text must also switch the engine to Locale.ENGLISH.
        assertEquals(Locale.ENGLISH, shadowOf(engine).getCurrentLanguage());

        assertEquals(Locale.CHINESE, language("setLanguage", "zh"));
        assertEquals(Locale.TRADITIONAL_CHINESE, language("setLanguage", "zh-hk"));
        assertEquals(Locale.ENGLISH, language("setLanguage", "en"));
        assertEquals(Locale.TRADITIONAL_CHINESE, language("setTraditionalChinese", null));
        assertEquals(Locale.CHINESE, language("setSimplifiedChinese", null));
        assertEquals(Locale.ENGLISH, language("setEnglish", null));

        runtime.call("TTSModule", "stopSpeaking");
        assertTrue(shadowOf(engine).isStopped());
        // After destory, the engine must be shut down and later speak calls must fail again.
        runtime.call("TTSModule", "destory");
        assertTrue(shadowOf(engine).isShutdown());
        assertFalse(speak("late", "too late", "en"));
    }
}
