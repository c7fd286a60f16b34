/*
 * Keeps one shared AudioRecord for 16 kHz mono 16-bit capture. start builds the recorder from the
 * chosen source only when none exists, then starts recording. stop stops, releases and clears it,
 * so the next start builds a new one. A source set with setAudioSource only applies to the next
 * recorder built, not to one that is already running.
 */
package app.socket;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The one microphone recorder of the speech client: 16 kHz mono PCM16 from the set source,
 * recording between start and stop.
 */
public class AudioRecorder {
    private static final AudioRecorder INSTANCE = new AudioRecorder();

    public volatile AudioRecord recorder;
    private int audioSource = MediaRecorder.AudioSource.MIC;

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public synchronized void start() {
        if (recorder == null) {
            int size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        }
        // This runs even when the recorder already existed, so a second start calls startRecording
        // again on the same object.
        recorder.startRecording();
    }

    public synchronized void stop() {
        if (recorder != null) {
            recorder.stop();
            // The field is cleared after release so that start never reuses a released recorder.
            recorder.release();
            recorder = null;
        }
    }
}
