/*
 * Keeps one process-wide wrapper around AudioManager that requests and abandons audio focus
 * through an AudioFocusRequest. An atomic flag tracks whether focus is held. Both the request
 * result and the focus-change listener write it, and hasFocus reads it. The listener runs on a
 * Handler created with the singleton, so it is bound to the looper of the thread that first calls
 * getInstance.
 */
package com.prirotia.media.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioFocusUtils {
    public static final String TAG = "SessionModule";
    private static volatile AudioFocusUtils instance;
    private AudioManager audioManager;


    private AudioFocusUtils(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Double-checked locking on the volatile instance. Only the context from the first call is
     * used, and later contexts are ignored.
     */
    public static AudioFocusUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioFocusUtils.class) {
                if (instance == null) {
                    instance = new AudioFocusUtils(context);
                }
            }
        }
        return instance;
    }

    final Object focusLock = new Object();
    private
    AudioFocusRequest focusRequest;
    private final AtomicBoolean hasFocus = new AtomicBoolean(false);
    /**
     * Full loss clears the flag and gain sets it. Transient loss, and any change not listed here,
     * leave the flag as it was.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (focusLock) {
                    hasFocus.set(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus.set(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized (focusLock) {
                }
        }
    };
    /**
     * new Handler() binds to the current thread's Looper, and focus-change callbacks are delivered
     * there.
     */
    private final Handler handler = new Handler();

    public boolean hasFocus() {
        return hasFocus.get();
    }

    /**
     * Skips the request when the flag already says focus is held. requestFocusImpl requests
     * unconditionally.
     */
    public void tryRequestFocus() {
        Log.v(TAG,"尝试抢音频焦点");
        boolean isFetchFocus = hasFocus.get();
        if (isFetchFocus) {
            Log.d(TAG,"有焦点了别抢");
            return;
        }
        requestFocusImpl();
    }

    public void requestFocusImpl() {
        Log.d(TAG,"抢焦点");
        Log.d(TAG,"requestAudioFocus " + " 26+");
        AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Each call builds a new request and replaces the field, so releaseFocus abandons only the
        // most recent one.
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(mPlaybackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(
                                audioFocusChangeListener, handler)
                        .build();
        int res = audioManager.requestAudioFocus(focusRequest);
        synchronized (focusLock) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                hasFocus.set(false);
                Log.d(TAG,"requestAudioFocus " + " 失败");
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG,"requestAudioFocus " + " 成功");
                hasFocus.set(true);
            }  else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                // Not held yet: the listener's AUDIOFOCUS_GAIN sets the flag once it is granted.
                hasFocus.set(false);
                Log.d(TAG,"requestAudioFocus " + " 成功d");
            }else {
                // Any other result is logged only, and the flag is left unchanged.
                Log.v(TAG,"requestAudioFocuss " + " 失败");
            }
        }
    }

    public void releaseFocus() {
        // The flag is cleared even when no request was ever made.
        hasFocus.set(false);
        if (null != focusRequest) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }
}
