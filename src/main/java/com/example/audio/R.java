package com.example.audio;

/**
 * 资源文件索引类
 */
public final class R {
    private R() {}
}
