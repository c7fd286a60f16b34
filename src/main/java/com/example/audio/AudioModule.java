/*
 * Bridges JavaScript to a RealTimeAudioPlugin: startSocket builds one from the url in options, and
 * startAudio and stop pass their callbacks to that instance.
 */
package com.example.audio;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AudioModule extends UniModule {

    public RealTimeAudioPlugin realTimeAudioPlugin;

    @UniJSMethod
    public void startSocket(JSONObject options, UniJSCallback callback) {
        String url = options.getString("url");
      realTimeAudioPlugin = new RealTimeAudioPlugin(getContext(), url, callback );
    }

    /**
     * startSocket must run first; until then the field is null and this call throws
     * NullPointerException. A second startSocket replaces the instance without stopping the
     * previous one.
     */
    @UniJSMethod
    public void startAudio(UniJSCallback successCallback, UniJSCallback errorCallback) {
        realTimeAudioPlugin.startListening(successCallback,errorCallback);
    }

    @UniJSMethod
    public void stop(UniJSCallback successCallback, UniJSCallback errorCallback) {
        realTimeAudioPlugin.stopListening(successCallback,errorCallback);
    }

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }
}
