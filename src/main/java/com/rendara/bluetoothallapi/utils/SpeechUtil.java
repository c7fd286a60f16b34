/*
 * Keeps one process-wide ComplexSpeech, built lazily from the first context passed to getInstance;
 * later contexts are ignored until releaseInstance frees the client and clears the field.
 */
package com.rendara.bluetoothallapi.utils;

import android.content.Context;

import com.rendara.speech.ComplexSpeech;

public class SpeechUtil {
    private static volatile ComplexSpeech mInstance;

    private SpeechUtil() {
    }

    public static synchronized ComplexSpeech getInstance(Context context) {
        // Both methods are synchronized on the class, so this inner lock re-enters the monitor the
        // caller already holds.
        if (mInstance == null) {
            synchronized (SpeechUtil.class) {
                if (mInstance == null) {
                    mInstance = new ComplexSpeech(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Releases native resources; the next getInstance call builds a new client.
     */
    public static synchronized void releaseInstance() {
        if (mInstance != null) {
            synchronized (SpeechUtil.class) {
                mInstance.release();
                mInstance = null;
            }
        }
    }
}
