package app.socket;

import java.net.Socket;

/**
 * Events of a ConnectionKeeper connection: opened, handshake done, or failed with a code.
 */
public interface SocketListener {
    void onSocketConnected(Socket socket);

    void onError(int code, String message);

    /**
     * Reports the finished handshake, unlike onSocketConnected, which only hands over the opened
     * socket.
     */
    void onOpen();
}
