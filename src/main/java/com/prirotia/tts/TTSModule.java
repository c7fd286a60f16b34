/*
 * Exposes Android TextToSpeech to uni-app JavaScript. init creates the engine, whose asynchronous
 * onInit sets isInited on success. speak only queues text once isInited is true, and it always
 * reports isInited back as isSuccess. The language setters act only when the engine exists and
 * silently do nothing before init. destory shuts the engine down and resets both fields, so init
 * can create a fresh one.
 */
package com.prirotia.tts;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class TTSModule extends UniModule {
    private final String TAG = "TTSModule";
    private TextToSpeech textToSpeech;
    private boolean isInited = false;


    public TTSModule() {
    }

    @UniJSMethod(uiThread = true)
    public void speak(JSONObject jsonObject, UniJSCallback callback) {
        // A "language" key is applied before speaking, with the whole string as a Locale language
        // and no country.
        String language = jsonObject.getString("language");
        if (null != language) {
            setLanguage(language, null);
        }
        JSONObject result = new JSONObject();
        if (isInited) {
            // A missing "text" key becomes an empty string.
            String text = jsonObject.getString("text") != null ? jsonObject.getString("text") : "";
            // QUEUE_FLUSH drops anything already speaking or queued.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
        // This reports readiness, not the outcome of speaking. Calling speak right after init,
        // before onInit has run, returns false and speaks nothing.
        result.put("isSuccess", isInited);
        callback.invoke(result);
    }

    // 简体中文
    @UniJSMethod
    public void setSimplifiedChinese() {
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.CHINESE);
        }
    }

    // 繁体中文
    @UniJSMethod
    public void setTraditionalChinese() {
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        }
    }

    // 英语
    @UniJSMethod
    public void setEnglish() {
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.ENGLISH);
        }
    }

    @UniJSMethod
    public void setLanguage(JSONObject jsonObject) {
        // Falls back to "en" when the key is absent.
        String language = "en";
        if (jsonObject.getString("language") != null) {
            language = jsonObject.getString("language");
        }
        // The matching is case-sensitive. "zh-hk" and "zh-tw" select traditional Chinese, "zh-cn"
        // selects simplified, but "zh-HK" contains no lowercase "hk" and so falls to simplified.
        if (textToSpeech != null && language.contains("zh")) {
            // 繁体
            if (language.contains("hk")) {
                textToSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
            } else if (language.contains("tw")) {
                textToSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
            } else {
                // 否则默认简体
                textToSpeech.setLanguage(Locale.CHINESE);
            }
        } else if (textToSpeech != null) {
            // Any other language is applied as given, the full string as a Locale language.
            textToSpeech.setLanguage(new Locale(language));
        }
    }

    /**
     * Not exposed to JS. speak uses it with a null country.
     */
    public void setLanguage(String language, String country) {
        if (textToSpeech != null) {
            if (country != null) {
                textToSpeech.setLanguage(new Locale(language, country));
            } else {
                textToSpeech.setLanguage(new Locale(language));
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void init() {
        if (textToSpeech == null) {
            // onInit arrives later. If it reports failure, isInited stays false while textToSpeech
            // is non-null, so further init calls create nothing new until destory runs.
            textToSpeech = new TextToSpeech(mUniSDKInstance.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    if (i == TextToSpeech.SUCCESS) {
                        isInited = true;
                    }
                }
            });
        }
    }


    @UniJSMethod(uiThread = true)
    public void stopSpeaking() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    @UniJSMethod(uiThread = true)
    public void destory() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech.stop();
            textToSpeech = null;
        }
        // Reset so that speak reports false until a new engine finishes initializing.
        isInited = false;
    }

}
