/*
 * Drives a speech service from Android: device verification over HTTP, then four kinds of socket
 * session (live recognition with translation and spoken output, recognition only, text
 * translation, text-to-speech), plus local playback of saved PCM files. Each start method takes a
 * fresh id into the static currentSessionId, and the worker threads compare their own id against
 * it at their checkpoints, so starting any session retires the threads of the one before without
 * explicit teardown. For recognition, a recording thread feeds header-framed PCM chunks into a
 * queue that a sender drains onto the socket, while a reader parses tagged frames back into
 * callbacks, a PCM file and an AudioTrack. verifyDevice has to succeed before the socket sessions
 * can run, because only it sets initialized and creates the ConnectionKeeper; a background thread
 * refreshes the two service hosts every ten minutes.
 */
package app.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendara.speech.VerifyResponse;
import com.rendara.speech.YushuPlayCallback;
import com.rendara.speech.YushuRecognizeCallback;
import com.rendara.speech.YushuSpeechCallback;
import com.rendara.speech.YushuTextTranslateCallback;
import com.rendara.speech.YushuVerifyCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One instance holds all session state in shared fields rather than per-session objects, so each
 * start overwrites the callbacks, thread handles and flags left by the previous session; workers
 * tell their own session apart only through the id they were built with.
 */
public class SpeechClient {


    /**
     * Id of the latest started session. Each start method writes it under sessionLock, and workers
     * read it without locking; a worker whose own id differs returns at its next check, which is
     * how a new start ends the previous session's threads.
     */
    static volatile long currentSessionId;
    /**
     * Counter appended to the session id; nextSessionId wraps it after 99999 so it never needs
     * more than six digits.
     */
    private static int idCounter = 0;

    /**
     * Recording and playback both use 16 kHz, mono, 16-bit PCM, so one second of audio is 32,000
     * bytes.
     */
    private static int mSampleRate = 16000;
    private static int mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private static int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Directory, ending in a slash, where received audio is saved; static and set by the
     * constructor, so the most recently constructed instance decides it for all instances.
     */
    private static String voicePath;
    /**
     * Payload size of each recorded frame: the platform minimum for the recording format, but at
     * least 1280 bytes, which is 40 ms at 32,000 bytes per second.
     */
    private static int recBufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate,
            AudioFormat.CHANNEL_IN_MONO, mAudioFormat), 1280);
    /**
     * Playback buffer size for the AudioTrack, at least 1280 bytes; playAudio also uses it as the
     * chunk size when reading a file.
     */
    private static int playBufferSize = Math
            .max(AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat), 1280);
    /**
     * Cap on bytes recorded per session: 16000 × 120 × 3.5 = 6,720,000 bytes, which at 32,000
     * bytes per second is 210 seconds; Recorder leaves its loop once its running total reaches
     * this.
     */
    private static long maxRecordLength = (long) (mSampleRate * 120 * 3.5);
    /**
     * Source tags passed to createAudioTrack and startTrack so that their errors reach the
     * callback of the session kind that asked for the track.
     */
    private static int TYPE_RECOG = 0;
    private static int TYPE_TTS = 1;
    private static int TYPE_PLAY = 2;

    /**
     * Language codes as actually sent on the socket; the start paths copy the caller's codes here
     * and replace them with empty strings when ContentChecker flags them, then pass these fields
     * to the connection.
     */
    private String primaryCode = "";
    private String secondaryCode = "";

    /**
     * Latest recognized text of the current recognition or STT session, reset to null at each
     * start; its emptiness decides between the 30009 no-result error and the success callbacks at
     * the end.
     */
    private String recognizedText = null;
    /**
     * Latest translation received by TranslateReceiver; each tag 90 frame replaces it.
     */
    private String translatedText = null;

    /**
     * Callbacks of the latest session of each kind: startRecog sets recognizeCallback, startStt
     * sttCallback, startTranslate translateCallback, startTts speechCallback and startPlay
     * playCallback.
     */
    private YushuRecognizeCallback recognizeCallback;
    private YushuPlayCallback playCallback;
    private YushuTextTranslateCallback translateCallback;
    /**
     * finishStt sets this to null after reporting, so the later STT end paths, which check it for
     * null, skip a session that has already ended.
     */
    private YushuRecognizeCallback sttCallback;
    private YushuSpeechCallback speechCallback;

    /**
     * Raw queue of byte[] frames from Recorder to the sender. Each recognition or STT start
     * installs a new one; Recorder and the sender keep their own references, while
     * onSocketConnected reads this field to see whether anything is left to send.
     */
    private ConcurrentLinkedQueue audioQueue;

    /**
     * Set by the constructor and cleared by release; the start methods and verifyDevice stop when
     * it is null.
     */
    private Context context;

    /**
     * Holds the resolved hosts and, per device id, the time of the last successful verification.
     */
    private SharedPreferences prefs;
    /**
     * Single shared recorder; it is started when a session claims recordingSession and stopped
     * when that session's Recorder ends.
     */
    private AudioRecorder audioRecorder;

    /**
     * Cached pool that runs each session's setup work and the verification task; ensureReady
     * replaces it once release has shut it down.
     */
    private ExecutorService executor;

    /**
     * Handles to the latest session's threads, kept so the cancel, stop, end and timeout methods
     * can interrupt them; each start overwrites the handles of its kind.
     */
    private Thread translateReadThread;
    private Thread ttsReadThread;
    private RecordThread recordThread;
    private RecogSendThread recogSendThread;
    private Thread recogReadThread;
    private Thread hostCheckThread;
    private SttSendThread sttSendThread;
    private Thread sttReadThread;
    /**
     * The one AudioTrack used for all playback; createAudioTrack releases and replaces it, and
     * release frees it.
     */
    private AudioTrack audioTrack = null;
    /**
     * Audio frames that arrive during live recognition while capture is still running; they are
     * held back and written to the track once recogActive turns false, or by finishRecog and the
     * timeout cleanup.
     */
    private List<byte[]> pendingAudio;
    /**
     * Latest setup thread; the cancel and stop methods interrupt it.
     */
    private Thread workThread;
    /**
     * True while a recognition or STT session should keep capturing. The stop methods clear it
     * with compareAndSet, which ends Recorder's loop and any readAudio in progress, and
     * RecogReader uses it to choose between holding and playing received audio.
     */
    private volatile AtomicBoolean recogActive = new AtomicBoolean(true);
    /**
     * True while Recorder is capturing; a sender keeps polling while this is true or its queue
     * holds frames, and sends its end frame only when both are over.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Makes translateCallback.onFinish fire at most once: cancelTranslate and the tag 91 handler
     * each check it before reporting and set it afterwards.
     */
    private volatile AtomicBoolean translateDone = new AtomicBoolean(false);
    /**
     * Master playback switch: stopPlay clears it, and writeAudio, playAudio and the pending-audio
     * flushes return at their next check; startRecog, startTts and startPlay set it again.
     */
    private volatile AtomicBoolean playing = new AtomicBoolean(true);
    /**
     * Whether the caller of startRecog or startTts asked for playback; received audio is still
     * saved to the file when it is false.
     */
    private volatile AtomicBoolean playbackEnabled = new AtomicBoolean(true);
    /**
     * Id of the session that owns the microphone, or -1 when it is free. Being static, it is
     * shared by all instances; runRecog and runStt claim it under startLock, and Recorder sets it
     * back to -1 when it ends.
     */
    private static volatile AtomicLong recordingSession = new AtomicLong(-1);
    /**
     * Guards initialized together with the one-time reconnectSocket call that follows the first
     * successful verification.
     */
    private final Object initLock = new Object();
    /**
     * Serializes creating, starting and writing the AudioTrack; playAudio holds it for a whole
     * file, so other writers wait until that playback ends or is stopped.
     */
    private final Object playLock = new Object();
    /**
     * Makes the check and claim of recordingSession one step between competing recognition and STT
     * setups.
     */
    private final Object startLock = new Object();
    /**
     * Fair lock around the writes of currentSessionId; readers do not take it and rely on the
     * field being volatile.
     */
    private final ReentrantLock sessionLock = new ReentrantLock(true);

    /**
     * Connection manager created by reconnectSocket after verification; the recognition and STT
     * starts report 30004 and the translation and TTS starts report their own codes while it is
     * null, and workers return when they find it null.
     */
    private ConnectionKeeper socket;

    /**
     * File name, a millisecond timestamp with .pcm, of the audio the latest reader is writing; the
     * finish, end and cancel paths join it to voicePath for onSpeechSuccess.
     */
    private String ttsFileName;
    private String ttsFilePath;
    /**
     * Hosts for verification requests and for socket sessions, loaded from preferences with
     * built-in defaults and replaced by resolveHosts.
     */
    private String credentialHost;
    private String xapHost;
    /**
     * Set once verification succeeds, from the cache or the server. While it is false, recognition
     * and STT setups stop right after claiming the microphone, and the translation and TTS starts
     * return without any callback.
     */
    private boolean initialized = false;
    /**
     * Identifier sent with every connection and used in both the credential file name and the
     * verification-time key; verifyDevice fills it from the Bluetooth address or from the device
     * identifier.
     */
    private String deviceId = "";
    /**
     * Public and static, so it holds the external files directory of the last instance constructed
     * with a context.
     */
    public static File externalFilesDir;
    /**
     * One holder per session kind, passed to the socket open calls; the cancel and stop methods
     * set its flag, and each setup creates a fresh holder before opening.
     */
    private FlagHolder recogCancel = new FlagHolder();
    private FlagHolder sttCancel = new FlagHolder();

    private FlagHolder translateCancel = new FlagHolder();
    private FlagHolder ttsCancel = new FlagHolder();

    /**
     * Chosen by verifyDevice's caller: when true the Bluetooth address is tried first as the
     * device id.
     */
    private boolean phoneVerify = false;

    /**
     * Sets up the audio path, preferences and stored hosts, then starts the executor and the host
     * refresh thread; verification and sessions are started by later calls.
     */
    public SpeechClient(Context context) {
        this.context = context;
        if (context != null) {
            externalFilesDir = this.context.getExternalFilesDir(null);
            voicePath = externalFilesDir.getAbsolutePath() + "/audio/server/";
        }
        // Preferences are read through this.context with no null check, unlike the path setup
        // above.
        prefs = this.context.getSharedPreferences("yushuverify", Context.MODE_PRIVATE);
        audioRecorder = AudioRecorder.getInstance();
        Log.d("", "yushuvoice" +
                "1.3.1");
        pendingAudio = new ArrayList<>();
        // Last hosts stored by resolveHosts, falling back to the built-in names until a record has
        // been stored.
        credentialHost = prefs.getString("credential", "auth.voicehost.example");
        xapHost = prefs.getString("", "api.voicehost.example");
        ensureReady();
        // Marks the static microphone owner as free when this instance is created.
        recordingSession.set(-1);
        // Creates the audio directory up front; the readers create it again if it has since been
        // removed.
        new File(voicePath).mkdirs();
    }

    /**
     * Called at the start of verification and of every socket session so that a client used after
     * release gets a new executor and refresh thread instead of failing on a shut-down pool.
     */
    private void ensureReady() {
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        // At most one refresh thread is kept: a new one is started only when none exists or the
        // previous one has ended, for example after release interrupted it.
        if (hostCheckThread == null || !hostCheckThread.isAlive()) {
            Logger.log("start host check");
            hostCheckThread = new Thread(new HostCheckTask());
            hostCheckThread.start();
        }
    }

    /**
     * Refreshes the hosts at once and then every 600,000 ms (ten minutes). release interrupts the
     * thread, the sleep throws InterruptedException, and the catch turns that into a normal return
     * that ends the loop.
     */
    class HostCheckTask implements Runnable {

        @Override
        public void run() {

            try {
                while (true) {
                    resolveHosts();
                    Thread.sleep(600000L);
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Asks a resolver service over HTTPS, asynchronously, for the current records of the two
     * service domains and stores them. The reply is read as an object with a dns array whose
     * entries hold domain and record; a matching entry replaces xapHost or credentialHost in
     * memory and in preferences. Failures are only logged, so the stored or default hosts stay in
     * use.
     */
    private void resolveHosts() {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request request = new Request.Builder()
                .url("https://resolver.voicehost.example:14387/search/?domain=api.voicehost.example&domain=auth.voicehost.example")
                .get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("fail to analyse host：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String str = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonObject obj = parser.parse(str).getAsJsonObject();
                    JsonArray dnsRecords = obj.getAsJsonArray("dns");
                    SharedPreferences.Editor editor = prefs.edit();
                    // Entries for other domains are ignored; if a domain appears twice, the later
                    // entry wins, because both overwrite the same field and the same preference
                    // key.
                    for (JsonElement item : dnsRecords) {
                        JsonObject record = item.getAsJsonObject();
                        if (record.get("domain").getAsString().equals("api.voicehost.example")) {
                            xapHost = record.get("record").getAsString();
                            editor.putString("", record.get("record").getAsString());
                        }
                        if (record.get("domain").getAsString().equals("auth.voicehost.example")) {
                            credentialHost = record.get("record").getAsString();
                            editor.putString("credential", record.get("record").getAsString());
                        }
                    }
                    // commit writes synchronously on the OkHttp callback thread, so the new hosts
                    // are on disk before the callback returns; sessions already running keep the
                    // host they were opened with.
                    editor.commit();
                }
            }
        });
    }

    /**
     * 设备校验
     */
    public void verifyDevice(final YushuVerifyCallback yushuVerifyCallback,boolean isPhoneVerify) {
        // Verification runs on the executor: it picks the device id and link code, reuses a stored
        // credential when one is recent, and otherwise posts the keys to the verification server;
        // either success path ends with the socket manager created and initialized set. With a
        // null callback or context it returns without any callback.
        ensureReady();
        if (yushuVerifyCallback == null || context == null) {
            return;
        }
        phoneVerify=isPhoneVerify;
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Each list gets one entry before any request is built; buildVerifyJson turns them
                // into the keys and links arrays.
                List <String> verifyKeys = new ArrayList <>();
                List <String> linkKeys = new ArrayList <>();

                String verifyKey1="";
                String verifyKey2="";
                try {
                    // without the flag, or when bluetooth fails, the device identifiers below are used
                    if (!phoneVerify){
                        throw  new IllegalStateException("turn to phone verify");
                    }
                    // Exceptions are used as the branch here: each IllegalStateException thrown
                    // inside this try lands in the outer catch, which runs the device-identifier
                    // path instead of the Bluetooth one.
                    verifyKey2="";
                    try {
                        deviceId = DeviceUtil.getBluetoothAddress();
                    } catch (Exception e) {
                        Logger.log("get bluetooth MAC error:"+e.getMessage());
                        e.printStackTrace();
                        throw  new IllegalStateException("turn to phone verify");
                    }
                    if (TextUtils.isEmpty(deviceId)){
                        throw  new IllegalStateException("turn to phone verify");
                    }
                    // Once a Bluetooth address is found, the link code comes from the device
                    // identifier; an empty or failing value reports 30001 and ends verification
                    // with no fallback, because these handlers return instead of throwing into the
                    // outer catch.
                    try {
                        verifyKey1 = DeviceUtil.getDeviceIdentifier(context);
                        if (TextUtils.isEmpty(verifyKey1)){
                            yushuVerifyCallback.onError(30001, "bluetooth link code is empty.");
                            return;
                        }
                    }catch (Exception e){
                        yushuVerifyCallback.onError(30001, "bluetooth get link code error:"+e.getMessage());
                        return;
                    }
                }catch (Exception e){
                    verifyKey2="";
                    try {
                        deviceId = DeviceUtil.getDeviceIdentifier(context);
                        if (TextUtils.isEmpty(deviceId)){
                            yushuVerifyCallback.onError(30001, "device verify code is empty.");
                            return;
                        }
                    }catch (Exception ed){
                        yushuVerifyCallback.onError(30001, "device get verify code error:"+ed.getMessage());
                        return;
                    }
                    try {
                        verifyKey1 = DeviceUtil.getVerifyKey1();
                        if (TextUtils.isEmpty(verifyKey1)){
                            yushuVerifyCallback.onError(30001, "device link code is empty.");
                            return;
                        }
                    }catch (Exception ed){
                        yushuVerifyCallback.onError(30001, "device get link code error:"+ed.getMessage());
                        return;
                    }
                }
                linkKeys.add(verifyKey1);
                verifyKeys.add(deviceId);
                Logger.log("verify code:"+deviceId);
                Logger.log("link code:"+verifyKey1);


                // Time of the last successful verification for this device id, or 0 if there never
                // was one.
                long verifyTime = prefs.getLong("yushuverify" + deviceId, 0);
                // True when the stored time is at most 172,800,000 ms (48 hours) old; e.g.
                // verified 10 hours ago gives 36,000,000 ≤ 172,800,000, so true, while a device
                // never verified gives a difference of the whole clock value, so false.
                boolean isTimeout = (System.currentTimeMillis() - verifyTime) <= 172800000L;
                if (isTimeout) {
                    // Credential file that saveVerifyFile writes for this device id; the cached
                    // path is taken only when the recent timestamp and this file both exist.
                    File credentialFile = new File(context.getExternalFilesDir(null),
                            "client" + deviceId +
                                    "");
                    if (credentialFile.exists()) {
                        // The caller hears of success before the socket manager exists; the first
                        // success creates it under initLock, and later successes leave the
                        // existing one in place.
                        yushuVerifyCallback.onSuccess();

                        synchronized (initLock) {
                            if (!initialized) {
                                try {
                                    reconnectSocket();
                                } catch (Exception e) {
                                    verifyKeys.add(deviceId);
                                    postVerify(yushuVerifyCallback,buildVerifyJson(verifyKey2,verifyKeys,linkKeys, "YOUR_VERIFY_PASSWORD"));
                                }

                            }
                            initialized = true;
                        }
                        return;
                    }
                }
                // No recent stored credential: the keys go to the server, and a successful reply
                // saves the credential and completes initialisation.
                postVerify(yushuVerifyCallback,buildVerifyJson(verifyKey2,verifyKeys,linkKeys, "YOUR_VERIFY_PASSWORD"));

            }
        });
    }

    /**
     * 取消实时翻译
     */

    public void cancelRecog() {
        // Stops live recognition at once: sets the connection's cancel flag, stops playback, ends
        // capture and interrupts the setup, recording, send and read threads of the latest
        // session. It sends no result callbacks itself, unlike endRecog.
        Logger.log("cancelRecogWC");
        recogCancel.setFlag();
        stopPlay();
        recogActive.compareAndSet(true, false);
        if (workThread != null) {
            Logger.log("startRecoginterrupt"+workThread.getId());
            workThread.interrupt();
        }
        if (recordThread != null) {
            recordThread.interrupt();
        }
        if (recogSendThread != null) {
            recogSendThread.interrupt();
        }

        if (recogReadThread != null) {
            recogReadThread.interrupt();
        }

    }


    /**
     * 取消语音识别
     */

    public void cancelStt() {
        // Same teardown as stopStt, except that the STT callback then also hears of the end:
        // onTextFinish when some text was recognized, then onFinish.
        Logger.log("cancelSTT");
        sttCancel.setFlag();
        if (workThread != null) {
            Logger.log("startSTTinterrupt"+workThread.getId());
            workThread.interrupt();
        }
        if (recordThread != null) {
            recordThread.interrupt();
        }
        if (sttSendThread != null) {
            sttSendThread.interrupt();
        }

        if (sttReadThread != null) {
            sttReadThread.interrupt();
        }
        recogActive.compareAndSet(true, false);
        if (sttCallback != null) {
            if (!TextUtils.isEmpty(recognizedText)) {
                sttCallback.onTextFinish();
            }
            sttCallback.onFinish();
        }
    }

    /**
     * 取消语音识别
     */

    public void stopStt() {
        // Interrupts the STT threads and ends capture without any callback; runStt's error paths
        // use it before reporting their own error, so the caller gets the error and not an
        // onFinish.
        Logger.log("");
        sttCancel.setFlag();

        if (workThread != null) {
            Logger.log("startSTTinterrupt"+workThread.getId());
            workThread.interrupt();
        }
        if (recordThread != null) {
            recordThread.interrupt();
        }
        if (sttSendThread != null) {
            sttSendThread.interrupt();
        }

        if (sttReadThread != null) {
            sttReadThread.interrupt();
        }
        recogActive.compareAndSet(true, false);
    }



    /**
     * 取消语音合成
     */

    public void cancelTts() {
        // Ends text-to-speech and still reports the audio saved so far: the path is built from the
        // latest ttsFileName, and then onFinish is sent.
        Logger.log("cancelTTS");
        ttsCancel.setFlag();
        stopPlay();
        if (ttsReadThread != null) {
            ttsReadThread.interrupt();
        }
        // A null file name leaves the path null, so onSpeechSuccess is skipped while onFinish is
        // still sent.
        ttsFilePath = ttsFileName == null ? null : voicePath + ttsFileName;
        if (speechCallback != null) {
            if (!TextUtils.isEmpty(ttsFilePath)) {
                speechCallback.onSpeechSuccess(ttsFilePath);
            }
            speechCallback.onFinish();
        }
    }

    /**
     * 取消语音合成
     */

    public void stopTts() {
        // Same teardown as cancelTts but with no callbacks.
        Logger.log("");
        ttsCancel.setFlag();
        stopPlay();
        if (ttsReadThread != null) {
            ttsReadThread.interrupt();
        }
    }

    /**
     * 取消文字翻译
     */

    public void cancelTranslate() {
        // Returns at once when the translation has already finished, failed or been cancelled, so
        // onFinish is never delivered twice.
        Logger.log("cancelTTT");
        if (translateDone.get()) {
            return;
        }
        translateDone.set(true);
        translateCancel.setFlag();
        if (translateReadThread != null) {
            translateReadThread.interrupt();
        }
        if (translateCallback != null) {
            translateCallback.onFinish();
        }
    }

    /**
     * 取消服务器音频播放
     */
    public void stopPlay() {
        // Clears playing before touching the track, so any writeAudio loop returns at its next
        // check; the track is paused, stopped and flushed only while it is playing, and kept for
        // reuse. An IllegalStateException from a track that rejects these calls is caught and
        // printed.
        Logger.log("stop play");
        playing.set(false);
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            Logger.log("stop play1");

            try {
                audioTrack.pause();
                audioTrack.stop();
                audioTrack.flush();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 停止实时翻译
     */
    public void stopRecog() {
        // Graceful stop that only ends capture: Recorder leaves its loop, the sender drains what
        // is queued and then sends the end frame, and the reader keeps running until the server's
        // end tags arrive, so every result callback still comes.
        Logger.log("stopRecog"+Thread.currentThread().getId());
        recogActive.compareAndSet(true, false);

    }
    /**
     * Same as stopRecog without the log line.
     */
    public void stopRecogSilently() {

        recogActive.compareAndSet(true, false);

    }

    /**
     * Replaces the connection manager: the old one's threads are stopped first, then a new one is
     * built for the current deviceId and xapHost on port 10443. It runs under initLock only while
     * initialized is false.
     */
    private void reconnectSocket() {
        if (socket != null) {
            Logger.log("release socket");
            socket.stopThreads();

        }
        socket = new ConnectionKeeper(context, deviceId, xapHost, 10443);

    }

    /**
     * Builds an id by joining the decimal digits of the nanosecond clock and a rolling counter, so
     * two calls in the same clock tick still differ. Example: clock remainder 123456789012 and
     * counter 7 give "1234567890127". The counter runs from 1 to 100000 and then restarts at 1;
     * synchronized on the class so concurrent starts never get the same counter value.
     */
    public static synchronized long nextSessionId() {
        if (idCounter > 99999) {
            idCounter = 0;
        }
        // The uptime is cut to 12 digits, so that with the counter's 6 the id still fits a long.
        return Long.parseLong("" + System.nanoTime() % 1000000000000L + ++idCounter);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Frees the track, stops the connection manager's threads, shuts the executor down with
        // interrupts, stops the host refresh and drops the context. A later start runs ensureReady
        // again, but with context null the starts report their context error and verifyDevice
        // returns.
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (socket != null){
            socket.stopThreads();

        }
        if (executor != null) {
            executor.shutdownNow();
        }
        if (hostCheckThread != null) {
            hostCheckThread.interrupt();
        }

        context = null;

    }

    /**
     * Starts live recognition with translation and spoken output. On the calling thread it takes a
     * new session id, validates the inputs, resets the shared flags and builds the record, send
     * and read threads, then hands the setup to the executor via runRecog. The send and read
     * workers are built without a socket; onSocketConnected gives it to them before starting their
     * threads.
     */
    public void startRecog(String primaryCode, String secondaryCode, final boolean playActive, YushuRecognizeCallback recognizeCallback) {
        ensureReady();
        // The id is claimed before validation, so even a call rejected below retires the previous
        // session.
        final long sessionId = nextSessionId();
        sessionLock.lock();
        currentSessionId = sessionId;
        sessionLock.unlock();
        Logger.log("startRecog" + xapHost + sessionId);


        if (recognizeCallback == null) {
            return;
        }

        if (TextUtils.isEmpty(secondaryCode) || TextUtils.isEmpty(primaryCode)) {
            recognizeCallback.onError(30002, "Arguments are null!");
            return;
        }
        if (context == null) {
            recognizeCallback.onError(30004, "context is null!");
            return;
        }
        if (socket == null) {
            recognizeCallback.onError(30004, "socket is unprepared!");
            return;
        }
        // A new queue per session; the previous session's Recorder and sender keep the queue they
        // were built with.
        audioQueue = new ConcurrentLinkedQueue();

        this.recognizeCallback = recognizeCallback;
        recogActive.set(true);
        playing.set(true);
        recording.set(false);
        recognizedText = null;
        playbackEnabled.set(playActive);
        // The lambda below captures these objects, so runRecog keeps working on this session's
        // threads after the fields are overwritten by a newer start.
        final RecogSender send = new RecogSender(sessionId, audioQueue, null);
        final RecogSendThread sendThread = new RecogSendThread(sessionId, send);
        final RecordThread record = new RecordThread(sessionId, audioQueue);

        final RecogReader read = new RecogReader(sessionId, null);
        final RecogReadThread readThread = new RecogReadThread(sessionId, read);
        Thread thread = new Thread(() -> runRecog(sessionId, record, playActive, primaryCode, secondaryCode, send, read, sendThread, readThread));
        recogSendThread = sendThread;
        recogReadThread = readThread;
        recordThread = record;
        workThread = thread;

        executor.execute(thread);

    }

    /**
     * Setup for live recognition on a pool thread: waits for the microphone, starts recording,
     * builds the track, maps the language codes to modes and opens the socket session. Recording
     * starts before the connection exists, so speech during the handshake is queued and sent once
     * the sender starts.
     */
    private void runRecog(long sessionId, RecordThread recordThread, boolean playActive, String sourceCode, String targetCode,
                          RecogSender send, RecogReader read, RecogSendThread sendThread, RecogReadThread readThread) {
        try {
            Logger.log("startRecog" + sessionId);
            if (sessionId != currentSessionId) {
                return;
            }

            // wait until no other session holds the recorder, then claim it
            while (sessionId == currentSessionId) {
                synchronized (startLock) {
                    // The recorder and Recorder thread are started inside the lock, so no other
                    // setup can claim the microphone between the check and the start.
                    if (sessionId == currentSessionId && recordingSession.get() == -1) {
                        recordingSession.set(sessionId);
                        audioRecorder.start();
                        recordThread.start();
                        break;
                    }
                }
                // Polls every 100 ms; a newer start changes currentSessionId, which ends the wait
                // without claiming the microphone.
                Thread.sleep(100L);
            }

            if (sessionId != currentSessionId) {
                return;
            }
            // The track is only built here; RecogReader starts it with startTrack when the first
            // audio frame arrives.
            if (playActive) {
                createAudioTrack(sessionId, TYPE_RECOG);
            }
            // A fresh holder for this session, so a flag set by an earlier cancel does not stop
            // this connection.
            recogCancel = new FlagHolder();
            // Without verification the session ends here: interrupting Recorder makes its loop
            // exit and its finally releases the microphone. No callback is sent on this path.
            synchronized (initLock) {
                if (!initialized) {
                    recordThread.interrupt();
                    return;
                }
            }

            // The codes are copied into shared fields before the checks, which is why the checks
            // below read primaryCode and secondaryCode.
            primaryCode = sourceCode;
            secondaryCode = targetCode;

            // flagged language codes are sent empty and signalled through the mode values
            int sttMode;
            int tttMode;
            int ttsMode;
            // Resulting modes as stt, ttt, tts: source flagged and target 122 or 123 gives 3, 3,
            // 2; source flagged and target 121 gives 3, 3, 3; only the source flagged gives 3, 0,
            // 0; only the target 121 gives 0, 0, 3; only the target 122 or 123 gives 0, 0, 2;
            // nothing flagged gives 0, 0, 0.
            if (ContentChecker.check(sourceCode) == 121 || ContentChecker.check(primaryCode) == 122
                    || ContentChecker.check(primaryCode) == 123) {
                primaryCode = "";
                if (ContentChecker.check(secondaryCode) == 122 || ContentChecker.check(secondaryCode) == 123) {
                    secondaryCode = "";
                    ttsMode = 2;
                    sttMode = 3;
                    tttMode = 3;
                } else if (ContentChecker.check(secondaryCode) == 121) {
                    secondaryCode = "";
                    sttMode = 3;
                    tttMode = 3;
                    ttsMode = 3;
                } else {
                    tttMode = 0;
                    ttsMode = 0;
                    sttMode = 3;
                }
            } else {
                if (ContentChecker.check(secondaryCode) == 121) {
                    secondaryCode = "";
                    sttMode = 0;
                    tttMode = 0;
                    ttsMode = 3;
                } else if (ContentChecker.check(secondaryCode) == 122 || ContentChecker.check(secondaryCode) == 123) {
                    secondaryCode = "";
                    ttsMode = 2;
                    sttMode = 0;
                    tttMode = 0;
                } else {
                    sttMode = 0;
                    tttMode = 0;
                    ttsMode = 0;
                }
            }

            // Opens the recognition connection on port 10443 with the codes, modes and device id;
            // the listener is how the connection reports back, and recogCancel lets the cancel
            // methods reach it.
            socket.openRecogConnection(context, sessionId, xapHost, 10443, 6,
                    primaryCode, secondaryCode, sttMode, tttMode, ttsMode, deviceId, new SocketListener() {
                        @Override
                        public void onSocketConnected(Socket socket) {
                            // Runs once the connection is up. It is ignored for an older session
                            // or a closed socket. If recording has already ended and nothing is
                            // queued, there is nothing to send, so the session finishes at once;
                            // otherwise the sender and reader get this socket and start.
                            Logger.log("handshake" + recogActive+socket.hashCode());
                            if (sessionId != currentSessionId) {
                                return;
                            }
                            if (!ConnectionKeeper.isSocketOpen(socket)) {
                                return;
                            }
                            if (!recordThread.isAlive() || recordThread.isInterrupted()) {
                                if (audioQueue.isEmpty()) {
                                    Logger.log("recordThread stopped" + sessionId);
                                    finishRecog(sessionId);
                                    return;
                                }
                            }

                            send.setSocket(socket);
                            read.setSocket(socket);

                            sendThread.start();
                            readThread.start();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // Errors whose message contains "reconnecting" are passed on while the
                            // session keeps running; any other error cancels the session first and
                            // then reports it.
                            Logger.log("30004" + sessionId + msg + Thread.currentThread().isInterrupted());
                            if (recognizeCallback != null && sessionId == currentSessionId) {

                                if (!msg.contains("reconnecting")) {
                                    cancelRecog();
                                }
                                recognizeCallback.onError(code, msg);
                            }
                        }

                        @Override
                        public void onOpen() {
                            // The connection's open event is forwarded only for the current
                            // session.
                            if (sessionId != currentSessionId) {
                                return;
                            }
                            recognizeCallback.onOpen();
                        }
                    }, recogCancel);
        } catch (Exception ex) {
            // Any setup failure, including an interrupt during the microphone wait, cancels the
            // session and reports 30004, but only while it is still the current session.
            if (recognizeCallback != null && sessionId == currentSessionId) {
                cancelRecog();
                recognizeCallback.onError(30004, ex.getMessage());
            }
        }
    }

    /**
     * Thread wrapper that records which session it belongs to; the work is in RecogSender.
     */
    class RecogSendThread extends Thread {
        long sessionId;

        RecogSendThread(long sessionId, RecogSender sender) {
            super(sender);
            this.sessionId = sessionId;

        }
    }

    /**
     * Drains this session's queue onto the socket until recording has stopped and the queue is
     * empty, then sends a 3-byte frame with tag 10 and zero length. An interrupt also ends the
     * loop with that frame, and frames still queued are not sent. Frames already carry Recorder's
     * header, so they are passed on unchanged.
     */
    class RecogSender implements Runnable {
        private ConcurrentLinkedQueue audioQueue;
        private Socket socket;
        private long sessionId;

        RecogSender(long sessionId, ConcurrentLinkedQueue audioQueue, Socket socket) {
            this.sessionId = sessionId;
            this.audioQueue = audioQueue;
            this.socket = socket;

        }

        @Override
        public void run() {
            Logger.log("startsend" + sessionId);

            // Each of these checks ends the thread without a callback: a newer session, an
            // interrupt before start, no connection manager, or a socket that is not open.
            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (SpeechClient.this.socket == null) {
                return;
            }

            if (!ConnectionKeeper.isSocketOpen(socket)) {
                return;
            }
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(socket.getOutputStream());
                // The loop polls without waiting, so it keeps spinning while the queue is
                // momentarily empty and recording continues.
                while (true) {
                    if (sessionId != currentSessionId) {
                        return;
                    }

                    if (SpeechClient.this.socket == null) {
                        return;
                    }
                    if (!ConnectionKeeper.isSocketOpen(socket)){
                        return;
                    }

                    // Both conditions are needed: an empty queue alone can just mean Recorder has
                    // not produced its next frame yet.
                    if ((audioQueue.isEmpty() && !recording.get()) || (Thread.currentThread().isInterrupted())) {
                        Logger.log("stop send"+sessionId);
                        if (ConnectionKeeper.isSocketOpen(socket)) {
                            byte[] lastData = new byte[3];
                            lastData[0] = 10;
                            SpeechClient.this.socket.sendBytes(lastData, sessionId,dos);
                        }
                        break;
                    }

                    // poll returns null when no frame is waiting; that pass sends nothing and the
                    // loop checks again.
                    byte[] sendData = (byte[]) audioQueue.poll();
                    if (sendData != null && ConnectionKeeper.isSocketOpen(socket)) {
                        SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                    }


                }
            } catch (Exception ex) {
                // Send failures are reported as 30007, and only to the current session.
                Logger.log(sessionId+"30007" + ex.getMessage());
                if (recognizeCallback != null && sessionId == currentSessionId) {
                    recognizeCallback.onError(30007, ex.getMessage());
                }
            } finally {
                // Drops the queue reference once sending is over.
                audioQueue = null;
                if (dos!= null){
                    Logger.log(sessionId + "release out" );
                }
            }
        }

        void setSocket(Socket socket) {
            this.socket = socket;
        }

    }

    /**
     * Thread wrapper that records the session; the capture work is in Recorder.
     */
    class RecordThread extends Thread {
        long sessionId;

        RecordThread(long sessionId, ConcurrentLinkedQueue queue) {
            super(new Recorder(sessionId, queue));
            this.sessionId = sessionId;
        }
    }

    /**
     * Captures microphone audio into framed chunks and queues them. Each chunk is a 3-byte header
     * (tag -96, then the payload length high byte and low byte) followed by the PCM bytes; e.g. a
     * 1280-byte payload gives header bytes -96, 5, 0, since 1280 = 5 × 256. It stops at the byte
     * cap, a newer session, an interrupt or recogActive turning false.
     */
    class Recorder implements Runnable {

        private long sessionId;
        private ConcurrentLinkedQueue audioQueue;

        Recorder(long sessionId, ConcurrentLinkedQueue audioQueue) {
            this.sessionId = sessionId;
            this.audioQueue = audioQueue;
        }

        @Override
        public void run() {
            long total = 0;
            Logger.log("start record" + sessionId);
            try {
                // If the session was stopped or replaced before capture began, the recorder
                // started by the setup is stopped and the microphone released at once.
                if (sessionId != currentSessionId || Thread.currentThread().isInterrupted() || !recogActive.get()) {
                    Logger.log("release holder" + sessionId);
                    audioRecorder.stop();
                    recordingSession.set(-1);
                    return;
                }
                // Set before the first read so the sender, which may already be running, does not
                // treat the empty queue as the end.
                recording.compareAndSet(false, true);
                while (true) {
                    if (total >= maxRecordLength || sessionId != currentSessionId || Thread.currentThread().isInterrupted() || !recogActive.get()) {
                        break;
                    }

                    int readSize = recBufferSize;
                    // Keeps the payload an even number of bytes so no 16-bit sample is split; e.g.
                    // 1281 becomes 1280.
                    if(readSize % 2 != 0){
                        readSize--;
                    }

                    byte[] bytes = new byte[readSize+ 3];
                    bytes[0] = -96;
                    bytes[1] = (byte) ((readSize >> 8) & 0xFF);
                    bytes[2] = (byte) (readSize & 0xFF);
                    // If capture stops during the read, readAudio returns early and the frame is
                    // still queued with its unfilled bytes left at zero.
                    readAudio(sessionId, audioRecorder.recorder, bytes, 3, readSize);
                    // The cap counts requested payload bytes, not bytes actually read.
                    total += readSize;
                    audioQueue.offer(bytes);

                }
            }catch (IllegalStateException | IllegalArgumentException ex) {
                // Recorder errors from readAudio are reported as 30007, and only to the current
                // session.
                if (recognizeCallback != null && sessionId == currentSessionId) {
                    recognizeCallback.onError(30007, ex.getMessage());
                }
            } finally {
                // recording is cleared only while this is the current session, so an older
                // Recorder finishing late does not clear a newer session's flag; the microphone is
                // released in every case so a waiting setup can claim it.
                if (sessionId == currentSessionId) {
                    Logger.log("stop record" + sessionId);
                    recording.compareAndSet(true, false);
                }
                audioQueue = null;
                Logger.log("release holder" + sessionId);

                audioRecorder.stop();
                recordingSession.set(-1);

            }

        }
    }

    /**
     * Thread wrapper that records the session; the reading is in RecogReader.
     */
    class RecogReadThread extends Thread {
        long sessionId;

        RecogReadThread(long sessionId, RecogReader reader) {
            super(reader);
            this.sessionId = sessionId;

        }
    }

    /**
     * Reads tagged frames for live recognition. Every frame starts with a 3-byte header, tag then
     * a 16-bit big-endian length; text frames carry one language byte and then length minus 1
     * bytes of text. Tag 74 text goes to onRecognizeSuccess, tag 90 to onTranslateSuccess, tag -96
     * is audio that is saved and may be played, and 10, 75 and 91 are end tags. Tags outside these
     * consume only their header.
     */
    class RecogReader implements Runnable {
        private long sessionId;
        private Socket socket;

        RecogReader(long sessionId, Socket socket) {
            this.sessionId = sessionId;
            this.socket = socket;

        }

        @Override
        public void run() {

            // These checks return without callbacks, as in the sender: a newer session, an
            // interrupt, no connection manager, or a closed socket.
            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (SpeechClient.this.socket == null) {
                return;
            }
            if (!ConnectionKeeper.isSocketOpen(socket)) {
                return;
            }

            // Declared outside the try so the error path can tell cancelRecogOnTimeout whether the
            // tag 91 handler has already run.
            boolean finishStt = false;
            File voiceDir = new File(voicePath);
            // A missing audio directory that cannot be created ends the session with 30008 and the
            // timeout cleanup.
            if (!voiceDir.exists()) {
                if (!voiceDir.mkdirs()) {
                    if (recognizeCallback != null && sessionId == currentSessionId) {
                        recognizeCallback.onError(30008, "can not create voice path");
                    }
                    cancelRecogOnTimeout(sessionId, false);
                    return;
                }
            }
            // A new file for each session, named by the current time in milliseconds; the finish
            // paths report its full path.
            ttsFileName = System.currentTimeMillis() + ".pcm";
            File ttsFile = new File(voicePath + ttsFileName);
            Logger.log(sessionId + "" + ttsFile.getAbsolutePath());
            FileOutputStream fos = null;
            // Starts an empty list of held audio for this session.
            pendingAudio = new ArrayList<>();
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(socket.getInputStream());
                fos = new FileOutputStream(ttsFile);
                // finishTts, finishRecog and finishStt each record one end tag; whichever of the
                // three arrives last calls finishRecog and sets finishRd to leave the loop.
                // prepareTrack marks that the track has been started, and finishTranslation that
                // the held audio has been flushed.
                boolean finishRd = false;
                boolean finishTts = false;
                boolean prepareTrack = false;
                boolean finishRecog = false;
                boolean finishTranslation = false;
                while (true) {
                    if (finishRd || SpeechClient.this.socket == null || !ConnectionKeeper.isSocketOpen(socket)|| Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }

                    byte[] msgSymbol = new byte[3];
                    // A null result is turned into an exception so the catch reports 30008 and
                    // runs the cleanup.
                    msgSymbol = SpeechClient.this.socket.receiveBytes(msgSymbol, sessionId, dis);
                    if (msgSymbol==null){
                        throw new IllegalStateException("Socket read null symbol data!");
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    switch (msgSymbol[0]) {
                        case 74:
                            // Length is big-endian over two unsigned bytes; e.g. header bytes 74,
                            // 1, 44 give 300, meaning one language byte and 299 bytes of text. A
                            // zero length carries no payload and nothing more is read.
                            int sttMsgLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (sttMsgLength <= 0) {
                                break;
                            }
                            byte[] byteBuffer = new byte[1];
                            byte[] recLanguageBytes = SpeechClient.this.socket.receiveBytes(byteBuffer, sessionId, dis);
                            if (recLanguageBytes==null){
                                throw new IllegalStateException("Socket read null recognize symbol data!");
                            }
                            // A length of 1 holds only the language byte, so no text is read or
                            // reported.
                            if (sttMsgLength > 1 && sessionId == currentSessionId) {

                                byte[] sttMsgBytes = new byte[sttMsgLength - 1];

                                sttMsgBytes = SpeechClient.this.socket.receiveBytes(sttMsgBytes, sessionId, dis);
                                if (sttMsgBytes==null){
                                    throw new IllegalStateException("Socket read null recognize data!");
                                }
                                if (recognizeCallback != null && sessionId == currentSessionId) {
                                    // Stored so the end paths know whether anything was
                                    // recognized; each frame replaces the previous text rather
                                    // than adding to it. Bytes are decoded with the platform
                                    // default charset, UTF-8 on Android.
                                    recognizedText = new String(sttMsgBytes);
                                    recognizeCallback.onRecognizeSuccess(recLanguageBytes[0], recognizedText);

                                }

                            }
                            break;
                        case -96:
                            int dataLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (dataLength <= 0) {
                                break;
                            }

                            byte[] data = new byte[dataLength];
                            data = SpeechClient.this.socket.receiveBytes(data, sessionId, dis);
                            if (data==null){
                                throw new IllegalStateException("Socket read null voice data!");
                            }
                            // Every audio frame is saved to the file whether or not it is played.
                            fos.write(data);
                            if (playbackEnabled.get() && playing.get() && sessionId == currentSessionId) {


                                // The track built by runRecog is started on the first audio frame
                                // only; if that fails, the exception ends the session through the
                                // catch.
                                if (!prepareTrack) {
                                    if (!startTrack(sessionId, TYPE_RECOG)) {
                                        throw new IllegalStateException("Prepare stream track error!");
                                    }
                                    prepareTrack = true;
                                }
                                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    // While capture is still running, received audio is held in
                                    // pendingAudio instead of being played.
                                    if (recogActive.get()) {
                                        pendingAudio.add(data);
                                    } else {
                                        // The first frame after capture has ended flushes all held
                                        // audio in order and then itself, and sets
                                        // finishTranslation; later frames are written to the track
                                        // directly.
                                        if (!finishTranslation) {


                                            for (int i = 0; i < pendingAudio.size(); i++) {
                                                if (!playing.get() || sessionId != currentSessionId) {
                                                    break;
                                                }
                                                if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                                    break;
                                                }
                                                writeAudio(sessionId, audioTrack, pendingAudio.get(i), 0,
                                                        pendingAudio.get(i).length);
                                            }
                                            // Held frames are cleared even when the loop stopped
                                            // early, so they are never played later.
                                            pendingAudio.clear();
                                            if (playing.get() && sessionId == currentSessionId) {
                                                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

                                                    writeAudio(sessionId, audioTrack, data, 0, dataLength);
                                                }
                                            }


                                            finishTranslation = true;
                                        } else {
                                            writeAudio(sessionId, audioTrack, data, 0, dataLength);
                                        }
                                    }
                                }

                            }
                            break;
                        case 90:

                            // Same layout as tag 74: one language byte and then the translation
                            // text, which is reported but not stored.
                            int tttLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (tttLength <= 0) {
                                break;
                            }
                            byte[]  tttLanguageBytes = new byte[1];
                            tttLanguageBytes = SpeechClient.this.socket.receiveBytes(tttLanguageBytes, sessionId, dis);
                            if (tttLanguageBytes==null){
                                throw new IllegalStateException("Socket read null translate symbol data!");
                            }
                            if (tttLength > 1 && sessionId == currentSessionId) {
                                byte[] translationBytes = new byte[tttLength -1];
                                translationBytes = SpeechClient.this.socket.receiveBytes(translationBytes, sessionId, dis);
                                if (translationBytes==null){
                                    throw new IllegalStateException("Socket read null translate data!");
                                }
                                if (recognizeCallback != null && sessionId == currentSessionId) {

                                    recognizeCallback.onTranslateSuccess(tttLanguageBytes[0], new String(translationBytes));

                                }

                            }
                            break;
                        // Tag 10 is one of the three end tags; the session ends here only if the
                        // other two have already been seen.
                        case 10:
                            finishTts = true;
                            if (finishRecog && finishStt) {
                                finishRecog(sessionId);
                                finishRd = true;
                            }
                            break;
                        // Tag 75, the second end tag, handled the same way.
                        case 75:
                            finishRecog = true;
                            if (finishStt && finishTts) {
                                finishRecog(sessionId);
                                finishRd = true;
                            }
                            break;
                        case 91:

                            // Tag 91 sends onTextFinish at once when some text exists, even before
                            // the other end tags arrive.
                            if (!TextUtils.isEmpty(recognizedText)) {
                                if (recognizeCallback != null && sessionId == currentSessionId) {
                                    recognizeCallback.onTextFinish();
                                }
                            }
                            // When tags 10 and 75 have both been seen this finishes the session;
                            // otherwise the tag is recorded and reading continues.
                            if (finishTts && finishRecog) {
                                finishRecog(sessionId);
                                finishRd = true;
                            } else {
                                finishStt = true;
                            }
                            break;
                    }

                }


            } catch (IOException | IllegalStateException | IllegalArgumentException e) {

                // Read or state errors report 30008 and then run the timeout cleanup; passing
                // finishStt keeps that cleanup from sending onTextFinish a second time.
                if (recognizeCallback != null && sessionId == currentSessionId) {
                    recognizeCallback.onError(30008, e.getMessage());
                }
                cancelRecogOnTimeout(sessionId, finishStt);
            } finally {

                try {


                    if (dis != null) {
                        Logger.log(sessionId + "release in");
                    }
                    // The reader closes the socket after reading ends for any reason, and flushes
                    // and closes the file so the reported path holds everything received.
                    if (!ConnectionKeeper.isSocketClosedOrNull(socket)) {
                        socket.close();
                        socket = null;
                    }
                    if (fos != null) {
                        fos.flush();

                        fos.close();
                    }
                } catch (IOException e) {
                    if (recognizeCallback != null && sessionId == currentSessionId) {
                        recognizeCallback.onError(30008, e.getMessage());
                    }

                }

            }

        }

        void setSocket(Socket socket) {
            this.socket = socket;
        }

    }

    /**
     * Reports the end of a live recognition session, only for the current session: 30009 if
     * nothing was recognized, otherwise onSpeechSuccess with the file path; then any held audio is
     * written to the track, and onFinish comes last, after that audio has been handed to the
     * track.
     */
    private void finishRecog(long sessionId) {
        Logger.log("finishRecog" + sessionId);

        if (sessionId != currentSessionId) {
            return;
        }

        if (recognizeCallback != null) {
            ttsFilePath = voicePath + ttsFileName;
            if (TextUtils.isEmpty(recognizedText)) {
                recognizeCallback.onError(30009, "No recognition result!");
            } else {
                if (!TextUtils.isEmpty(ttsFilePath)) {
                    recognizeCallback.onSpeechSuccess(ttsFilePath);
                }
            }
            if (pendingAudio.size()> 0){

                try {
                    for (int i = 0; i < pendingAudio.size(); i++) {
                        // Flushing stops as soon as playback is disabled or stopped, the session
                        // changes, or the track is no longer playing.
                        if (!playbackEnabled.get() || !playing.get() || sessionId != currentSessionId) {
                            break;
                        }
                        if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            break;
                        }
                        writeAudio(sessionId, audioTrack, pendingAudio.get(i), 0, pendingAudio.get(i).length);
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    if (sessionId == currentSessionId) {
                        if (recognizeCallback != null) {
                            recognizeCallback.onError(30005, e.getMessage());
                        }
                    }
                } finally {
                    pendingAudio.clear();
                    if (sessionId == currentSessionId) {
                        if (recognizeCallback != null) {
                            recognizeCallback.onFinish();
                        }
                    }
                }
            }else {
                recognizeCallback.onFinish();
            }
        }
    }

    /**
     * Thread wrapper that records the session; the reading is in TranslateReceiver.
     */
    class TranslateThread extends Thread {
        long sessionId;

        TranslateThread(long sessionId, TranslateReceiver receiver) {
            super(receiver);
            this.sessionId = sessionId;
        }
    }
    /**
     * Reads the translation reply: tag 90 frames, a language byte plus text, go to
     * onTranslateSuccess and replace translatedText, and tag 91 ends the loop and sends onFinish
     * once, guarded by translateDone. Errors report 30005 and mark the translation done, so a
     * later cancelTranslate sends no onFinish.
     */
    class TranslateReceiver implements Runnable
    {
        private long sessionId;
        private Socket socket;
        TranslateReceiver(long sessionId, Socket socket) {
            this.sessionId = sessionId;
            this.socket = socket;

        }

        @Override
        public void run() {

            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (SpeechClient.this.socket == null) {
                return;
            }

            if (!ConnectionKeeper.isSocketOpen(socket)) {

                return;
            }
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(socket.getInputStream());
                boolean finished = false;
                while (true) {
                    if (finished || SpeechClient.this.socket == null || !ConnectionKeeper.isSocketOpen(socket)|| Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    byte[] msgSymbol = new byte[3];
                    msgSymbol = SpeechClient.this.socket.receiveBytes(msgSymbol, sessionId, dis);
                    if (msgSymbol==null){
                        throw new IllegalStateException("Socket read null symbol data!");
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    switch (msgSymbol[0]) {
                        case 90:

                            int tttLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (tttLength <= 0) {
                                break;
                            }
                            byte[]  languageBytes = new byte[1];
                            languageBytes = SpeechClient.this.socket.receiveBytes(languageBytes, sessionId, dis);
                            if (languageBytes==null){
                                throw new IllegalStateException("Socket read null translate symbol data!");
                            }
                            if (tttLength > 1 && sessionId == currentSessionId) {
                                byte[] translationBytes = new byte[tttLength -1];
                                translationBytes = SpeechClient.this.socket.receiveBytes(translationBytes, sessionId, dis);
                                if (translationBytes==null){
                                    throw new IllegalStateException("Socket read null translate data!");
                                }

                                if (translateCallback != null && sessionId == currentSessionId) {
                                    translatedText = new String(translationBytes);
                                    translateCallback.onTranslateSuccess(languageBytes[0], translatedText);
                                }

                            }
                            break;
                        case 91:

                            if (translateCallback != null && sessionId == currentSessionId) {
                                if (!translateDone.get()) {
                                    translateDone.set(true);
                                    translateCallback.onFinish();
                                }
                            }
                            finished = true;
                            break;
                    }
                }

            } catch (IOException | IllegalStateException e) {

                if (translateCallback != null && sessionId == currentSessionId) {
                    translateDone.set(true);
                    translateCallback.onError(30005, e.getMessage());
                }
            } finally {
                try {
                    if (dis != null) {
                        Logger.log(sessionId + "release in");
                    }
                    // Closing here ends the connection once the reply has been read; clearing the
                    // field means the close happens only once.
                    if (!ConnectionKeeper.isSocketClosedOrNull(socket)) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException ed) {
                    if (translateCallback != null && sessionId == currentSessionId) {
                        translateCallback.onError(30005, ed.getMessage());
                    }
                }
            }

        }

        void setSocket(Socket socket) {
            this.socket = socket;
        }

    }

    /**
     * Recognition only: like startRecog but with one language, no track and no playback, reporting
     * to sttCallback. The session id is taken before validation, so even a rejected call retires
     * the previous session.
     */
    public void startStt(String sourceCode, YushuRecognizeCallback recognizeCallback) {
        ensureReady();
        final long sessionId = nextSessionId();
        sessionLock.lock();
        currentSessionId = sessionId;
        sessionLock.unlock();

        Logger.log("startSTT" + xapHost + sessionId);
        if (recognizeCallback == null) {
            return;
        }

        if (TextUtils.isEmpty(sourceCode)) {
            recognizeCallback.onError(30002, "Arguments are null!");
            return;
        }
        if (context == null) {
            recognizeCallback.onError(30004, "context is null!");
            return;
        }
        if (socket == null) {
            recognizeCallback.onError(30004, "socket is unprepared!");
            return;
        }
        // Fresh queue for this session, shared by this session's Recorder and sender.
        audioQueue = new ConcurrentLinkedQueue();

        this.sttCallback = recognizeCallback;

        recogActive.set(true);
        recording.set(false);
        recognizedText = null;

        final SttSender send = new SttSender(sessionId, audioQueue, null);
        final SttSendThread sendThread = new SttSendThread(sessionId, send);

        final RecordThread record = new RecordThread(sessionId, audioQueue);
        final SttReader read = new SttReader(sessionId, null);
        final SttReadThread readThread = new SttReadThread(sessionId, read);
        Thread thread = new Thread(() -> runStt(sessionId, record, sourceCode, send, read, sendThread, readThread));
        sttSendThread = sendThread;
        sttReadThread = readThread;
        recordThread = record;
        workThread = thread;
        executor.execute(thread);


    }

    /**
     * Same microphone wait and claim as runRecog, followed by a single-language connection; there
     * is no audio output, so no track is built.
     */
    private void runStt(long sessionId, RecordThread recordThread, String sourceCode, SttSender send, SttReader read, SttSendThread sendThread, SttReadThread readThread) {
        try {
            Logger.log("startSTT" + sessionId);
            if (sessionId != currentSessionId) {
                return;
            }

            // wait until no other session holds the recorder, then claim it
            while (sessionId == currentSessionId) {
                // Check and claim happen inside startLock, so only one setup can start the
                // recorder.
                synchronized (startLock) {
                    if (sessionId == currentSessionId && recordingSession.get() == -1) {
                        recordingSession.set(sessionId);
                        audioRecorder.start();
                        recordThread.start();
                        break;
                    }
                }
                // Polls every 100 ms until the microphone is free or a newer start replaces this
                // session.
                Thread.sleep(100L);
            }

            if (sessionId != currentSessionId) {
                return;
            }
            // New holder per STT session, so a flag set by an earlier cancel does not reach this
            // connection.
            sttCancel = new FlagHolder();
            synchronized (initLock) {
                // Without verification, interrupting Recorder ends capture and releases the
                // microphone; no callback is sent.
                if (!initialized) {
                    recordThread.interrupt();
                    return;
                }
            }


            primaryCode = sourceCode;

            // flagged language codes are sent empty and signalled through the mode value
            int sttMode;
            // All three flag results lead to the same outcome, mode 3; any other result gives mode
            // 0.
            if (ContentChecker.check(sourceCode) == 121) {
                primaryCode = "";
                sttMode = 3;
            } else if (ContentChecker.check(primaryCode) == 122) {
                primaryCode = "";
                sttMode = 3;
            } else if (ContentChecker.check(primaryCode) == 123) {
                primaryCode = "";
                sttMode = 3;
            } else {
                sttMode = 0;
            }


            // Opens the single-language connection; the listener mirrors runRecog's, except that
            // it finishes with finishStt and stops with stopStt.
            socket.openConnectionSingleLanguage(context, sessionId, xapHost, 10443, 6,
                    primaryCode,
                    sttMode, deviceId, new SocketListener() {
                        @Override
                        public void onSocketConnected(Socket socket) {
                            Logger.log("handshake" + recogActive+socket.hashCode());
                            if (sessionId != currentSessionId) {
                                return;
                            }
                            if (!ConnectionKeeper.isSocketOpen(socket)) {
                                return;
                            }
                            // If recording has already ended and nothing is queued, the session
                            // finishes without starting the sender or reader.
                            if (!recordThread.isAlive() || recordThread.isInterrupted()) {
                                if (audioQueue.isEmpty()) {
                                    Logger.log("recordThread stopped" + sessionId);
                                    finishStt(sessionId);
                                    return;
                                }
                            }

                            send.setSocket(socket);
                            read.setSocket(socket);

                            sendThread.start();
                            readThread.start();

                        }

                        @Override
                        public void onError(int code, String msg) {
                            Logger.log("30004" + sessionId + msg + Thread.currentThread().isInterrupted());
                            if (sttCallback != null && sessionId == currentSessionId) {

                                // Errors other than reconnect notices stop the STT threads without
                                // the cancelStt end callbacks, then report the error itself.
                                if (!msg.contains("reconnecting")) {
                                    stopStt();
                                }
                                sttCallback.onError(code, msg);


                            }
                        }

                        @Override
                        public void onOpen() {
                            if (sessionId != currentSessionId) {
                                return;
                            }
                            sttCallback.onOpen();
                        }
                    }, sttCancel);
        } catch (Exception ex) {
            if (sttCallback != null && sessionId == currentSessionId) {
                stopStt();
                sttCallback.onError(30004, ex.getMessage());
            }

        }

    }

    /**
     * Thread wrapper that records the session; the work is in SttSender.
     */
    class SttSendThread extends Thread {
        long sessionId;

        SttSendThread(long sessionId, SttSender sender) {
            super(sender);
            this.sessionId = sessionId;

        }
    }

    /**
     * Same loop and tag 10 end frame as RecogSender, with errors reported to sttCallback.
     */
    class SttSender implements Runnable {
        private ConcurrentLinkedQueue audioQueue;
        private Socket socket;
        private long sessionId;

        SttSender(long sessionId, ConcurrentLinkedQueue audioQueue, Socket socket) {
            this.sessionId = sessionId;
            this.audioQueue = audioQueue;
            this.socket = socket;

        }

        @Override
        public void run() {
            Logger.log("start send" + sessionId);
            Logger.log("start send" + socket.hashCode() + ConnectionKeeper.isSocketOpen(socket));
            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (SpeechClient.this.socket == null) {
                return;
            }

            if (!ConnectionKeeper.isSocketOpen(socket)) {
                return;
            }
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    if (sessionId != currentSessionId) {
                        return;
                    }

                    if (SpeechClient.this.socket == null) {
                        return;
                    }
                    if (!ConnectionKeeper.isSocketOpen(socket)){
                        return;
                    }

                    // Ends only when the queue is empty and recording is over, or on interrupt,
                    // after sending the end frame.
                    if ((audioQueue.isEmpty() && !recording.get()) || (Thread.currentThread().isInterrupted())) {
                        Logger.log("stop send"+sessionId);
                        if (ConnectionKeeper.isSocketOpen(socket)) {
                            byte[] lastData = new byte[3];
                            lastData[0] = 10;
                            SpeechClient.this.socket.sendBytes(lastData, sessionId,dos);
                        }
                        break;
                    }

                    byte[] sendData = (byte[]) audioQueue.poll();
                    if (sendData != null && ConnectionKeeper.isSocketOpen(socket)) {
                        SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                    }
                }

            } catch (Exception ex) {
                Logger.log(sessionId+"30007" + ex.getMessage());
                if (sttCallback != null && sessionId == currentSessionId) {
                    sttCallback.onError(30007, ex.getMessage());
                }
            } finally {
                audioQueue = null;
                if (dos!= null){
                    Logger.log(sessionId + "release out" );
                }
            }

        }

        void setSocket(Socket socket) {
            this.socket = socket;
        }

    }

    /**
     * Thread wrapper that records the session; the reading is in SttReader.
     */
    class SttReadThread extends Thread {
        long sessionId;

        SttReadThread(long sessionId, SttReader reader) {

            super(reader);
            this.sessionId = sessionId;


        }
    }

    /**
     * Reads recognition frames for STT: tag 74 text goes to onRecognizeSuccess and replaces
     * recognizedText, and tag 75 ends the loop through finishStt. Tags outside these consume only
     * their header.
     */
    class SttReader implements Runnable {


        private long sessionId;
        private Socket socket;

        SttReader(long sessionId, Socket socket) {

            this.sessionId = sessionId;
            this.socket = socket;
        }

        @Override
        public void run() {

            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (SpeechClient.this.socket == null) {
                return;
            }

            if (!ConnectionKeeper.isSocketOpen(socket)) {
                return;
            }
            DataInputStream dis = null;
            boolean finishRecog = false;
            try {
                dis = new DataInputStream(socket.getInputStream());
                while (true) {
                    if (finishRecog || SpeechClient.this.socket == null || !ConnectionKeeper.isSocketOpen(socket) || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    byte[] msgSymbol = new byte[3];
                    msgSymbol = SpeechClient.this.socket.receiveBytes(msgSymbol, sessionId, dis);
                    if (msgSymbol==null){
                        throw new IllegalStateException("Socket read null symbol data!");
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }


                    switch (msgSymbol[0]) {
                        case 74:

                            // Length layout as in RecogReader: one language byte, then length
                            // minus 1 bytes of text.
                            int sttMsgLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (sttMsgLength <= 0) {
                                break;
                            }
                            byte[]  languageBytes = new byte[1];
                            languageBytes = SpeechClient.this.socket.receiveBytes(languageBytes, sessionId, dis);
                            if (languageBytes==null){
                                throw new IllegalStateException("Socket read null recognize symbol data!");
                            }
                            if (sttMsgLength > 1 && sessionId == currentSessionId) {

                                byte[] sttMsgBytes = new byte[sttMsgLength -1];

                                sttMsgBytes = SpeechClient.this.socket.receiveBytes(sttMsgBytes, sessionId, dis);
                                if (sttMsgBytes==null){
                                    throw new IllegalStateException("Socket read null recognize data!");
                                }
                                if (sttCallback != null && sessionId == currentSessionId) {
                                    recognizedText = new String(sttMsgBytes);
                                    sttCallback.onRecognizeSuccess(languageBytes[0], new String(sttMsgBytes));

                                }

                            }
                            break;
                        case 75:
                            finishRecog = true;
                            finishStt(sessionId);
                            break;
                    }

                }
            } catch (IOException | IllegalStateException e) {

                // Errors report 30008 and then run the STT cleanup; finishRecog tells it whether
                // finishStt has already run.
                if (sttCallback != null && sessionId == currentSessionId) {
                    sttCallback.onError(30008, e.getMessage());
                }

                cancelSttOnTimeout(sessionId, finishRecog);

            } finally {
                try {

                    if (dis != null) {
                        Logger.log(sessionId + "release in");
                    }
                    // The reader closes the socket once reading ends for any reason.
                    if (!ConnectionKeeper.isSocketClosedOrNull(socket)) {
                        socket.close();
                        socket = null;
                    }

                } catch (IOException ed) {
                    if (sttCallback != null && sessionId == currentSessionId) {
                        sttCallback.onError(30008, ed.getMessage());
                    }

                }
            }
        }

        void setSocket(Socket socket) {
            this.socket = socket;
        }
    }

    /**
     * Reports the STT end once, only for the current session: 30009 or onTextFinish, then
     * onFinish, and clears sttCallback so the cancel and timeout paths, which check it for null,
     * skip a finished session.
     */
    private void finishStt(long sessionId) {
        Logger.log("finishSTT" + sessionId);

        if (sessionId != currentSessionId) {
            return;
        }
        if (sttCallback != null) {
            if (TextUtils.isEmpty(recognizedText)) {
                sttCallback.onError(30009, "No recognition result!");
            } else {
                sttCallback.onTextFinish();
            }
            sttCallback.onFinish();
            sttCallback = null;
        }

    }


    /**
     * Sends text for translation over a dual-language connection. It returns without any callback
     * when verification has not completed, and that check comes before the null-callback check.
     * The setup runs on the executor; once connected, the text is sent in frames and
     * TranslateReceiver reads the reply.
     */
    public void startTranslate( String sourceCode, String targetCode, String text, YushuTextTranslateCallback callback) {
        ensureReady();
        final long sessionId = nextSessionId();
        sessionLock.lock();
        currentSessionId = sessionId;
        sessionLock.unlock();
        Logger.log("startTTT" + xapHost + sessionId);
        synchronized (initLock) {
            if (!initialized) {
                return;
            }
        }
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(text)||TextUtils.isEmpty(targetCode)||TextUtils.isEmpty(sourceCode)) {
            callback.onError(30002, "Arguments are null!");
            return;
        }

        if (context == null) {
            callback.onError(30010, "context is null!");
            return;
        }
        if (socket == null) {
            callback.onError(30010, "socket is unprepared!");
            return;
        }
        this.translateCallback = callback;
        translatedText = null;
        // Reset so this session's tag 91 handler or cancelTranslate can each deliver onFinish
        // once.
        translateDone.set(false);

        final TranslateReceiver receiver= new TranslateReceiver(sessionId, null);
        final TranslateThread readThread = new TranslateThread(sessionId, receiver);
        workThread = new Thread(() -> {
            try {

                Logger.log("startTTT" + sessionId);
                if (sessionId != currentSessionId) {
                    return;
                }
                // Fresh holder per translation, so an earlier cancel does not stop this
                // connection.
                translateCancel = new FlagHolder();
                primaryCode = sourceCode;
                secondaryCode = targetCode;


                // The chain stops at the first flagged code, so only one of the two codes is
                // blanked; e.g. a flagged source is sent empty while the target goes as given.
                if (ContentChecker.check(sourceCode) == 121) {
                    primaryCode = "";
                } else if (ContentChecker.check(primaryCode) == 122) {
                    primaryCode = "";
                } else if (ContentChecker.check(primaryCode) == 123) {
                    primaryCode = "";
                } else if (ContentChecker.check(secondaryCode) == 121) {
                    secondaryCode = "";
                } else if (ContentChecker.check(secondaryCode) == 122) {
                    secondaryCode = "";
                } else if (ContentChecker.check(secondaryCode) == 123) {
                    secondaryCode = "";
                }

                // Opens the connection on port 10443; the listener sends the text and the end
                // frame, then starts the reader.
                socket.openDualLanguageConnection(context, sessionId, xapHost, 10443, 6,
                        primaryCode,
                        secondaryCode, deviceId, new SocketListener() {
                            @Override
                            public void onSocketConnected(Socket socket) {

                                Logger.log("handshake" + recogActive+socket.hashCode());

                                if (sessionId != currentSessionId) {
                                    return;
                                }
                                if (!ConnectionKeeper.isSocketOpen(socket)) {
                                    return;
                                }
                                DataOutputStream dos = null;
                                try {
                                    dos = new DataOutputStream(socket.getOutputStream());
                                    // Encoded with the platform default charset, UTF-8 on Android,
                                    // so the 65535 limit counts bytes and not characters.
                                    byte[] data = text.getBytes();
                                    // text is sent in chunks of at most 65535 bytes
                                    if (data.length > 65535) {
                                        // Each full chunk carries header 74, 255, 255 (length
                                        // 65535); full chunks are sent while more than one chunk's
                                        // worth remains, so the last piece has 1 to 65535 bytes.
                                        // Example: 150,000 bytes go as 65535, 65535 and 18,930,
                                        // the last with length bytes 73 and 242.
                                        int sentBytesCount = 0;
                                        while ((sentBytesCount + 65535) < data.length) {
                                            byte[] sendData = new byte[65535 + 3];
                                            sendData[0] = 74;
                                            sendData[2] = (byte) (255 & 0xFF);
                                            sendData[1] = (byte) (255 & 0xFF);
                                            System.arraycopy(data, sentBytesCount, sendData, 3, 65535);
                                            SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                            sentBytesCount += 65535;
                                        }

                                        int remainder = data.length - sentBytesCount;
                                        byte[] sendData = new byte[remainder + 3];
                                        sendData[0] = 74;
                                        sendData[1] = (byte) ((remainder >> 8) & 0xFF);
                                        sendData[2] = (byte) (remainder & 0xFF);
                                        System.arraycopy(data, sentBytesCount, sendData, 3, remainder);
                                        SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                    } else {
                                        // Text of at most 65535 bytes goes as one frame; e.g. 300
                                        // bytes gives header 74, 1, 44.
                                        if (data.length > 0) {
                                            byte[] sendData = new byte[data.length + 3];
                                            sendData[0] = 74;
                                            sendData[1] = (byte) ((data.length >> 8) & 0xFF);
                                            sendData[2] = (byte) (data.length & 0xFF);
                                            System.arraycopy(data, 0, sendData, 3, data.length);
                                            SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                        }
                                    }
                                    // A zero-length tag 75 frame marks the end of the text; the
                                    // reader starts only after it, once the whole request has been
                                    // sent.
                                    byte[] lastData = new byte[3];
                                    lastData[0] = 75;
                                    SpeechClient.this.socket.sendBytes(lastData, sessionId,dos);
                                    // onOpen is sent after the text has gone out, not from the
                                    // connection's own open event.
                                    translateCallback.onOpen();
                                    receiver.setSocket(socket);
                                    readThread.start();
                                } catch (Exception ex) {
                                    if (translateCallback != null && sessionId == currentSessionId) {
                                        translateCallback.onError(30011, ex.getMessage());


                                    }

                                } finally {
                                    if (dos!= null){
                                        Logger.log(sessionId + "release out" );
                                    }
                                }


                            }

                            @Override
                            public void onError ( int code, String msg){
                                // Connection errors stop the reader and are reported, only for the
                                // current session.
                                Logger.log("30010" + sessionId + msg + Thread.currentThread().isInterrupted());
                                if (translateCallback != null && sessionId == currentSessionId) {
                                    readThread.interrupt();
                                    translateCallback.onError(code, msg);

                                }
                            }

                            // Left empty because translateCallback.onOpen is sent after the text
                            // instead.
                            @Override
                            public void onOpen () {

                            }
                        }, translateCancel);

            } catch (Exception ex) {
                // A setup failure stops the reader and reports 30010 for the current session.
                if (translateCallback != null && sessionId == currentSessionId) {
                    readThread.interrupt();
                    translateCallback.onError(30010, ex.getMessage());
                }

            }

        });
        // Kept so cancelTranslate can interrupt this session's reader.
        this.translateReadThread = readThread;

        executor.execute(workThread);


    }

    /**
     * Converts text to speech: sends the text with the target language, then TtsReceiver saves the
     * returned audio to a PCM file and, when playActive is true, plays it as it arrives. It
     * returns without any callback while verification has not completed.
     */
    public void startTts( String text, String targetCode, boolean playActive, YushuSpeechCallback callback) {
        ensureReady();
        final long sessionId = nextSessionId();
        sessionLock.lock();
        currentSessionId = sessionId;
        sessionLock.unlock();
        Logger.log("startTTS" + xapHost + sessionId);
        synchronized (initLock) {
            if (!initialized) {
                return;
            }
        }
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(text)||TextUtils.isEmpty(targetCode)) {
            callback.onError(30002, "Arguments are null!");
            return;
        }

        if (context == null) {
            callback.onError(30013, "context is null!");
            return;
        }
        if (socket == null) {
            callback.onError(30013, "socket is unprepared!");
            return;
        }
        playing.set(true);
        this.speechCallback = callback;

        playbackEnabled.set(playActive);
        final TtsReceiver receiver= new TtsReceiver(sessionId, null);
        final TtsThread readThread = new TtsThread(sessionId, receiver);
        workThread = new Thread(() -> {
            try {

                Logger.log("startTTS" + sessionId);
                if (sessionId != currentSessionId) {
                    return;
                }

                // The track is built here and started by TtsReceiver on the first audio frame.
                if (playActive) {
                    createAudioTrack(sessionId, TYPE_TTS);
                }
                // Fresh holder per TTS session, so an earlier cancel does not stop this
                // connection.
                ttsCancel = new FlagHolder();

                primaryCode = targetCode;

                // flagged language codes are sent empty and signalled through the mode value
                int ttsMode;
                // Mode 3 for a 121 result, mode 2 for 122 or 123, mode 0 for anything else.
                if (ContentChecker.check(targetCode) == 121) {
                    primaryCode = "";
                    ttsMode = 3;
                } else if (ContentChecker.check(primaryCode) == 122) {
                    primaryCode = "";
                    ttsMode = 2;
                } else if (ContentChecker.check(primaryCode) == 123) {
                    primaryCode = "";
                    ttsMode = 2;
                } else {
                    ttsMode = 0;
                }


                // Opens the TTS connection on port 10443; the listener sends the text and end
                // frame, then starts the reader.
                socket.openTtsConnection(context, sessionId, xapHost, 10443, 6,
                        primaryCode,
                        ttsMode, deviceId, new SocketListener() {
                            @Override
                            public void onSocketConnected(Socket socket) {

                                Logger.log("handshake" + recogActive+socket.hashCode());

                                if (sessionId != currentSessionId) {
                                    return;
                                }
                                if (!ConnectionKeeper.isSocketOpen(socket)) {
                                    return;
                                }
                                DataOutputStream dos = null;
                                try {
                                    dos = new DataOutputStream(socket.getOutputStream());
                                    byte[] data = text.getBytes();
                                    // text is sent in chunks of at most 65535 bytes
                                    if (data.length > 65535) {
                                        int sentBytesCount = 0;
                                        while ((sentBytesCount + 65535) < data.length) {
                                            byte[] sendData = new byte[65535 + 3];
                                            sendData[0] = 74;
                                            sendData[2] = (byte) (255 & 0xFF);
                                            sendData[1] = (byte) (255 & 0xFF);
                                            System.arraycopy(data, sentBytesCount, sendData, 3, 65535);
                                            SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                            sentBytesCount += 65535;
                                        }

                                        int remainder = data.length - sentBytesCount;
                                        byte[] sendData = new byte[remainder + 3];
                                        sendData[0] = 74;
                                        sendData[1] = (byte) ((remainder >> 8) & 0xFF);
                                        sendData[2] = (byte) (remainder & 0xFF);
                                        System.arraycopy(data, sentBytesCount, sendData, 3, remainder);
                                        SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                    } else {
                                        if (data.length > 0) {
                                            byte[] sendData = new byte[data.length + 3];
                                            sendData[0] = 74;
                                            sendData[1] = (byte) ((data.length >> 8) & 0XFF);
                                            sendData[2] = (byte) (data.length & 0XFF);
                                            System.arraycopy(data, 0, sendData, 3, data.length);
                                            SpeechClient.this.socket.sendBytes(sendData, sessionId,dos);
                                        }
                                    }
                                    // A zero-length tag 75 frame ends the text; the reader starts
                                    // after it.
                                    byte[] lastData = new byte[3];
                                    lastData[0] = 75;
                                    SpeechClient.this.socket.sendBytes(lastData, sessionId,dos);
                                    // onOpen is sent once the text has gone out.
                                    speechCallback.onOpen();
                                    receiver.setSocket(socket);
                                    readThread.start();

                                } catch (Exception ex) {
                                    if (speechCallback != null && sessionId == currentSessionId) {
                                        speechCallback.onError(30014, ex.getMessage());
                                    }


                                } finally {
                                    if (dos!= null){
                                        Logger.log(sessionId + "release out" );
                                    }

                                }

                            }

                            @Override
                            public void onError ( int code, String msg){
                                // Connection errors stop the reader and are reported, only for the
                                // current session.
                                Logger.log("30013" + sessionId + msg + Thread.currentThread().isInterrupted());
                                if (speechCallback != null && sessionId == currentSessionId) {
                                    readThread.interrupt();
                                    speechCallback.onError(code, msg);

                                }
                            }

                            // Left empty because speechCallback.onOpen is sent after the text
                            // instead.
                            @Override
                            public void onOpen () {

                            }
                        }, ttsCancel);

            } catch (Exception ex) {
                // A setup failure stops the reader and reports 30013 for the current session.
                if (speechCallback != null && sessionId == currentSessionId) {
                    readThread.interrupt();
                    speechCallback.onError(30013, ex.getMessage());
                }

            }

        });
        this.ttsReadThread = readThread;
        executor.execute(workThread);


    }

    /**
     * Thread wrapper that records the session; the reading is in TtsReceiver.
     */
    class TtsThread extends Thread {
        long sessionId;

        TtsThread(long sessionId, TtsReceiver receiver) {
            super(receiver);
            this.sessionId = sessionId;
        }
    }


    /**
     * Reads the synthesized audio: tag -96 frames are appended to the PCM file and, when playback
     * is on, written straight to the track with no holding back, and tag 10 ends the session
     * through finishTts. Errors report 30015 and run the TTS cleanup, which still reports the
     * partial file. Tags outside these consume only their header.
     */
    class TtsReceiver implements Runnable{
        private long sessionId;
        private Socket socket;

        TtsReceiver(long sessionId, Socket socket) {

            this.sessionId = sessionId;
            this.socket = socket;
        }

        @Override
        public void run() {

            if (sessionId != currentSessionId) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (SpeechClient.this.socket == null) {
                return;
            }

            if (!ConnectionKeeper.isSocketOpen(socket)) {
                return;
            }

            // A missing directory that cannot be created reports 30015 and runs the cleanup.
            File voiceDir = new File(voicePath);
            if (!voiceDir.exists()) {
                if (!voiceDir.mkdirs()) {
                    if (speechCallback != null && sessionId == currentSessionId) {
                        speechCallback.onError(30015, "can not create voice path");
                    }
                    cancelTtsOnTimeout(sessionId);
                    return;
                }
            }
            // New file per TTS session, named by the current time in milliseconds.
            ttsFileName = System.currentTimeMillis() + ".pcm";
            File ttsFile = new File(voicePath + ttsFileName);
            FileOutputStream fos = null;
            pendingAudio = new ArrayList<>();
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(socket.getInputStream());
                fos = new FileOutputStream(ttsFile);
                boolean prepareTrack =false;
                boolean finished = false;
                while (true) {
                    if (finished || SpeechClient.this.socket == null || !ConnectionKeeper.isSocketOpen(socket)|| Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    byte[] msgSymbol = new byte[3];
                    msgSymbol = SpeechClient.this.socket.receiveBytes(msgSymbol, sessionId, dis);
                    if (msgSymbol==null){
                        throw new IllegalStateException("Socket read null symbol data!");
                    }
                    if (sessionId != currentSessionId) {
                        return;
                    }
                    switch (msgSymbol[0]) {
                        case -96:
                            // Same big-endian length as the other readers; e.g. bytes 5, 0 give a
                            // 1280-byte chunk.
                            int dataLength = (msgSymbol[1] & 0xFF) << 8 | (msgSymbol[2] & 0xFF);
                            if (dataLength <= 0) {
                                break;
                            }

                            byte[] data = new byte[dataLength];
                            data = SpeechClient.this.socket.receiveBytes(data, sessionId, dis);
                            if (data==null){
                                throw new IllegalStateException("Socket read null voice data!");
                            }
                            fos.write(data);
                            if (playbackEnabled.get() && playing.get() && sessionId == currentSessionId) {

                                // The track built by the setup is started on the first frame; a
                                // failure ends the session through the catch.
                                if (!prepareTrack) {
                                    if (!startTrack(sessionId, TYPE_TTS)) {
                                        throw new IllegalStateException("Prepare stream track error!");
                                    }
                                    prepareTrack = true;
                                }
                                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

                                    writeAudio(sessionId, audioTrack, data, 0, dataLength);

                                }

                            }
                            break;
                        case 10:

                            finishTts(sessionId);
                            finished = true;
                            break;
                    }
                }

            } catch (IOException | IllegalStateException | IllegalArgumentException e) {

                if (speechCallback != null && sessionId == currentSessionId) {
                    speechCallback.onError(30015, e.getMessage());
                }

                // The cleanup still reports the file received so far and onFinish.
                cancelTtsOnTimeout(sessionId);

            } finally {
                try {


                    if (dis != null) {
                        Logger.log(sessionId + "release in");
                    }
                    // Closes the socket and then flushes and closes the file, so the reported path
                    // holds all received audio.
                    if (!ConnectionKeeper.isSocketClosedOrNull(socket)) {
                        socket.close();
                        socket = null;
                    }
                    if (fos != null) {
                        fos.flush();

                        fos.close();
                    }
                } catch (IOException e) {
                    if (speechCallback != null && sessionId == currentSessionId) {
                        speechCallback.onError(30015, e.getMessage());
                    }

                }

            }

        }
        void setSocket(Socket socket) {
            this.socket = socket;
        }

    }

    /**
     * Reports the saved file path and onFinish, only for the current session.
     */
    private void finishTts(long sessionId) {

        if (sessionId != currentSessionId) {
            return;
        }
        if (speechCallback != null) {
            ttsFilePath = voicePath + ttsFileName;
            if (!TextUtils.isEmpty(ttsFilePath)){
                speechCallback.onSpeechSuccess(ttsFilePath);
            }
            speechCallback.onFinish();
        }
    }



    /**
     * Passes the capture source to the shared recorder used by every recording session.
     */
    public void setAudioSource(int audioSource){
        if (audioRecorder!= null){

            audioRecorder.setAudioSource(audioSource);
        }
    }

    /**
     * Stops live recognition now and reports without waiting for the server: threads are
     * interrupted as in cancelRecog, then the callback gets 30009 or the file path, followed by
     * onTextFinish and onFinish. Unlike finishRecog, held audio is not played and the session id
     * is not checked.
     */
    public void endRecog() {
        recogCancel.setFlag();
        stopPlay();

        recogActive.compareAndSet(true, false);
        if (workThread != null) {
            Logger.log("startRecoginterrupt"+workThread.getId());
            workThread.interrupt();
        }
        if (recordThread != null) {
            recordThread.interrupt();
        }
        if (recogSendThread != null) {
            recogSendThread.interrupt();
        }

        if (recogReadThread != null) {
            recogReadThread.interrupt();
        }
        // The path is built from the file name most recently set by a reader.
        ttsFilePath = voicePath + ttsFileName;
        if (recognizeCallback != null) {

            if (TextUtils.isEmpty(recognizedText)) {
                recognizeCallback.onError(30009, "No recognition result!");
            } else {
                if (!TextUtils.isEmpty(ttsFilePath)) {
                    recognizeCallback.onSpeechSuccess(ttsFilePath);
                }
            }
            recognizeCallback.onTextFinish();
            recognizeCallback.onFinish();

        }
    }


    /**
     * Plays a saved PCM file as 16 kHz mono 16-bit audio on a new thread; it needs no verification
     * or connection. The new session id stops other sessions' workers and playback. If the track
     * cannot be built it returns without calling the callback.
     */
    public void startPlay(String filePath, YushuPlayCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onError(30002, "Arguments are null!");
            return;
        }

        final long sessionId = nextSessionId();
        sessionLock.lock();
        currentSessionId = sessionId;
        sessionLock.unlock();
        Logger.log("start play" + sessionId);
        playCallback = callback;
        playing.set(true);
        ttsFilePath = filePath;


        // currentSessionId was just set to this session's id, so the track is built for this
        // session unless another start has run in between.
        if (!createAudioTrack(currentSessionId, TYPE_PLAY)) {
            return;
        }
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playAudio(sessionId);
            }
        });
        workThread.start();
    }

    /**
     * Cleanup after a reader error in live recognition: ends capture, interrupts the session
     * threads, reports 30009 or the file path, sends onTextFinish unless the tag 91 handler
     * already ran, writes any held audio and calls onFinish. An older session is ignored.
     */
    private void cancelRecogOnTimeout(long sessionId, boolean hasRead) {
        Logger.log("cancelTORecog" + sessionId);

        if (sessionId != currentSessionId) {
            return;
        }
        if (recognizeCallback != null) {
            recogActive.compareAndSet(true, false);
            if (recogSendThread != null) {
                recogSendThread.interrupt();
            }

            if (recogReadThread != null) {
                recogReadThread.interrupt();
            }
            if (recordThread != null) {
                recordThread.interrupt();
            }
            ttsFilePath = voicePath + ttsFileName;
            if (TextUtils.isEmpty(recognizedText)) {
                recognizeCallback.onError(30009, "No recognition result!");
            } else {
                if (!TextUtils.isEmpty(ttsFilePath)) {
                    recognizeCallback.onSpeechSuccess(ttsFilePath);
                }
            }
            if (!hasRead){
                recognizeCallback.onTextFinish();
            }

            // Held audio is written only while playback is on, the session is current and the
            // track is playing, and the list is cleared either way.
            if (pendingAudio.size() > 0) {
                try {
                    for (int i = 0; i < pendingAudio.size(); i++) {
                        if (!playbackEnabled.get() || !playing.get() || sessionId != currentSessionId) {
                            break;
                        }
                        if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            break;
                        }
                        writeAudio(sessionId, audioTrack, pendingAudio.get(i), 0, pendingAudio.get(i).length);
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    if (sessionId == currentSessionId) {
                        if (recognizeCallback != null) {
                            recognizeCallback.onError(30005, e.getMessage());
                        }
                    }
                } finally {
                    pendingAudio.clear();
                    if (sessionId == currentSessionId) {
                        if (recognizeCallback != null) {
                            recognizeCallback.onFinish();
                        }
                    }
                }
            }else {
                recognizeCallback.onFinish();
            }
        }

    }

    /**
     * STT cleanup after a reader error: ends capture, interrupts the threads, reports 30009 when
     * nothing was recognized, sends onTextFinish unless finishStt already ran, then onFinish. It
     * runs only while sttCallback is set, and finishStt clears it, so after a normal end it does
     * nothing.
     */
    private void cancelSttOnTimeout(long sessionId, boolean hasRead) {
        Logger.log("cancelTOSTT" + sessionId);
        if (sessionId != currentSessionId) {
            return;
        }
        if (sttCallback != null) {
            recogActive.compareAndSet(true, false);

            if (recordThread != null) {
                recordThread.interrupt();
            }
            if (sttSendThread != null) {
                sttSendThread.interrupt();
            }
            if (sttReadThread != null) {
                sttReadThread.interrupt();
            }
            if (TextUtils.isEmpty(recognizedText)) {
                sttCallback.onError(30009, "No recognition result!");
            }
            if (!hasRead){
                sttCallback.onTextFinish();
            }

            sttCallback.onFinish();

        }
    }

    /**
     * Reports whatever audio file exists and onFinish even after an error, for the current session
     * only.
     */
    private void cancelTtsOnTimeout( long sessionId) {
        Logger.log("cancelTOTTS" + sessionId);

        if (sessionId != currentSessionId) {
            return;
        }

        if (speechCallback != null) {


            ttsFilePath = voicePath + ttsFileName;
            if (!TextUtils.isEmpty(ttsFilePath)){
                speechCallback.onSpeechSuccess(ttsFilePath);
            }
            speechCallback.onFinish();
        }
    }


    /**
     * Builds a new streaming track for 16 kHz mono 16-bit media playback, releasing the previous
     * one first since only one track is kept. Returns false without building when playback is
     * stopped or the session changed. The track is not started here; startTrack or playAudio
     * starts it.
     */
    private boolean createAudioTrack(long sessionId, int source) {

        synchronized (playLock) {
            Logger.log(Thread.currentThread().getId() + "createAudioTrack");

            if (!playing.get() || sessionId != currentSessionId) {
                return false;
            }
            if (playBufferSize <= 0) {
                if (recognizeCallback != null && source == TYPE_RECOG) {
                    recognizeCallback.onError(30006, "Audio buffer size error");
                }
                if (playCallback != null && source == TYPE_PLAY) {
                    playCallback.onError(30006, "Audio buffer size error");
                }
                if (speechCallback != null && source == TYPE_TTS) {
                    speechCallback.onError(30006, "Audio buffer size error");
                }
                return false;
            }

            // Releasing the old track first frees its native resources before the replacement is
            // made; any writer still holding it is excluded by playLock.
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack
                    .Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(mAudioFormat)
                            .setSampleRate(mSampleRate)
                            .setChannelMask(mChannelConfig)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(playBufferSize)
                    .build();
            return true;
        }
    }

    /**
     * Starts the track for a session's first audio frame. It returns false, reporting 30006 to the
     * matching callback, when the track is missing, not initialized or already playing; each
     * reader calls it once per session, guarded by its prepareTrack flag.
     */
    private boolean startTrack(long sessionId, int type) throws IllegalStateException {
        synchronized (playLock) {
            Logger.log("start Track");
            if (!playing.get() || sessionId != currentSessionId) {
                return false;
            }
            if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                if (recognizeCallback != null && type ==TYPE_RECOG) {
                    recognizeCallback.onError(30006, "AudioTrack is not initialized!");
                }
                if (speechCallback != null && type ==TYPE_TTS) {
                    speechCallback.onError(30006, "AudioTrack is not initialized!");
                }
                return false;
            } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                if (recognizeCallback != null && type ==TYPE_RECOG) {
                    recognizeCallback.onError(30006, "AudioTrack is playing!");
                }
                if (speechCallback != null && type ==TYPE_TTS) {
                    speechCallback.onError(30006, "AudioTrack is playing!");
                }
                return false;
            } else {
                audioTrack.play();
                return true;
            }


        }

    }

    /**
     * Fills audio from offset for length bytes, looping because read may return fewer bytes than
     * asked. It returns early, leaving the rest unfilled, once capture stops or the session
     * changes; argument, state and read errors become exceptions that Recorder reports as 30007.
     * Example: offset 3, length 1280 and a first read of 640 make the next read start at 643 for
     * 640 bytes.
     */
    private void readAudio(long sessionId, AudioRecord audioRecord, byte[] audio, int offset, int length)
            throws IllegalStateException, IllegalArgumentException {
        if (!recogActive.get() || sessionId != currentSessionId) {
            return;
        }
        if (audioRecord == null) {
            throw new IllegalArgumentException("readAudioData: audioRecord is null");
        }
        if (audio == null) {
            throw new IllegalArgumentException("readAudioData: voice data is null");
        }
        if (offset < 0 || length < 0) {
            throw new IllegalArgumentException("readAudioData: length is invalid");
        }
        // The range must fit inside the array; Recorder's frames are payload plus 3 bytes, so
        // offset 3 with the payload length fits exactly.
        if (offset >= audio.length || (offset + length) > audio.length) {
            throw new IllegalArgumentException("readAudioData: voice data over border.");
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("readAudioData: audioRecord is uninitialized.");
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("readAudioData: audioRecord is not recording.");
        }
        int remainSize = length;
        while (remainSize > 0) {
            if (!recogActive.get() || sessionId != currentSessionId) {
                return;
            }
            int readSize = audioRecord.read(audio, offset + length - remainSize, remainSize);
            Logger.log(sessionId+"read recorder size" + readSize);

            if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException("readAudioData: audioRecord isn't properly initialized.");
            } else if (readSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException("readAudioData: the parameters don't resolve to valid data and indexes.");
            } else if (readSize == AudioRecord.ERROR_DEAD_OBJECT) {
                throw new IllegalStateException("readAudioData: audioRecord is unusable.");
            } else if (readSize == AudioRecord.ERROR) {
                throw new IllegalStateException("readAudioData: audioRecord has unknown error.");
            } else if (readSize <= 0) {
                throw new IllegalStateException("record exception: read size" + readSize);
            }

            remainSize -= readSize;
        }
    }


    /**
     * Writes audio from offset for length bytes to the track, looping under playLock because write
     * can accept less than given. It returns quietly once playback stops or the session changes,
     * leaving the rest unwritten; bad arguments, a track that is not playing and write error codes
     * become exceptions. Holding playLock makes it wait while playAudio plays a file.
     */
    private void writeAudio(long sessionId, AudioTrack audioTrack, byte[] audio, int offset, int length)
            throws IllegalStateException, IllegalArgumentException {
        synchronized (playLock) {
            if (!playing.get() || sessionId != currentSessionId) {
                return;
            }
            if (audioTrack == null) {
                throw new IllegalArgumentException("playAudioData: audiotrack is null");
            }
            if (audio == null) {
                throw new IllegalArgumentException("playAudioData: voice data is null");
            }
            if (offset < 0 || length < 0) {
                throw new IllegalArgumentException("playAudioData: length is invalid");
            }
            if (offset >= audio.length || (offset + length) > audio.length) {
                throw new IllegalArgumentException("playAudioData: voice data over border.");
            }

            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("playAudioData: audiotrack is uninitialized.");
            }

            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                throw new IllegalStateException("playAudioData: audiotrack is not playing.");
            }
            int remainSize = length;
            while (remainSize > 0) {
                if (!playing.get() || sessionId != currentSessionId) {
                    return;
                }

                // The write position advances by what was accepted; e.g. length 1280 with 1000
                // accepted writes the remaining 280 from offset + 1000.
                int writeSize = audioTrack.write(audio, offset + length - remainSize, remainSize);
                Logger.log(sessionId+"write track size" + writeSize);
                if (writeSize == AudioTrack.ERROR_INVALID_OPERATION) {
                    throw new IllegalStateException("playAudioData: audiotrack isn't properly initialized.");
                } else if (writeSize == AudioTrack.ERROR_BAD_VALUE) {
                    throw new IllegalStateException("playAudioData: the parameters don't resolve to valid data and indexes.");
                } else if (writeSize == AudioTrack.ERROR_DEAD_OBJECT) {
                    throw new IllegalStateException("playAudioData: audiotrack is unusable.");
                } else if (writeSize == AudioTrack.ERROR) {
                    throw new IllegalStateException("playAudioData: audiotrack has unknown error.");
                } else if (writeSize <= 0) {

                    throw new IllegalStateException("play exception: write size" + writeSize);
                }

                remainSize -= writeSize;
            }
        }

    }

    /**
     * Streams the file at ttsFilePath to the track in playBufferSize chunks while holding playLock
     * for the whole file. The loop ends at end of file, or early when the track stops, playing is
     * cleared or the session changes; afterwards, for the current session, the track is stopped if
     * still playing and onSuccess is sent. Errors report 30006; the early returns before the file
     * is opened send no callback.
     */
    private void playAudio(long sessionId) {

        synchronized (playLock) {
            Logger.log( "play audio");

            if (!playing.get() || sessionId != currentSessionId) {
                return;
            }
            if (audioTrack == null) {
                return;
            }
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                return;
            }
            int remainSize;
            DataInputStream dis = null;
            try {


                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(ttsFilePath)));

                byte[] data = new byte[playBufferSize];

                audioTrack.play();

                // read returns the count actually read, so the last chunk writes only that many
                // bytes and not bytes left from the previous chunk.
                while ((remainSize = dis.read(data)) != -1) {

                    if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                            && playing.get() && sessionId == currentSessionId) {
                        writeAudio(sessionId, audioTrack, data, 0, remainSize);
                    } else {
                        break;
                    }


                }
                if (sessionId != currentSessionId) {
                    return;
                }
                if (playCallback != null) {
                    if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.stop();
                    }
                    Logger.log("track stopped "+sessionId);
                    playCallback.onSuccess();
                }


            } catch (IllegalStateException| IOException|IllegalArgumentException e) {

                if (playCallback != null && sessionId == currentSessionId) {
                    playCallback.onError(30006, e.getMessage());
                }

            } finally {
                if(dis != null){
                    try {
                        dis.close();
                    } catch (IOException e) {
                        if (playCallback != null && sessionId == currentSessionId) {
                            playCallback.onError(30006, e.getMessage());
                        }
                    }
                }


            }



        }
    }

    /**
     * Builds the request body as {"device": {"type": impi followed by "-newlife", "keys": codes,
     * "links": links}, "password": password}; both arrays keep the lists' order.
     */
    private String buildVerifyJson(String impi,List<String> codes,List<String> links,String password) {
        JsonArray codeArray = new JsonArray();
        JsonArray linkArray = new JsonArray();
        JsonObject deviceKeyObj = new JsonObject();
        JsonObject keyObj = new JsonObject();
        for (String code : codes) {
            codeArray.add(code);
        }
        for (String link : links) {
            linkArray.add(link);
        }
        deviceKeyObj.addProperty("type", impi+"-newlife");
        deviceKeyObj.add("keys", codeArray);
        deviceKeyObj.add("links",linkArray);
        keyObj.add("device", deviceKeyObj);
        keyObj.addProperty("password", password);
        return keyObj.toString();
    }

    /**
     * Posts the JSON body asynchronously to the credential host. A network failure reports 30001;
     * a reply with a non-zero code passes that code and message to the callback; code 0 means
     * value holds the Base64 credential, which is decoded and saved as this device's credential
     * file.
     */
    private void postVerify(final YushuVerifyCallback callback,String content) {
        String url = "" + credentialHost + "";


        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        // The password literal is masked before the body goes to the log.
        Logger.log(content.replace("YOUR_VERIFY_PASSWORD","xxxxxx"));
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(30001, e.getMessage());

                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String responseString = response.body().string();
                    VerifyResponse stringBuffer = new Gson().fromJson(responseString, VerifyResponse.class);
                    if (stringBuffer.code != 0) {
                        if (callback != null) {
                            callback.onError(stringBuffer.code, stringBuffer.message);
                        }
                    } else {
                        saveVerifyFile(callback, Base64.decode(stringBuffer.value, Base64.DEFAULT), "client" + deviceId +
                                "", false);
                    }

                }
            }
        });
    }

    /**
     * Writes the credential bytes to the named file in the app's external files dir, replacing any
     * old content when append is false. The finally block then stamps the verification time for
     * the device id, reports onSuccess and, on the first success, creates the socket manager and
     * sets initialized; verifyDevice's cache check reads that timestamp and file next time.
     */
    private void saveVerifyFile(YushuVerifyCallback callback, byte[] value, String fileName, Boolean append) {
        // Returns without a callback once release has dropped the context.
        if (context == null) {
            return;
        }
        File file = new File(context.getExternalFilesDir(null), fileName);
        FileOutputStream outStream = null;
        RandomAccessFile accessFile = null;
        try {


            if (append) {
                accessFile = new RandomAccessFile(file, "");
                long fileLength = file.length();
                accessFile.seek(fileLength);
                accessFile.write(value);
            } else {
                outStream = new FileOutputStream(file);
                outStream.write(value);
                outStream.flush();
            }

        } catch (IOException e) {
            if (callback != null) {
                callback.onError(30001, e.getMessage());
            }

        } finally {
            try {
                if (accessFile != null) {
                    accessFile.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                // The time is stored under the key verifyDevice reads, so a repeat call within 48
                // hours can reuse this file without a request.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("yushuverify" + deviceId, System.currentTimeMillis());
                editor.commit();
                callback.onSuccess();

                // Under initLock only the first success creates the socket manager; a failure in
                // that step reaches the generic catch and is reported as 30001.
                synchronized (initLock) {
                    if (!initialized) {
                        reconnectSocket();
                    }
                    initialized = true;
                }

            } catch (IOException e) {
                if (callback != null) {
                    callback.onError(30001, e.getMessage());
                }

            } catch (Exception e) {

                if (callback != null) {
                    callback.onError(30001, e.getMessage());
                }
            }
        }
    }

}
