package app.socket;

import android.util.Log;

/**
 * Debug log of the speech client.
 */
public class Logger {
    /**
     * One tag for every client message, so logcat can filter on it.
     */
    private static final String TAG = "SpeechClient";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
