/*
 * Exposes a speech engine to uni-app scripts: device verification, recognition with translation,
 * speech-to-text, text translation, text-to-speech and file playback. Each start method bumps a
 * generation counter under mLock, builds a fresh listener that captures that value, stores it in a
 * field and hands that field to the engine. The listener turns engine events into maps with a
 * numeric code and a msg for the script callback. initSpeech must run first, because it assigns
 * complexSpeech, which every other engine call uses. Recognition and speech-to-text share
 * currentRecog; translation, synthesis and playback share currentTrans.
 */
package com.example.speechrecognition;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.rendara.bluetoothallapi.utils.SpeechUtil;
import com.rendara.speech.ComplexSpeech;
import com.rendara.speech.YushuPlayCallback;
import com.rendara.speech.YushuRecognizeCallback;
import com.rendara.speech.YushuSpeechCallback;
import com.rendara.speech.YushuTextTranslateCallback;
import com.rendara.speech.YushuVerifyCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class speech extends UniModule
{
    /**
     * Guards currentRecog and currentTrans. Start methods increment them on the calling thread,
     * and listeners read them. Listeners do their tag check and send their message while holding
     * it, so a new start cannot slip in between the two.
     */
    private final Object mLock = new Object();
    private String sourceLan = "中文-普通话（大陆）";
    private String targetLan = "英语-美国";
    private static final String[] NEEDED_PERMISSIONS_GET_DEVICE_INFO = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
    };


    /**
    * 返回是否有权限
    **/
    private boolean checkPermissions(String[] needPermissions) {
        Context context = mUniSDKInstance.getContext();
        // A null or empty list counts as granted.
        if (needPermissions == null || needPermissions.length == 0) {
            return true;
        }
        // Starts true and ANDs in each result, so one denied permission makes the answer false.
        // Once it is false, && skips the remaining permission lookups.
        boolean allGranted = true;
        for (String permission : needPermissions) {
            allGranted = allGranted && (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return allGranted;
    }

    /**
    * 回调测试用
    **/
    @UniJSMethod
    public void testCallback(final UniJSCallback callback) {
        // Sends a fixed success map once through invoke, so the script can check the bridge round
        // trip. Code 0 is the success value used by every method here.
        Map<String, Object> map = new HashMap<>();
        map.put("code", 0);
        map.put("msg", "testCallback成功!");
        Log.d("result", "testCallback成功!");
        callback.invoke(map);
    }


    /**
     * Generation counter for recognition and speech-to-text. startRecognize and startSTT increment
     * it, and each listener keeps the value it saw when it was built.
     */
    private int currentRecog = 0;
    private AudioManager audioManager;
    /**
    * 关闭SCO
    **/
    @UniJSMethod
    public void closeSco() {
        // audioManager is assigned only in startRecognize and startSTT; before either of them there
        // is no SCO of this module to close.
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
        }
        Log.d("sco---------", "关闭成功!");
    }


    /**
     * Generation counter shared by startTTT, startTTS and startPlay. Starting any one of them
     * makes the finish and error events of a listener built by an earlier one fail their tag
     * check.
     */
    private int currentTrans = 0;

    /**
     * recognize holds the text of final (tempType 1) results, appended in order. recognizeTxt is
     * recognize plus the latest interim result, and it is what the script receives.
     */
    private String recognize = "";
    private String recognizeTxt = "";
    private int mode = 0;
    private ComplexSpeech complexSpeech;
    @UniJSMethod
    public void initSpeech(final UniJSCallback callback,Boolean isTest) {
        // This is where complexSpeech is assigned, so every other engine method depends on this
        // call having run. The verifyDevice result reaches the script once, through invoke: code
        // 0, or code -1 with the engine's error number in errcode.
        complexSpeech = SpeechUtil.getInstance(this.mWXSDKInstance.getContext());
        complexSpeech.verifyDevice(new YushuVerifyCallback() {
            @Override
            public void onSuccess() {
                Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                map.put("msg", "认证设备成功！");
                Log.d("result", "认证设备成功!");
                callback.invoke(map);
            }
            @Override
            public void onError(int i, String s) {
                Map<String, Object> map = new HashMap<>();
                map.put("code", -1);
                map.put("errcode", i);
                map.put("msg", "错误码:" + i + "说明:" + s);
                Log.d("result", "错误码:" + i + "说明:" + s);
                callback.invoke(map);
            }
        },isTest);
    }

    /**
     * Holds the listener last built by recognizeCallback or distinguishCallback. The start methods
     * pass this field to the engine right after rebuilding it.
     */
    private YushuRecognizeCallback mRecognizeCallback ;

    /**
     * Builds the recognition-and-translation listener and stores it in mRecognizeCallback instead
     * of returning it. It sends code 0 on open, 1 with the running recognized text, 2 with the
     * running translation (cMsg carries only the interim part), 5 with speech data, 3 on finish
     * with the full translation, and -1 on error.
     */
    public void recognizeCallback(final UniJSCallback callback) {
        final int tag;
        synchronized (mLock) {
            // Captures the generation of this session. startRecognize has already incremented
            // currentRecog before it calls here.
            tag = currentRecog;
        }
        mRecognizeCallback = new YushuRecognizeCallback() {
            @Override
            public void onRecognizeSuccess(int tempType, String data) {
                final Map<String, Object> map = new HashMap<>();
                // Interim results replace each other and final ones are appended. For example, 0
                // "hel" then 0 "hello" gives "hello"; 1 "hello." commits it, giving "hello."; a
                // later 0 "wor" gives "hello.wor".
                if (tempType == 0) {
                    recognizeTemp[0] = data;
                } else if (tempType == 1) {
                    recognize += data;
                    recognizeTemp[0] = "";
                }
                recognizeTxt = recognize + recognizeTemp[0];
                Log.d("result", recognizeTxt);
                map.put("code", 1);
                map.put("msg", recognizeTxt);
                Log.d("result1", "recognizeCallback:" + recognizeTxt);
                callback.invokeAndKeepAlive(map);
            }
            // Holds the latest interim text for this listener only. Each new listener starts with
            // an empty slot, and the start method clears the shared committed text.
            String recognizeTemp[] = {""};

            @Override
            public void onSpeechSuccess(String data) {
                final Map<String, Object> map = new HashMap<>();
                Log.d("result5", "recognizeCallback:" + data);
                map.put("code", 5);
                map.put("msg", data);
                callback.invokeAndKeepAlive(map);
            }
            String translateTemp[] = {""};
            @Override
            public void onTranslateSuccess(int tempType, String data) {
                final Map<String, Object> map = new HashMap<>();
                if (tempType == 0) {
                    translateTemp[0] = data;
                } else if (tempType == 1) {
                    // Uses the same translate and translateTxt fields as the text-translation
                    // listener. startRecognize clears both before it builds this listener.
                    translate += data;
                    translateTemp[0] = "";
                }
                translateTxt = translate + translateTemp[0];
                map.put("code", 2);
                map.put("msg", translateTxt);
                map.put("cMsg", translateTemp[0]);
                Log.d("result2", "recognizeCallback:" + translateTxt);
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onFinish() {
                final Map<String, Object> map = new HashMap<>();
                synchronized (mLock) {
                    // Example: the first start makes currentRecog 1, and that listener keeps 1. A
                    // second start makes it 2, so a late finish from the first listener compares 1
                    // with 2 and sends nothing. Open and result events are not checked this way.
                    if (tag == currentRecog) {
                        map.put("code", 3);
                        map.put("msg", translateTxt);
                        Log.d("result3", "recognizeCallback:" + translateTxt);
                        callback.invokeAndKeepAlive(map);
                    }

                }
            }

            @Override
            public void onTextFinish() {
            }

            @Override
            public void onOpen() {
                final Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                Log.d("result3", "recognizeCallback:");
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onError(int i, String s) {
                final Map<String, Object> map = new HashMap<>();
                // An error whose message contains "exception" is dropped without reaching the
                // script, whatever its generation.
                if (s.contains("exception")) {
                    return;
                }
                synchronized (mLock) {
                    if (tag == currentRecog) {
                        map.put("code", -1);
                        map.put("errcode", i);
                        map.put("msg", "错误码:" + i + "说明:" + s);
                        Log.d("result-1", "recognizeCallback:" + "错误码:" + i + "说明:" + s);
                        // Uses invoke rather than invokeAndKeepAlive. In uni-app that releases the
                        // script callback, so the error is the last message this session sends.
                        callback.invoke(map);
                    }
                }
            }
        };
    }

    @UniJSMethod
    public void startRecognize(String sourceCode, String targetCode, Boolean playActive, final UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        synchronized (mLock) {
            // Bumping the generation first makes late finish and error events from the previous
            // recognition or STT listener fail their tag check.
            currentRecog++;
        }
        Log.d("startRecognize", sourceCode + "," + targetCode + "," + playActive);
        // Cancels any running recognition, then clears all four text buffers, so the new session's
        // code 1 and code 2 messages start from empty text.
        complexSpeech.cancelRecognizeWithOutCallback();
        recognize = "";
        recognizeTxt = "";
        translate = "";
        translateTxt = "";
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // SCO is started only when a Bluetooth adapter exists and is on; getDefaultAdapter returns
        // null on devices without Bluetooth. A failure to start SCO is printed, and recognition
        // still goes ahead.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d("有蓝牙", "开始打开sco");
            try {
                audioManager.startBluetoothSco();
                Log.d("sco", "打开sco----------成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The listener must be built before the start call, because startRecognize is handed the
        // field mRecognizeCallback, which recognizeCallback replaces.
        recognizeCallback(callback);
        complexSpeech.startRecognize(sourceCode, targetCode, playActive, mRecognizeCallback);
    }

    @UniJSMethod
    public void stopRecognize() {
        // audioManager is set only by a start method, hence the null check. The generation is not
        // bumped here, so the current listener's finish event can still reach the script.
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
        }
        Log.d("sco---------", "关闭成功!");
        complexSpeech.stopRecognize();
    }


    /**
     * Builds the speech-to-text listener in the same shape as recognizeCallback, but translation
     * results are ignored and the finish message carries the recognized text. Errors are sent with
     * invokeAndKeepAlive, so the script callback stays usable after a code -1.
     */
    public void distinguishCallback(final UniJSCallback callback) {
        final int tag;
        synchronized (mLock) {
            tag = currentRecog;
        }
        mRecognizeCallback = new YushuRecognizeCallback() {
            @Override
            public void onRecognizeSuccess(int tempType, String data) {
                final Map<String, Object> map = new HashMap<>();
                if (tempType == 0) {
                    recognizeTemp[0] = data;
                } else if (tempType == 1) {
                    recognize += data;
                    recognizeTemp[0] = "";
                }
                recognizeTxt = recognize + recognizeTemp[0];
                map.put("code", 1);
                map.put("msg", recognizeTxt);
                Log.d("result1", "distinguishCallback:" + recognizeTxt);
                callback.invokeAndKeepAlive(map);
            }

            String recognizeTemp[] = {""};

            @Override
            public void onSpeechSuccess(String data) {
                final Map<String, Object> map = new HashMap<>();
                Log.d("result5", "distinguishCallback:" + data);
                map.put("code", 5);
                map.put("msg", data);
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onTranslateSuccess(int tempType, String data) {
            }

            @Override
            public void onFinish() {
                final Map<String, Object> map = new HashMap<>();
                synchronized (mLock) {
                    // The same generation check as in recognizeCallback, against currentRecog,
                    // which startSTT has just incremented.
                    if (tag == currentRecog) {
                        map.put("code", 3);
                        map.put("msg", recognizeTxt);
                        Log.d("result3", "distinguishCallback:" + recognizeTxt);
                        callback.invokeAndKeepAlive(map);
                    }
                }
            }

            @Override
            public void onTextFinish() {
            }

            @Override
            public void onOpen() {
                final Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                Log.d("result0", "distinguishCallback:");
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onError(int i, String s) {
                final Map<String, Object> map = new HashMap<>();
                // An error whose message contains "exception" is dropped before the generation
                // check.
                if (s.contains("exception")) {
                    return;
                }
                synchronized (mLock) {
                    if (tag == currentRecog) {
                        map.put("code", -1);
                        map.put("errcode", i);
                        map.put("msg", "错误码:" + i + "说明:" + s);
                        Log.d("result-1", "distinguishCallback:" + "错误码:" + i + "说明:" + s);
                        callback.invokeAndKeepAlive(map);
                    }
                }
            }
        };
    }

    @UniJSMethod
    public void startSTT(String text, final UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        synchronized (mLock) {
            currentRecog++;
        }
        // Cancels any running speech-to-text and clears only the recognize buffers; this listener
        // never reads the translation fields.
        complexSpeech.cancelSTTWithOutCallback();
        recognize = "";
        recognizeTxt = "";
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Same SCO rule as in startRecognize: it is started only when an enabled adapter exists,
        // and a failure is printed rather than stopping the call.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d("有蓝牙", "开始打开sco");
            try {
                audioManager.startBluetoothSco();
                Log.d("sco", "打开sco----------成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        distinguishCallback(callback);
        // distinguishCallback replaces mRecognizeCallback just before this call, so the STT
        // listener is the one passed in.
        complexSpeech.startSTT(text, mRecognizeCallback);
    }

    @UniJSMethod
    public void stopSTT() {
        // Mirrors stopRecognize. SCO is stopped only if a start method set audioManager, and
        // currentRecog is left alone, so the current listener's finish still counts.
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
        }
        Log.d("sco---------", "关闭成功!");
        complexSpeech.stopSTT();
    }

    /**
     * Committed translation, shared by the recognition listener and the text-translation listener.
     * translateTxt adds the latest interim part to it.
     */
    private YushuTextTranslateCallback mTranslateCallback;
    private String translate = "";
    private String translateTxt = "";

    /**
     * Builds the text-translation listener: code 0 on open, 1 with the running translation, 3 with
     * a fixed completion message, and -1 on error. It tags with currentTrans, so a later startTTS
     * or startPlay also silences its finish and error.
     */
    public void translateCallback(final UniJSCallback callback) {
        final int tag;
        synchronized (mLock) {
            tag = currentTrans;
        }
        mTranslateCallback = new YushuTextTranslateCallback() {
            @Override
            public void onTranslateSuccess(int tempType, String data) {
                final Map<String, Object> map = new HashMap<>();
                if (tempType == 0) {
                    translateTemp[0] = data;
                } else if (tempType == 1) {
                    translate += data;
                    translateTemp[0] = "";
                }
                // Same interim/final rule as recognition: tempType 0 replaces the interim slot,
                // and tempType 1 appends to translate and empties the slot.
                translateTxt = translate + translateTemp[0];
                map.put("code", 1);
                map.put("msg", translateTxt);
                Log.d("result1", "translateCallback:" + translateTxt);
                callback.invokeAndKeepAlive(map);
            }

            String translateTemp[] = {""};

            @Override
            public void onFinish() {
                final Map<String, Object> map = new HashMap<>();
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        map.put("code", 3);
                        map.put("msg", "本次翻译已完成");
                        Log.d("result3", "translateCallback:" + "本次翻译已完成");
                        callback.invokeAndKeepAlive(map);
                    }
                }
            }

            @Override
            public void onOpen() {
                final Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                Log.d("result0", "translateCallback:");
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onError(int i, String s) {
                final Map<String, Object> map = new HashMap<>();
                if (s.contains("exception")) {
                    return;
                }
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        map.put("code", -1);
                        map.put("errcode", i);
                        map.put("msg", "错误码:" + i + "说明:" + s);
                        Log.d("result-1", "translateCallback:" + "错误码:" + i + "说明:" + s);
                        callback.invoke(map);
                    }
                }
            }
        };
    }

    @UniJSMethod
    public void startTTT(String text1, String text2, String text3, final UniJSCallback callback) {
        synchronized (mLock) {
            currentTrans++;
        }

        Log.d("startTTT1", text1 + "," + text2 + "," + text3);
        // Cancels the running translation and clears translate before building the new listener.
        // translateTxt is recomputed when the first result arrives.
        complexSpeech.cancelTTT();
        translate = "";
        translateCallback(callback);
        Log.d("startTTT2", text1 + "," + text2 + "," + text3);
        // The three strings are passed to the engine unchanged and in order; this method does not
        // interpret them.
        complexSpeech.startTTT(text1, text2, text3, mTranslateCallback);
    }

    private YushuSpeechCallback mSpeechCallback;

    /**
     * @Desc TTS 各回调接口单独设置时调用该方法
     **/
    public void speechCallback(final UniJSCallback callback) {
        // The tag comes from currentTrans, which startTTS has already incremented.
        final int tag;
        synchronized (mLock) {
            tag = currentTrans;
        }
        // Sends code 0 on open, 5 with each speech data item, 3 on finish and -1 on error. Only
        // finish and error are checked against the tag.
        mSpeechCallback = new YushuSpeechCallback() {
            @Override
            public void onFinish() {
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        final Map<String, Object> map = new HashMap<>();
                        map.put("code", 3);
                        map.put("msg", "本次合成已完成123");
                        Log.d("result3-111", "speechCallback:" + "本次合成已完成");
                        callback.invokeAndKeepAlive(map);
                    }
                }
            }

            @Override
            public void onOpen() {
                final Map<String, Object> map = new HashMap<>();
                map.put("code", 0);
                Log.d("result0", "speechCallback:");
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onSpeechSuccess(String data) {
                final Map<String, Object> map = new HashMap<>();
                Log.d("result5", "speechCallback:" + data);
                map.put("code", 5);
                map.put("msg", data);
                callback.invokeAndKeepAlive(map);
            }

            @Override
            public void onError(int i, String s) {
                final Map<String, Object> map = new HashMap<>();
                // As in the other listeners, an error whose message contains "exception" is
                // dropped silently.
                if (s.contains("exception")) {
                    return;
                }
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        map.put("code", -1);
                        map.put("errcode", i);
                        map.put("msg", "错误码:" + i + "说明:" + s);
                        Log.d("result-1", "speechCallback:" + "错误码:" + i + "说明:" + s);
                        callback.invoke(map);
                    }
                }
            }
        };
    }


    /**
     * TTS
     **/
    @UniJSMethod
    public void startTTS(String language, String text, Boolean playActive, final UniJSCallback callback) {
        synchronized (mLock) {
            currentTrans++;
        }
        // Cancels the running synthesis before the new listener replaces mSpeechCallback.
        complexSpeech.cancelTTSWithOutCallback();
        speechCallback(callback);
        // The script gives the language first and the text second; startTTS takes them the other
        // way round.
        complexSpeech.startTTS(text, language, playActive, mSpeechCallback);
    }

    /**
     * @Desc 取消 TTS
     **/
    @UniJSMethod
    public void cancelTTS() {
        // Does not bump currentTrans, so the current listener's finish or error can still reach
        // the script.
        complexSpeech.cancelTTS();
    }


    private YushuPlayCallback mPlayCallback;

    /**
     * @Desc 播放 YushuPlayCallback单独设置时调用该方法
     **/
    public void playCallback(final UniJSCallback callback) {
        final int tag;
        synchronized (mLock) {
            tag = currentTrans;
        }
        // Playback reports only completion (code 3) and errors (-1); it sends no open or progress
        // message.
        mPlayCallback = new YushuPlayCallback() {

            @Override
            public void onSuccess() {
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        final Map<String, Object> map = new HashMap<>();
                        map.put("code", 3);
                        map.put("msg", "本次播放已完成");
                        Log.d("result3", "playCallback:" + "本次合成已完成");
                        callback.invokeAndKeepAlive(map);
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                final Map<String, Object> map = new HashMap<>();
                // An error whose message contains "exception" is dropped before the tag check, as
                // in the other listeners.
                if (s.contains("exception")) {
                    return;
                }
                synchronized (mLock) {
                    if (tag == currentTrans) {
                        map.put("code", -1);
                        map.put("errcode", i);
                        map.put("msg", "错误码:" + i + "说明:" + s);
                        Log.d("result-1", "playCallback:" + "错误码:" + i + "说明:" + s);
                        callback.invoke(map);
                    }
                }
            }
        };
    }

    @UniJSMethod
    public void startPlay(String filePath, final UniJSCallback callback) {
        synchronized (mLock) {
            currentTrans++;
        }
        // Stops any current playback before building the new listener. currentTrans was already
        // bumped, so a late success from the old playback fails its tag check.
        complexSpeech.stopPlay();
        playCallback(callback);
        complexSpeech.startPlay(filePath, mPlayCallback);
    }
    @UniJSMethod
    public void stopPlay(){
        Log.d("result-stopPlay","stopPlay---打断");
        // Leaves currentTrans unchanged, so the current play listener's success or error can still
        // reach the script.
        complexSpeech.stopPlay();
    }

    @UniJSMethod
    public void release()
    {
        // complexSpeech is not cleared here; calling initSpeech again assigns a new engine
        // reference.
        complexSpeech.release();
    }
}
