/*
 * Wraps a native translation and OCR library, holding one model handle per instance. A load method
 * stores the native loader's handle in modelHandle, where 0 means failure. translate, OCR,
 * OCRtranslate and wordSeg pass that handle to their native counterparts and return "" for null or
 * blank input or when no model is loaded. translateAsy starts native work and records the handle
 * in asyncHandle for stopTranslateAsy, while getAsyResult fetches output through modelHandle.
 * unload frees the model and clears both handles so the object can be loaded again.
 */
package com.selvitia.translator;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Translator {

    //在程序运行时只加载1次动态库
    static {
        // Runs once at class initialization, so the native methods are bound before any instance
        // calls them.
        System.loadLibrary("SelviTia");
    }

    /**
     * Returns the app's own package name from PackageManager; any exception is printed and null
     * returned.
     */
    public static synchronized String getAppPackageName(Context context) {
        try {
            String packageName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
            return packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////
    // 加载模型
    ///////////////////////////////////////////////////////////////////
    public boolean load(String strModelDir, String strModelName, String strDomain, Context context) {
        // The native key joins directory and name with " ||| ", so "models" and "en2zh" give
        // "models ||| en2zh". modelHandle is replaced by the result even when it is 0.
        modelHandle = LoadModel(context, strModelDir + " ||| " + strModelName, strModelDir, strModelName, strDomain);
        return modelHandle != 0;
    }

    public boolean loadSepAuth(String strModelDir, String strModelName, String strDomain, String lic, Context context) {
        modelHandle = LoadModelSepAuth(context, strModelDir + " ||| " + strModelName, strModelDir, strModelName, strDomain, lic);
        return modelHandle != 0;
    }

    public boolean loadOcr(String fileDir, String dictName, Context context) {
        // OCR keys end in " ||| ocr", and the OCR model shares modelHandle with translation.
        this.modelHandle = LoadOcr(context, fileDir + " ||| ocr", fileDir, dictName);
        return modelHandle != 0;
    }

    ///////////////////////////////////////////////////////////////////
    // 卸載模型
    ///////////////////////////////////////////////////////////////////
    public void unload() {
        // Both handles are reset to 0, so later calls treat the model as not loaded.
        if (modelHandle != 0) {
            UnLoadModel(modelHandle);
        }
        modelHandle = 0;
        asyncHandle = 0;
        // 卸载后延时300毫秒
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////
    // 返回模型翻译好的译文
    ///////////////////////////////////////////////////////////////////
    public String translate(String strSrc) {
        String strTgt = "";
        // Input "  " trims to "" and returns "" without a native call, as does a modelHandle of 0.
        if (strSrc != null && !strSrc.trim().equals("") && modelHandle != 0) {
            strTgt = Translate(modelHandle, strSrc);
        }
        return strTgt;
    }

    public int translateAsy(String strSrc) {
        int check = 0;
        if (strSrc != null && !strSrc.trim().equals("") && modelHandle != 0) {
            check = translateZS(modelHandle, strSrc);
            // Only set when a native call was made; otherwise 0 is returned and asyncHandle is
            // left as it was.
            asyncHandle = modelHandle;
        }
        return check;
    }

    ///////////////////////////////////////////////////////////////////
    // 返回模型OCR好的内容
    ///////////////////////////////////////////////////////////////////
    public String OCR(String ocrFile) {
        String ocrResult = "";
        if (ocrFile != null && !ocrFile.trim().equals("") && modelHandle != 0) {
            ocrResult = OCR(modelHandle, ocrFile);
        }
        return ocrResult;
    }

    public String OCRtranslate(String ocrFile) {
        String strTgt = "";
        if (ocrFile != null && !ocrFile.trim().equals("") && modelHandle != 0) {
            strTgt = OCRtranslate(modelHandle, ocrFile);
        }
        return strTgt;
    }

    ///////////////////////////////////////////////////////////////////
    // 分词
    ///////////////////////////////////////////////////////////////////
    public String wordSeg(String strSrc) {
        String strTgt = "";
        if (strSrc != null && !strSrc.trim().equals("") && modelHandle != 0) {
            strTgt = WordSeg(modelHandle, strSrc);
        }
        return strTgt;
    }


    public String getDeviceId(Context context) {
        String strDeviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // assertionsDisabled is always true from the static block, so this never throws. A
            // null manager instead fails on the pre-28 path and is caught below.
            if (!assertionsDisabled && tm == null) {
                throw new AssertionError();
            }
            if (android.os.Build.VERSION.SDK_INT >= 28) {   // Android P
                strDeviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                strDeviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Empty becomes null, so null is the single failure value, also returned after a
            // caught exception.
            if (strDeviceId == null || "".equals(strDeviceId)) {
                strDeviceId = null;
            }
        }
        return strDeviceId;
    }

    public String getAsyResult() {
        // Unlike the other calls, this does not check modelHandle, so after unload it passes 0.
        return GettranslateZS(modelHandle);
    }

    // 停止翻译
    public boolean stopTranslateAsy() {
        // asyncHandle is the model handle of the last translateAsy, until stopped or unloaded.
        if (asyncHandle != 0) {
            StopZS(asyncHandle);
            // Clearing it makes a repeat call return false without calling StopZS again.
            asyncHandle = 0;
            return true;
        }
        return false;
    }

    // Native方法
    public static native long LoadModel(Context context, String strKey, String strModelDir, String strModelName, String strDomain);

    public static native long LoadModelSepAuth(Context context, String strKey, String strModelDir, String strModelName, String strDomain, String lic);

    public static native long LoadOcr(Context context, String strKey, String fileDir, String dictName);

    public static native void UnLoadModel(long modelHandle);

    public static native String Translate(long modelHandle, String strSrc);

    public static native int translateZS(long modelHandle, String strSrc);

    public static native String GettranslateZS(long modelHandle);

    public static native String OCR(long modelHandle, String ocrFile);

    public static native String OCRtranslate(long modelHandle, String ocrFile);

    public static native void StopZS(long modelHandle);

    public static native String WordSeg(long modelHandle, String strSrc);

    private static final boolean assertionsDisabled;

    private long asyncHandle = 0;
    private long modelHandle = 0;

    static {
        assertionsDisabled = true;
    }

}
