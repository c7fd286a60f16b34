package com.prirotia.fy;

/**
 * R.java 空类
 */
public final class R {
    private R() {
    }
}
