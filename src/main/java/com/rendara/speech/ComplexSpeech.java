/*
 * A thin facade over a SpeechClient created from the given context. Each recognition, translation,
 * playback, audio-source and device-verification method forwards its arguments to one SpeechClient
 * call and adds no state of its own. getMessage is the exception: it picks a device code through
 * DeviceUtil without touching the client. release frees the client, and the other methods then act
 * on a released client.
 */
package com.rendara.speech;

import app.socket.DeviceUtil;
import app.socket.SpeechClient;

import android.content.Context;
import android.text.TextUtils;

public class ComplexSpeech {
    private SpeechClient mSpeechClient;

    public ComplexSpeech(Context context) {
        mSpeechClient = new SpeechClient(context);
    }

    public void cancelSTT() {
        mSpeechClient.cancelStt();
    }

    public void cancelSTTWithOutCallback() {
        mSpeechClient.stopStt();
    }

    public void startSTT(String language, YushuRecognizeCallback callback) {
        mSpeechClient.startStt(language,callback);
    }

    /**
     * Calls the same client method as stopRecognize.
     */
    public void stopSTT() {
        mSpeechClient.stopRecog();
    }

    public void cancelTTT() {
        mSpeechClient.cancelTranslate();
    }

    public void startTTT(String query,
                         String fromLang,
                         String toLang,
                         YushuTextTranslateCallback callback) {
        mSpeechClient.startTranslate(query, fromLang, toLang, callback);
    }

    public void startTTS(String query, String language, boolean playActive,
                         YushuSpeechCallback callback) {
        mSpeechClient.startTts(query, language, playActive, callback);
    }

    public void cancelTTS() {
        mSpeechClient.cancelTts();
    }

    /**
     * 停止播放文本语音
     */
    public void cancelTTSWithOutCallback() {
        mSpeechClient.stopTts();
    }

    public void startPlay(String text, YushuPlayCallback callback) {
        mSpeechClient.startPlay(text, callback);
    }

    public void stopPlay() {
        mSpeechClient.stopPlay();
    }


    public void setAudioSource(int audioSource) {
        mSpeechClient.setAudioSource(audioSource);
    }

    public void startRecognize(String sourceCode, String targetCode,
                               boolean playActive, YushuRecognizeCallback callback) {
        mSpeechClient.startRecog(sourceCode, targetCode, playActive, callback);
    }

    public void stopRecognize() {
        mSpeechClient.stopRecog();
    }

    public void cancelRecognizeWithOutCallback() {
        mSpeechClient.cancelRecog();
    }

    /**
     * cancelRecognizeWithOutCallback calls cancelRecog, while this method calls endRecog.
     */
    public void cancelRecognize() {
        mSpeechClient.endRecog();
    }


    public void release() {
        mSpeechClient.release();
    }

    public String getMessage(Context context,Boolean isCustom) {
        String deviceCode;
        try {
            // A null isCustom throws here on unboxing, and the catch below turns that into an
            // empty string.
            if (isCustom) {
                // With isCustom true, the Bluetooth address is preferred. The device identifier is
                // the fallback when the address is empty or null, and with false only the
                // identifier is used.
                if (!TextUtils.isEmpty(DeviceUtil.getBluetoothAddress())) {
                    deviceCode = DeviceUtil.getBluetoothAddress();
                } else {
                    deviceCode = DeviceUtil.getDeviceIdentifier(context);
                }
            } else {
                deviceCode = DeviceUtil.getDeviceIdentifier(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure from DeviceUtil yields "" rather than null.
            deviceCode = "";
        }
        return deviceCode;
    }

    public void verifyDevice(YushuVerifyCallback callback, boolean isCustom) {
        mSpeechClient.verifyDevice(callback, isCustom);
    }
}
