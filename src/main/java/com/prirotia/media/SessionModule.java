/*
 * Exposes a uni-app module to JavaScript that combines a MediaSession, a single MediaPlayer and
 * audio-focus control. createSession activates a session whose media-button events reach JS
 * through a kept-alive callback. createSession also obtains the AudioFocusUtils singleton, so
 * hasFocus, requestFocus, requestFocusImpl and releaseFocus need it to have run first, or
 * mAudioFocusUtils is still null. playSound owns mPlayer, which pause, stop, resume and
 * destroyPlayer then act on. destroy tears down the session and the player together.
 */
package com.prirotia.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.util.Log;
import android.view.KeyEvent;

import com.prirotia.media.utils.AudioFocusUtils;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;

public class SessionModule extends UniModule {
    private final String TAG = "SessionModule";
    private MediaPlayer mPlayer;
    private MediaSession mediaSession;
    private MediaSession.Token token;
    private AudioFocusUtils mAudioFocusUtils;

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    @UniJSMethod
    public void createSession(final UniJSCallback callback) {
        // Each call creates a new session and overwrites the field, releasing the earlier one.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSession(getContext(), TAG);
        mediaSession.setActive(true);
        mAudioFocusUtils = AudioFocusUtils.getInstance(getContext());
        // One result object is shared by every button event of this session. Keys from earlier
        // events stay until they are overwritten: an "action" written by an unknown key remains on
        // later events that don't set it.
        final JSONObject result = new JSONObject();
        Log.d(TAG, "createSession");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                Log.i(TAG, "onMediaButtonEvent" + mediaButtonIntent);
                // The intent may carry no key event, in which case keyCode is reported as the
                // string "null".
                KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                result.put("type", "onMediaButtonEvent");
                if (ke != null) {
                    long currentTime = System.currentTimeMillis();
                    Log.d(TAG, "kcode:" + ke.getKeyCode() + " act:" + ke.getAction());
                    // Key-up events set action to "play" and return true right away. They record
                    // no keyCode and do not invoke the callback, so JS is notified only of the
                    // other key actions.
                    if (ke.getAction() == KeyEvent.ACTION_UP) {
                        handleDoubleClick(currentTime, result, "play", "play double click");
                        Log.v(TAG, "KEYCODE_UP+DOWN");
                        return true;
                    }
                    // Only the default branch writes "action". The play, pause and headset-hook
                    // codes just log, so they keep whatever action was stored before.
                    switch (ke.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.v(TAG, "KEYCODE_MEDIA_PLAY");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.v(TAG, "KEYCODE_MEDIA_PAUSE");
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            Log.i(TAG, "headset");
                            break;
                        default:
                            result.put("action", "unknown act number:" + ke.getAction() + ",code:" + ke.getKeyCode());
                            break;
                    }
                    result.put("keyCode", ke.getKeyCode());
                } else {
                    result.put("keyCode", "null");
                }
                // 保存session token
                try {
                    // The session token is read again on every button event.
                    token = mediaSession.getSessionToken();
                } catch (Exception e) {
                    Log.e(TAG, "onMediaButtonEvent 放置session或者token失败：" + e);
                }
                if (callback != null) {
                    // invokeAndKeepAlive lets the same JS callback fire again for each later
                    // event.
                    callback.invokeAndKeepAlive(result);
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
    }

    private static final int DOUBLE_CLICK_TIME_INTERVAL = 300;
    private long lastClickTime = 0;


    private void handleDoubleClick(long currentTime, JSONObject result, String msg, String logMsg) {
        result.put("action", msg);
        Log.d(TAG, logMsg);
    }

    /**
     * 判断是否持有音频焦点
     *
     * @param callback 返回值true/false
     */
    @UniJSMethod
    public void hasFocus(UniJSCallback callback) {
        JSONObject object = new JSONObject();
        // Reports the flag held by AudioFocusUtils, which both the focus request result and the
        // focus-change listener update.
        object.put("hasFocus", mAudioFocusUtils.hasFocus());
        callback.invoke(object);
    }

    /**
     * 尝试抢焦点
     */
    @UniJSMethod
    public void requestFocus() {
        mAudioFocusUtils.tryRequestFocus();
    }

    /**
     * 无条件抢焦点
     */
    @UniJSMethod
    public void requestFocusImpl() {
        mAudioFocusUtils.requestFocusImpl();
    }

    // 播放url指定的音频
    @UniJSMethod
    public void playSound(JSONObject jsonObject, UniJSCallback callback) {
        // Only a player that is currently playing blocks the call. A paused or finished player is
        // released and replaced by a new one.
        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.i(TAG, "isPlaying 请勿重复调用playSound");
            return;
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        JSONObject retVal = new JSONObject();
        try {
            // prepare() is the synchronous call, so it blocks until the source at "url" is ready
            // or throws. A failure lands in the catch below.
            mPlayer.setDataSource(jsonObject.getString("url"));
            mPlayer.prepare();
            mPlayer.start();
            Log.i(TAG, "playSound 播放中");
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "onCompletion 播放完成");
                    // retVal is the same object that was sent with isSuccess true, so the
                    // completion message also carries isSuccess and any onError fields set before
                    // it.
                    retVal.put("action", "onCompletion");
                    if (callback != null) {
                        // invoke rather than invokeAndKeepAlive, so this is the final message on
                        // the callback.
                        callback.invoke(retVal);
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    retVal.put("action", "onError");
                    retVal.put("exception", "what: " + what + " extra: " + extra + ", " + mp.toString());
                    Log.e(TAG, "onError 播放失败：" + what + " " + extra);
                    // Returning false makes the player call onCompletion next, which answers last.
                    if (callback != null) {
                        callback.invokeAndKeepAlive(retVal);
                    }
                    return false;
                }
            });
            // isSuccess true means playback has started. The callback is kept alive here and
            // called again when playback completes or fails.
            if (callback != null) {
                retVal.put("isSuccess", true);
                callback.invokeAndKeepAlive(retVal);
            }
        } catch (Exception e) {
            Log.e(TAG, "playSound 播放失败：" + e);
            // The failed player is released and the field cleared, so the next playSound starts
            // from nothing.
            mPlayer.release();
            mPlayer = null;
            if (callback != null) {
                retVal.put("isSuccess", false);
                // The exception object itself is put into the result.
                retVal.put("exception", e);
                callback.invoke(retVal);
            }
        }
    }

    @UniJSMethod
    public void releaseFocus() {
        mAudioFocusUtils.releaseFocus();
    }

    @UniJSMethod
    public void pause() {
        if (mPlayer != null) {
            // Pausing happens only while playing, so calling this with no player or an idle player
            // does nothing.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    @UniJSMethod
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            try {
                // A stopped player must be prepared again before resume can start it.
                mPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "stop prepare 失败：" + e);
            }
        }
    }

    @UniJSMethod
    public void resume() {
        if (mPlayer != null) {
            // After pause this continues from the paused position. After stop, which prepares the
            // player again, playback starts over from the beginning.
            mPlayer.start();
        }
    }

    @UniJSMethod
    public void destroyPlayer() {
        if (mPlayer != null) {
            // The field is cleared after release, so the other player methods treat the player as
            // absent.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @UniJSMethod
    public void destroy() {
        if (mediaSession != null) {
            // The session is deactivated before release so it stops receiving media buttons. The
            // token saved from events is cleared along with it.
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        destroyPlayer();
        token = null;
    }
}
