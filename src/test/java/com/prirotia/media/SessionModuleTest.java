/*
 * Exercises SessionModule through the host runtime under Robolectric: media-button events fed into
 * its private MediaSession, audio focus requests and releases, and MediaPlayer control from
 * playSound through pause, resume, stop and teardown. Results come back through callbacks named by
 * "@label" arguments and are read with runtime.answer. The private fields mediaSession and mPlayer
 * are read by reflection to check what the module holds after each step.
 */
package com.prirotia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.host.UniRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionModuleTest {
    private final UniRuntime runtime = new UniRuntime();

    /**
     * Delivers one key event as if from a headset by calling MediaSession's dispatchMediaButton
     * through reflection. It then drains the main looper so the session callback has run before
     * the test asserts.
     */
    private void press(int action, int keyCode) {
        MediaSession session = ReflectionHelpers.getField(runtime.module("SessionModule"), "mediaSession");
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("headset", 1, 1)),
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonPressesReachTheScript() throws Exception {
        runtime.call("SessionModule", "createSession", "@buttons");
        // A key release must produce no callback; only ACTION_DOWN events are expected to reach
        // the script.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(runtime.callback("buttons").payloads.isEmpty());

        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // KEYCODE_HEADSETHOOK pressed down is expected to map to the action "play".
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, runtime.answer("buttons").getIntValue("keyCode"));
        assertEquals("play", runtime.answer("buttons").getString("action"));
        assertEquals("onMediaButtonEvent", runtime.answer("buttons").getString("type"));

        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals(KeyEvent.KEYCODE_A, runtime.answer("buttons").getIntValue("keyCode"));
        // An unmapped key is reported with text built from the event's action number (0 is
        // ACTION_DOWN) and its key code.
        assertEquals("unknown act number:0,code:" + KeyEvent.KEYCODE_A, runtime.answer("buttons").getString("action"));

        runtime.call("SessionModule", "destroy");
        // destroy must release the session and set the field to null.
        assertNull(ReflectionHelpers.getField(runtime.module("SessionModule"), "mediaSession"));
    }

    @Test
    public void audioFocusIsTakenAndGiven() throws Exception {
        runtime.call("SessionModule", "createSession", "@buttons");
        // Releasing first makes the check start from no focus, whatever createSession did.
        runtime.call("SessionModule", "releaseFocus");
        runtime.call("SessionModule", "hasFocus", "@none");
        assertFalse(runtime.answer("none").getBooleanValue("hasFocus"));
        runtime.call("SessionModule", "requestFocus");
        runtime.call("SessionModule", "hasFocus", "@taken");
        assertTrue(runtime.answer("taken").getBooleanValue("hasFocus"));
        runtime.call("SessionModule", "releaseFocus");
        // requestFocusImpl is checked on its own; like requestFocus, it must leave hasFocus true.
        runtime.call("SessionModule", "requestFocusImpl");
        runtime.call("SessionModule", "hasFocus", "@forced");
        assertTrue(runtime.answer("forced").getBooleanValue("hasFocus"));
        runtime.call("SessionModule", "releaseFocus");
        runtime.call("SessionModule", "hasFocus", "@released");
        assertFalse(runtime.answer("released").getBooleanValue("hasFocus"));
    }

    @Test
    public void soundPlaysPausesAndStops() throws Exception {
        // A file of 64000 zero bytes in the page's files directory gives playSound a path that
        // exists; missing.pcm later gives one that does not.
        File sound = new File(runtime.page.getFilesDir(), "sound.pcm");
        Files.write(sound.toPath(), new byte[64000]);
        JSONObject source = new JSONObject();
        source.put("url", sound.getPath());
        runtime.call("SessionModule", "playSound", source, "@sound");
        assertTrue(runtime.answer("sound").getBooleanValue("isSuccess"));
        MediaPlayer player = ReflectionHelpers.getField(runtime.module("SessionModule"), "mPlayer");
        assertTrue(player.isPlaying());
        // From here any call that the player's current state does not allow fails the test,
        // because the shadow asserts instead of ignoring it.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        runtime.call("SessionModule", "pause");
        assertFalse(player.isPlaying());
        runtime.call("SessionModule", "resume");
        assertTrue(player.isPlaying());
        runtime.call("SessionModule", "stop");
        assertFalse(player.isPlaying());
        // resume after stop must bring playback back; with ASSERT set, the module has to prepare
        // the stopped player again, as MediaPlayer cannot start directly from the stopped state.
        runtime.call("SessionModule", "resume");
        assertTrue(player.isPlaying());

        runtime.call("SessionModule", "pause");
        runtime.call("SessionModule", "playSound", source, "@again");
        assertTrue(runtime.answer("again").getBooleanValue("isSuccess"));
        // Playing again must release the old player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        runtime.call("SessionModule", "destroyPlayer");
        // destroyPlayer must set mPlayer to null.
        assertNull(ReflectionHelpers.getField(runtime.module("SessionModule"), "mPlayer"));

        source.put("url", new File(runtime.page.getFilesDir(), "missing.pcm").getPath());
        runtime.call("SessionModule", "playSound", source, "@missing");
        // A missing file must be reported as isSuccess false rather than as an exception.
        assertFalse(runtime.answer("missing").getBooleanValue("isSuccess"));
    }
}
