/*
 * Bridges uni-app JavaScript to audio and text helpers: writing decoded Base64 audio into the
 * app's files directory, playing a file with MediaPlayer, checking and requesting storage and
 * microphone permissions, translating text through Translator, and streaming 16 kHz mono PCM from
 * the microphone. Each method that takes a UniJSCallback answers with a map whose code is 0 on
 * success and negative on failure, and the recording stream also sends code 1 for every chunk.
 * startRecording and stopRecording share audioRecord, audioManager, recordingThread and the
 * volatile isRecording flag, and only stopRecording clears that flag to end a recording.
 */
package com.example.aits;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.selvitia.translator.Translator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class xnfy extends UniModule {

    public static final int REQUEST_CODE_MULTIPLE_PERMISSIONS = 1; // 权限请求代码
    private static  final  int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final  int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final  int SAMPLE_RATE = 16000;// 音频采样率
    private static final  int REQUEST_CODE_PERMISSION = 1;
    private static final  int REQUEST_MANAGE_FILES_ACCESS = 2;
    /**
     * 3200 bytes is a tenth of a second here: 16000 samples/s × 2 bytes per 16-bit sample × 1
     * channel = 32000 bytes/s. The same value is the AudioRecord buffer size and the size of each
     * chunk read and sent.
     */
    private static  final  int BUFFER_SIZE = 3200; // 1/10秒
    private Thread recordingThread;
    private volatile boolean isRecording = false;

    @UniJSMethod
    public void testCallback(UniJSCallback uniJSCallback) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("result", "testCallback成功!");
        uniJSCallback.invoke(result);
    }
    @UniJSMethod
    public void writeAudio(final String base64string,final UniJSCallback uniJSCallback,String Fname) {
        final Map<String, Object> result = new HashMap<>();
        final File filesDir = mUniSDKInstance.getContext().getApplicationContext().getFilesDir();
        final File file = new File(filesDir,Fname);
        // A new single-thread executor is created on every call and shut down after its one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
        try {
            // Canonical paths resolve ".." and symbolic links, so a name such as "../x" that lands
            // outside filesDir fails this prefix test and is answered as a failure. The appended
            // separator stops a sibling directory whose name merely starts with the same text from
            // passing.
            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + Fname);
            }
            // Base64.getDecoder throws IllegalArgumentException on malformed input, which the
            // catch below answers as a failure.
            byte[] audioBytes =  Base64.getDecoder().decode(base64string);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(audioBytes);
            }
            String absolutePath = file.getAbsolutePath();
            result.put("code", 0);
            result.put("data", absolutePath);
            result.put("result", "writeAudio成功!");
            uniJSCallback.invoke(result);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result.put("code", -1);
            result.put("result", "writeAudio失败!");
            uniJSCallback.invoke(result);
        }
    });
        executor.shutdown();
    }
    @UniJSMethod
    public void palyAudio(String path,UniJSCallback uniJSCallback) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                result.put("result", "播放已完成");
                uniJSCallback.invoke(result);
            });

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and this player reports only once.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                mp.release();
                Map<String, Object> result = new HashMap<>();
                result.put("code", -1);
                result.put("result", "播放已完成---出错" + "Error occurred: " + what + ", extra: " + extra);
                uniJSCallback.invoke(result);
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            Map<String, Object> result = new HashMap<>();
            result.put("code", -1);
            result.put("result", "播放已完成---出错");
            uniJSCallback.invoke(result);
        }
    }
    @UniJSMethod
    public void checkRead( UniJSCallback uniJSCallback) {
        Map<String, Object> result = new HashMap<>();
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // 请求访问所有文件的权限
        
            // 请求的权限
                String[] permissions = {

                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
            };
            List<String> mPermissionList = new ArrayList<>();
            // Only missing permissions are collected; e.g. if just READ_PHONE_STATE is denied, the
            // dialog asks for that one alone.
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }

            }
            if (!mPermissionList.isEmpty()) {

                System.out.println(mPermissionList);
                ActivityCompat.requestPermissions(activity, mPermissionList.toArray(new String[0]),REQUEST_CODE_PERMISSION);
                System.out.println("无权限");
                result.put("code", -1);
                result.put("result", "权限获取失败!");
                uniJSCallback.invoke(result);
            } else {

                 // From Android 11 (API 30), all-files access is a separate grant checked with
                 // isExternalStorageManager; older versions pass with the runtime permissions
                 // alone.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    if (Environment.isExternalStorageManager()) {
                        System.out.println("有读取文件权限1");
                        result.put("code", 0);
                        result.put("result", "权限获取成功!");
                        uniJSCallback.invoke(result);
                    }else {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        activity.startActivityForResult(intent,REQUEST_MANAGE_FILES_ACCESS);
                        result.put("code", -1);
                        result.put("result", "权限获取失败!");
                        uniJSCallback.invoke(result);
                    }
                    }else {
                     System.out.println("有读取文件权限2");
                     result.put("code", 0);
                     result.put("result", "权限获取成功!");
                     uniJSCallback.invoke(result);
                 }

            }
        }
    @UniJSMethod
    public void transTxt(String inputs,UniJSCallback uniJSCallback,String srcLanguage, String tgtLanguage, String modelPath) {
        Map<String, Object> result = new HashMap<>();
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        try {
            Translator translator = new Translator();
            boolean isok = translator.load( srcLanguage,tgtLanguage, modelPath,context);
            if (!isok) {
                result.put("code", -1);
                result.put("result", "该设备未授权或没有对应的语言模型");
                uniJSCallback.invoke(result);
                }else{
                    String output;
                    // unload sits in finally so it runs even when translate throws; that exception
                    // still reaches the outer catch and becomes code -2.
                    try {
                        output = translator.translate(inputs);
                    } finally {
                        translator.unload();
                    }
                    System.out.println("output+++++++:"+output);
                    result.put("code", 0);
                    result.put("result", output);
                    uniJSCallback.invoke(result);
                }

        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", -2);
            result.put("result", "启动失败!");
            uniJSCallback.invoke(result);
        }
    }
    @UniJSMethod
    public void checkAudio( UniJSCallback uniJSCallback) {
        Map<String, Object> result = new HashMap<>();
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
            System.out.println("没有录音权限");
            result.put("code", -1);
            result.put("result", "初始化麦克风失败!");
            uniJSCallback.invoke(result);
            return;
        }else {
            System.out.println("有录音权限");
            result.put("code", 0);
            result.put("result", "初始化麦克风成功!");
            uniJSCallback.invoke(result);
        }
    }


    private AudioRecord audioRecord;
    private AudioManager audioManager;
    @UniJSMethod
    public void startRecording(UniJSCallback uniJSCallback) {
        Map<String, Object> result = new HashMap<>();
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
            System.out.println("没有录音权限");
            result.put("code", -1);
            result.put("result", "初始化麦克风失败!");
            uniJSCallback.invoke(result);
            return;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Routes capture through a Bluetooth headset when SCO is available outside calls;
        // stopRecording turns SCO off again.
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
        }
        // isRecording is volatile: written from the JS thread and read in the loop. A call while a
        // recording runs leaves that recording and its AudioRecord alone.
        if (!isRecording) {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, // 指定音频来源，这里是麦克风
                    SAMPLE_RATE, // 16000
                    CHANNEL, // 单声道
                    AUDIO_FORMAT, // 16Bit
                     BUFFER_SIZE // 依据音频参数来确定缓冲区大小
                    );
            isRecording = true;
            // The worker owns the recorder: it starts, reads, stops and releases it, which is why
            // stopRecording only clears the flag and waits for this thread.
            recordingThread = new Thread(new Runnable() {
                public void run() {
                    audioRecord.startRecording();
                    byte [] data = new byte[BUFFER_SIZE];
                    while (isRecording) {
                        int read = audioRecord.read(data, 0, BUFFER_SIZE);
                        // read yields 0 or a negative error code when nothing was captured, and
                        // such reads send nothing. One map and one byte array are reused for every
                        // chunk.
                        if(read>0) {
                            result.put("code", 1);
                            result.put("data", data);
                            result.put("result", "实时数据!");
                            uniJSCallback.invokeAndKeepAlive(result);
                        }
                    }


                    // Reached only after isRecording turns false, so the recorder is released on
                    // the thread that used it, before the final code-0 message.
                    audioRecord.stop();
                    audioRecord.release();
                    result.put("code", 0);
                    result.put("result", "停止录音!");
                    uniJSCallback.invokeAndKeepAlive(result);
                }
            });
            recordingThread.start();
        }
    }

    @UniJSMethod
    public void stopRecording() {
        isRecording = false;
        if (audioManager == null || recordingThread == null) {
            return;
        }
        audioManager.stopBluetoothSco();
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 停止录音
    }
    }
