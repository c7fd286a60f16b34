package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's script callback: invoke answers once, invokeAndKeepAlive
 * answers and keeps the callback for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
