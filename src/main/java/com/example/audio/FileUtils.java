/*
 * Offers static helpers for whole-file byte reads and writes and for deleting files and directory
 * trees. Read and write failures are printed rather than thrown: writes return false and reads
 * return null. Each stream opened is closed through closeQuietly in a finally block.
 */
package com.example.audio;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * 文件读写工具类
 */
public final class FileUtils {
    public static final String TAG = "FileUtils";

    /** 输出文件流 */
    public static boolean writeBytes(File file, byte[] data){
        return writeBytes(file, data, false);
    }

    /** 输出文件流 */
    public static boolean appendBytes(File file, byte[] data){
        return writeBytes(file, data, true);
    }

    /** 输出文件流; false when the data could not be written */
    public static boolean writeBytes(File file, byte[] data, boolean append) {
        FileOutputStream fos = null;
        try {
            // append false truncates an existing file and true adds to its end; a missing file is
            // created, but missing parent directories are not.
            fos = new FileOutputStream(file, append);
            fos.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(fos);
        }
    }

    /** 读取文件字节数组 */
    public static byte[] readBytes(File file){
        return readBytes(file.getAbsolutePath());
    }

    /** 读取文件字节数组 */
    public static byte[] readBytes(String path){
        Log.i(TAG, "readBytes: " + path);
        File file = new File(path);
        RandomAccessFile rf = null;
        byte[] data = null;
        try {
            rf = new RandomAccessFile(file, "r");
            // The array is sized from the file length cast to int, so the whole file is read in
            // one go; if the file cannot be opened or read, null is returned.
            data = new byte[(int) rf.length()];
            rf.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(rf);
        }

        return data;
    }

    /** 关闭流 */
    public static void closeQuietly(Closeable closeable){
        if(closeable != null){
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 删除文件夹 */
    public static void deleteDir(File file) {
        if(file == null) return;

        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // non-empty directory. If listFiles returns null, the children stay and so does the
        // directory. No delete result is checked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null){
                for (File child : files) {
                    deleteDir(child);
                }
            }
        }

        file.delete();
    }

    /** 删除文件 */
    public static void deleteFile(File file) {
        if(file == null) return;

        if(file.exists()){
            file.delete();
        }
    }

}
