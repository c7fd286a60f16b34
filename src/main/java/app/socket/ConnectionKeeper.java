/*
 * Keeps one spare TLS connection to a server open so that speech sessions can start without
 * waiting for a new connection. A keep-alive task runs on its own thread and checks the spare
 * socket once a second. A watcher thread checks the active network type every 100 ms and drops the
 * spare socket when that type changes. Each open method checks its language codes and then takes
 * the spare socket, or opens a new one when none is ready. It sends a fixed header and a 9-byte
 * handshake, expects the server to echo the handshake, and then passes the socket to the listener.
 * The checks against SpeechClient.currentSessionId make a session stop once a newer session has
 * started.
 */
package app.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Owns the keep-alive and network-watcher threads, the settings used to open connections, and the
 * lock under which the spare socket is handed from one thread to another.
 */
public class ConnectionKeeper
{
    /**
     * Several parts read this field. The watcher loop runs only while it is non-null, the open
     * methods compare it by reference to decide whether to reconfigure, and stopThreads sets it to
     * null.
     */
    private Context context = null;
    /**
     * Runs keepAliveTask. startThreads builds a new thread and task only when this thread is null
     * or no longer alive.
     */
    private Thread keepAliveThread;
    private Thread networkThread;
    /**
     * The current task, which holds the spare socket. When the keep-alive thread has died,
     * startThreads replaces it with a task built from the outer fields.
     */
    private KeepAliveTask keepAliveTask;
    /**
     * Guards the spare socket. A whole keep-alive round, takeSocket, closeSocket and the socket
     * choice in each open method all run under this lock. Java monitors are reentrant, so the
     * nested use inside onKeepAliveFailure and takeSocket cannot deadlock.
     */
    private final Object connectionLock = new Object();

    private String host;
    private int port;
    /**
     * This value is multiplied by 1000 to give the connect timeout, so the default of 6 gives 6000
     * ms.
     */
    private int timeoutSeconds = 6;
    private String keyAlias;
    /**
     * Holds the last network type the watcher saw. -1 means no type has been seen yet, and -2
     * means the last poll found no available network.
     */
    private int networkType = -1;

    /**
     * Builds the keeper and starts both threads at once, so a spare socket starts dialing before
     * any open call.
     */
    public ConnectionKeeper(Context appContext, String keyAlias, String host, int port) {
        super();
        this.context = appContext;
        this.keyAlias = keyAlias;
        this.host = host;
        this.port = port;

        // Must run after the fields are assigned, because the new KeepAliveTask copies host, port,
        // timeout, alias and context from them.
        startThreads();
    }

    /**
     * Returns true for null or closed sockets. The finally blocks use it so that they close only a
     * socket that still needs closing.
     */
    static boolean isSocketClosedOrNull(Socket socket)
    {
        return socket == null || socket.isClosed();

    }

    /**
     * Checks the same five conditions as KeepAliveTask.isSocketConnected, but for any socket
     * passed in.
     */
    static boolean isSocketOpen(Socket socket)
    {
        return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && !socket.isInputShutdown();

    }

    /**
     * First makes sure both threads are running, then closes the spare socket. The next keep-alive
     * round then finds no socket and redials with the task's current settings. When startThreads
     * has just built a new task, that task has no socket yet, so closeSocket does nothing.
     */
    private void resetKeepAlive() {
        startThreads();
        keepAliveTask.closeSocket();
    }

    /**
     * Writes and flushes the whole array. Hex logging happens only when sessionId is above 0, so
     * keep-alive probes, which pass 0, are not logged. A null stream or a null array sends nothing
     * and raises no error.
     */
    final void sendBytes(byte[] bytes, long sessionId, OutputStream outputStream) throws IOException
    {
        if (sessionId > 0) {
            Logger.log(sessionId + "send:" + toHex(bytes));
        }
        if (outputStream != null && bytes != null)
        {
            outputStream.write(bytes);
            outputStream.flush();
            if (sessionId > 0) {
                Logger.log(sessionId + "send success:" + toHex(bytes));
            }
        }
    }

    /**
     * Interrupts both threads and clears their references so that a later startThreads builds new
     * ones. Setting context to null also ends the watcher loop at its next check, even if the
     * interrupt lands outside its sleep.
     */
    final void stopThreads()
    {
        if (networkThread != null) {
            networkThread.interrupt();
            networkThread = null;
        }
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
        context = null;
    }

    /**
     * Safe to call repeatedly. It only replaces a thread that is missing or dead, so an open call
     * that finds the keep-alive thread stopped after 11 failures restarts it with a fresh task.
     */
    private void startThreads() {
        // Start keep alive connection thread
        if (keepAliveThread == null || !keepAliveThread.isAlive() || keepAliveTask == null) {
            Logger.log("start keep alive");
            // A new task starts without a socket. Its first round finds it missing and dials
            // through onKeepAliveFailure.
            keepAliveTask = new KeepAliveTask(host, port, timeoutSeconds, keyAlias, context);

            keepAliveThread = new Thread(keepAliveTask);
            keepAliveThread.start();
        }

        // Start network switcher between mobile data and wifi
        if (networkThread == null || !networkThread.isAlive()) {
            networkThread = new Thread(new NetworkWatcher());
            networkThread.start();
        }
    }

    /**
     * Polls the active network every 100 ms and drops the spare socket when the connection moves
     * between Wi-Fi, mobile and Ethernet.
     */
    class NetworkWatcher implements Runnable {
        @Override
        public void run() {
            // Check network type to reconnect when it changes
            while (null != context && !Thread.currentThread().isInterrupted()) {
                try {
                    // getActiveNetworkInfo returns null when no network is active, and the else
                    // branch below handles that case.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                    if (activeNetwork != null && activeNetwork.isAvailable()) {
                        int type = activeNetwork.getType();

                        // Only switch between these three types
                        if (type == ConnectivityManager.TYPE_WIFI
                                || type == ConnectivityManager.TYPE_MOBILE
                                || type == ConnectivityManager.TYPE_ETHERNET) {
                            // The first type seen, an unchanged type, or a context cleared during
                            // this poll is only recorded, with no reset. Types other than these
                            // three leave networkType as it is.
                            if (networkType == -1 || networkType == type || context == null) {
                                networkType = type;
                            } else {
                                networkType = type;
                                // The reset runs on this watcher thread, so the spare socket is
                                // closed while the keep-alive thread may be busy.
                                resetKeepAlive();
                            }
                        }
                    } else {
                        // Marks the loss of the network. Any type seen afterwards differs from -2,
                        // so even Wi-Fi, then no network, then Wi-Fi again causes a reset.
                        networkType = -2;
                    }
                    Thread.sleep(100);
                } catch (InterruptedException ignored)
                {
                    return;
                }
            }
        }
    }

    /**
     * Fills the whole result array from the stream and returns that same array. It returns null if
     * the stream is null or ends first. result must be non-null. A read that passes the socket's
     * 10000 ms timeout throws, and the exception goes to the caller.
     */
    final byte[] receiveBytes(byte[] result, long sessionId, InputStream inputStream) throws IOException
    {
        Logger.log(sessionId + "receive:");

        if (inputStream != null)
        {
            int resultSize = result.length;

            // The first read is done on its own so that its byte count can be logged. The hex log
            // after it shows the whole buffer, including entries not filled yet.
            int received = inputStream.read(result);
            Logger.log(sessionId + "receive:" + received);
            if (received < 0) {
                return null;
            }
            resultSize -= received;
            Logger.log(sessionId + "receive:" + toHex(result));

            // Reads the rest at the right offset. For a 9-byte reply whose first read returned 4,
            // resultSize is 5 and the next read fills offsets 4 to 8.
            while (resultSize > 0) {
                received = inputStream.read(result, result.length - resultSize, resultSize);
                if (received < 0) {
                    return null;
                }
                resultSize -= received;
            }
            return result;
        }
        return null;
    }

    /**
     * Opens a text-to-speech connection. The language check runs before the try block, so an
     * invalid code throws IllegalArgumentException to the caller, with no listener call and no
     * socket opened. Failures inside the try block are reported to the listener as 30013 and are
     * not rethrown.
     */
    final void openTtsConnection(Context appContext, long sessionId, String host, int port, int timeout, String languageCode, int ttsMode, String keyAlias, SocketListener socketListener, FlagHolder flag) throws Exception {
        SSLSocket sslSocket = null;

        // While set, the finally block logs an abnormal close and closes the socket
        boolean error = true;

        // Runs first so that keepAliveTask and keepAliveThread are non-null for the checks below.
        startThreads();

        // A result of 0 means the code is rejected. Any other value is used again later as the
        // handshake's second language code.
        if (ContentChecker.validate(languageCode) == 0) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try
        {
            // The spare socket is used straight away only if it is connected, every setting
            // matches, the same context object is passed, and this session is still the current
            // one. Anything else goes to the waiting loop.
            if (!keepAliveTask.isSocketConnected() || !host.equals(this.host) ||
                    port != this.port ||
                    timeout != timeoutSeconds ||
                    !keyAlias.equals(this.keyAlias) ||
                    appContext != this.context || sessionId != SpeechClient.currentSessionId
            ) {
                Logger.log(sessionId + "not herit");
                // Only a change of settings reconfigures. A socket that is just disconnected, or a
                // session mismatch, does not. The outer fields are updated before resetKeepAlive
                // so that a task rebuilt by startThreads also gets the new values.
                if (appContext != this.context ||
                        !host.equals(this.host) ||
                        port != this.port ||
                        timeout != timeoutSeconds ||
                        !keyAlias.equals(this.keyAlias)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.keyAlias = keyAlias;
                    this.context = appContext;

                    keepAliveTask.reconfigure(host, port, timeout, keyAlias, appContext);
                    resetKeepAlive();
                }

                // Waits for at most eight rounds with a 1 s sleep between them, so about 7 s. A
                // raised flag or a newer session returns quietly. The finally block then logs an
                // abnormal close, but there is no socket to close.
                for (int i = 0; i < 8; i++) {
                    Logger.log(sessionId + "not herit0");
                    if (flag.isFlag() || sessionId != SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "not herit1");
                        return;
                    }
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use");
                        // Checks again under the lock, because a keep-alive round may close or
                        // redial the socket between the first check and taking the lock.
                        synchronized (connectionLock) {
                            Logger.log(sessionId + "pres use0");
                            if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                                Logger.log(sessionId + "pres use1");
                                sslSocket = keepAliveTask.takeSocket();
                                break;
                            }
                            Logger.log(sessionId + "pres use2");
                            // Skips the sleep and retries at once, but still uses up one of the
                            // eight rounds. If this happens on the last round, the loop ends with
                            // no socket, and handshake throws "socket unusable", which is reported
                            // as 30013.
                            continue;
                        }
                    } else if(i == 7 && sessionId == SpeechClient.currentSessionId){
                        socketListener.onError(30016, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    } else if(keepAliveTask.isSocketClosed() && !keepAliveThread.isAlive() && sessionId == SpeechClient.currentSessionId) {
                        socketListener.onError(30018, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    }

                    // An interrupt here throws InterruptedException, which the catch block reports
                    // like any other failure.
                    Thread.sleep(1000);
                }
            } else {
                // Settings unchanged and the kept-alive socket is connected: reuse it
                Logger.log(sessionId + "herit");
                // In this path, both taking the spare socket and dialing a new one happen under
                // the lock, so a keep-alive round waits until the connect finishes.
                synchronized (connectionLock) {
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use0");
                        sslSocket = keepAliveTask.takeSocket();
                    } else if (sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use1");
                        sslSocket = keepAliveTask.createSocket(); // need a new socket
                    } else {
                        return;
                    }
                }
            }

            Logger.log(sessionId + "open");
            // Checks the session again after getting a socket. If it is stale, the method returns
            // with error still true, so the finally block closes the socket it just got.
            if (sessionId != SpeechClient.currentSessionId) {
                return;
            }
            // The listener is told the connection is open before the handshake, so a later failure
            // still causes an onError call after this.
            socketListener.onOpen();

            int code = ContentChecker.validate(languageCode);
            int mode = 3;

            // For mode 3 the first language code is fixed at 1, the requested language goes
            // second, and only ttsMode is nonzero among the three mode values.
            handshake(sslSocket, sessionId, mode, 1, code, 0, 0, ttsMode);
            // Cleared only after the server echoes the handshake correctly. From this point the
            // listener owns the socket and the finally block leaves it open.
            error = false;

            socketListener.onSocketConnected(sslSocket);
        }
        catch (Exception exception) {
            // Catches failures from dialing, the handshake, interruption or listener calls,
            // reports them and does not rethrow them.
            socketListener.onError(30013, exception.getMessage());
        }
        finally {
            if (error) {
                Logger.log(sessionId + "unnormal close");
                if (!isSocketClosedOrNull(sslSocket)) {
                    sslSocket.close();
                }
            }
        }
    }

    /**
     * Same acquisition flow as openTtsConnection, with a mode 0 handshake carrying two language
     * codes and the three mode values. Failures report 30004.
     */
    final void openRecogConnection(Context appContext, long sessionId, String host, int port, int timeout, String firstLanguage, String secondLanguage, int sttMode, int tttMode, int ttsMode, String keyAlias, SocketListener socketListener, FlagHolder flag
    ) throws Exception {

        SSLSocket sslSocket = null;
        // While set, the finally block logs an abnormal close and closes the socket
        boolean error = true;

        startThreads();
        // Both codes must pass the check, and a failure throws to the caller before any socket
        // work begins.
        if (ContentChecker.validate(firstLanguage) == 0 || ContentChecker.validate(secondLanguage) == 0) {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try {
            // Uses the same reuse test as openTtsConnection. Any setting change, a disconnected
            // spare socket, or a newer session sends it to the waiting loop.
            if (!keepAliveTask.isSocketConnected() || !host.equals(this.host) ||
                    port != this.port ||
                    timeout != timeoutSeconds ||
                    !keyAlias.equals(this.keyAlias) ||
                    appContext != this.context || sessionId != SpeechClient.currentSessionId
            ) {
                Logger.log(sessionId + "not herit");
                if (appContext != this.context ||
                        !host.equals(this.host) ||
                        port != this.port ||
                        timeout != timeoutSeconds ||
                        !keyAlias.equals(this.keyAlias)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.keyAlias = keyAlias;
                    this.context = appContext;

                    keepAliveTask.reconfigure(host, port, timeout, keyAlias, appContext);
                    resetKeepAlive();
                }

                // The waiting loop works like the one in openTtsConnection, but its failures reach
                // the listener as 30004.
                for (int i = 0; i < 8; i++) {
                    Logger.log(sessionId + "not herit0");
                    if (flag.isFlag() || sessionId != SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "not herit1");
                        return;
                    }
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use2");
                        synchronized (connectionLock) {
                            Logger.log(sessionId + "pres use3");
                            if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                                Logger.log(sessionId + "pres use4");
                                sslSocket = keepAliveTask.takeSocket();
                                break;
                            }
                            Logger.log(sessionId + "pres use5");
                            continue;
                        }
                    } else if(i == 7 && sessionId == SpeechClient.currentSessionId){
                        socketListener.onError(30016, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    } else if(keepAliveTask.isSocketClosed() && !keepAliveThread.isAlive() && sessionId == SpeechClient.currentSessionId) {
                        socketListener.onError(30018, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    }

                    Thread.sleep(1000);
                }
            } else {
                // Settings unchanged and the kept-alive socket is connected: reuse it
                Logger.log(sessionId + "herit");
                synchronized (connectionLock) {
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use0");
                        sslSocket = keepAliveTask.takeSocket();
                    } else if (sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use1");
                        sslSocket = keepAliveTask.createSocket(); // need a new socket
                    } else {
                        return;
                    }
                }
            }

            Logger.log(sessionId + "open");
            if (sessionId != SpeechClient.currentSessionId) {
                return;
            }
            socketListener.onOpen();

            int firstLangCode = ContentChecker.validate(firstLanguage);
            int secondLangCode = ContentChecker.validate(secondLanguage);
            int mode = 0;
            // Sends mode 0 with both language codes and all three mode values. The server must
            // echo these nine bytes exactly.
            handshake(sslSocket, sessionId, mode, firstLangCode, secondLangCode, sttMode, tttMode, ttsMode);
            error = false;

            socketListener.onSocketConnected(sslSocket);
        } catch (Exception exception) {
            socketListener.onError(30004, exception.getMessage());
        } finally {
            if (error) {
                Logger.log(sessionId + "unnormal close");
                if (!isSocketClosedOrNull(sslSocket)) {
                    sslSocket.close();
                }
            }
        }
    }

    /**
     * Holds at most one spare socket and its own copy of the connection settings. The run loop
     * keeps that socket alive, and takeSocket hands it to an open call.
     */
    class KeepAliveTask implements Runnable
    {
        /**
         * Null when there is no spare socket. createKeepAliveSocket sets it, and takeSocket and
         * closeSocket set it back to null.
         */
        private SSLSocket socket;
        /**
         * Counts failed redials in a row. A successful redial sets it to 0, and reaching 11 ends
         * the run loop.
         */
        private AtomicInteger failureCount = new AtomicInteger(0);
        private String host;
        private int port;
        private int timeoutSeconds;
        private String keyAlias;
        private Context context;

        KeepAliveTask(String host, int port, int timeoutSeconds, String keyAlias, Context context) {
            this.host = host;
            this.port = port;
            this.timeoutSeconds = timeoutSeconds;
            this.keyAlias = keyAlias;
            this.context = context;
        }

        /**
         * Runs under connectionLock from the run loop. It replaces the spare socket, and on
         * failure adds one to the failure count instead of throwing.
         */
        private void onKeepAliveFailure()
        {
            // Close and recreate the keep-alive socket, counting consecutive failures
            try {
                // Drops the old socket first, so a half-open socket is never kept next to a new
                // one.
                closeSocket();
                createKeepAliveSocket();
                failureCount.set(0);

            } catch (Exception e) {
                // Prints the stack trace only while the count is 0, 1 or 2, which limits noise
                // while the server is unreachable.
                if (failureCount.get() <= 2) {
                    e.printStackTrace();
                }
                // Keep trying
                closeSocket();
                failureCount.addAndGet(1);
                Logger.log("keep alive error" + e.getMessage());
            }
        }

        /**
         * Gives the spare socket to the caller, who then owns it. If the spare socket is not
         * connected, the IllegalStateException is caught here and a new socket is dialed, so this
         * method either returns a socket or throws a dialing error.
         */
        SSLSocket takeSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            SSLSocket socketResult = null;
            try {
                if (!isSocketConnected()) {
                    throw new IllegalStateException("pres is invalid. get a new one.");
                } else {
                    // Checks again under the lock, because the keep-alive round may have closed
                    // the socket since the check outside it.
                    synchronized (connectionLock) {
                        if (isSocketConnected()) {
                            socketResult = socket;
                            // Clears the field so the task no longer holds the socket. On its next
                            // round the run loop finds it null and dials a new spare.
                            socket = null;
                        } else {
                            throw new IllegalStateException("pres is invalid. get a new one.");
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                socketResult = createSocket();
            }
            return socketResult;
        }

        /**
         * Dials a new TLS socket that is not stored in the task. The connect timeout is
         * timeoutSeconds×1000 ms, so 6 gives 6000 ms, and reads use a 10000 ms timeout. The
         * greeting must pass isValidHeader, or IllegalStateException is thrown; a socket that
         * fails to connect, shake hands or greet is closed before the exception goes on.
         */
        SSLSocket createSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            SSLSocket socketResult;
            Logger.log("createS");
            int timeout = timeoutSeconds * 1000;
            socketResult = (SSLSocket) SslUtil.createSocketFactory(context, keyAlias).createSocket();
            try {
                socketResult.setSoTimeout(10000);
                socketResult.connect(new InetSocketAddress(host, port), timeout);
                socketResult.startHandshake();
                byte[] headResult = new byte[6];
                // A single read can return fewer than 6 bytes. The bytes it did not fill stay 0
                // and are checked as they are.
                if (socketResult.getInputStream().read(headResult) <= 0 || !isValidHeader(headResult)) {
                    throw new IllegalStateException("verify head error");
                }
            } catch (IOException | RuntimeException e) {
                socketResult.close();
                throw e;
            }
            return socketResult;
        }

        /**
         * Returns true when there is no socket, so a missing socket counts as closed.
         */
        boolean isSocketClosed() {
            return socket == null || socket.isClosed();
        }

        /**
         * A socket is connected only if it exists, has connected, is not closed, and neither
         * direction is shut down.
         */
        boolean isSocketConnected() {
            return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && !socket.isInputShutdown();
        }

        /**
         * Also returns true for a null socket, so the probe branch in run only ever runs on a real
         * socket.
         */
        boolean isSocketHalfClosed() {
            return socket == null || socket.isInputShutdown() || socket.isOutputShutdown();
        }

        // Lazy lock
        void closeSocket() {
            // Checks first without the lock so the common no-socket case does not wait on it. It
            // checks again inside, because another thread may have taken or closed the socket in
            // between.
            if (!isSocketClosed()) {
                synchronized (connectionLock) {
                    if (!isSocketClosed()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared even when close throws, so a socket that failed to close is
                            // not reused.
                            socket = null;
                        }
                    }
                }
            }
        }

        /**
         * Runs once per second until interrupted or until 11 consecutive reconnect failures. A
         * connected socket is probed with a 4-byte write and read. A missing or half-closed
         * socket, or more than 6 unconnected rounds, triggers a reconnect. The whole round runs
         * under connectionLock, so opening a connection waits while a probe blocks, for up to 10 s.
         */
        @Override
        public void run() {
            // Counts rounds in a row where the socket exists but is not connected. It goes up from
            // 1 to 7, and the next round, finding 7 above 6, redials.
            int count = 0;
            // The loop stops when interrupted, or when the failure count reaches 11 after that
            // many failed redials in a row.
            while (!Thread.currentThread().isInterrupted() && failureCount.get() < 11) {
                synchronized (connectionLock) {
                    if (!isSocketHalfClosed() && !isSocketClosed() && count <= 6) {
                        if (!isSocketConnected()) {
                            // Wait for network
                            count++;
                            Logger.log("pres connecting");
                        } else {
                            // pres check
                            try {
                                // Sends four zero bytes. sessionId 0 keeps the probe out of the
                                // send log.
                                sendBytes(newBuffer(), 0, socket.getOutputStream());

                                // Blocks for up to the 10000 ms socket timeout. A timeout throws,
                                // and the catch block below treats that as a failed probe.
                                int received = socket.getInputStream().read(newBuffer());

                                // A reply of 0 bytes, or -1 when the stream has ended, means the
                                // server is not answering, so the socket is replaced.
                                if (received <= 0) {
                                    Logger.log("create pres2");
                                    onKeepAliveFailure();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.log("create pres3");
                                onKeepAliveFailure();
                            }

                            // Resets the counter after any probe, whether it passed or failed,
                            // because the socket did connect.
                            count = 0;
                        }
                    } else {
                        Logger.log("create pres1");
                        onKeepAliveFailure();
                        count = 0;
                    }
                }

                try {
                    // Sleeps outside the lock, so the open methods can take the socket between
                    // rounds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.log("keep alive interrupted" + e.getMessage());
                    break;
                }
            }

            // On exit it closes the spare socket and drops the context. startThreads then sees a
            // dead thread and builds a new task.
            closeSocket();
            context = null;
        }

        /**
         * Dials with the same steps as createSocket, but stores the socket in the field before
         * connecting. It is called only from onKeepAliveFailure, which holds connectionLock.
         */
        private void createKeepAliveSocket() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
            Logger.log("createPres");
            int timeout = timeoutSeconds * 1000;
            socket = (SSLSocket) SslUtil.createSocketFactory(context, keyAlias).createSocket();
            socket.setSoTimeout(10000);
            socket.connect(new InetSocketAddress(this.host, this.port), timeout);
            socket.startHandshake();
            byte[] headResult = new byte[6];
            if (socket.getInputStream().read(headResult) <= 0 || !isValidHeader(headResult)) {
                throw new IllegalStateException("verify head error");
            }
        }

        /**
         * Changes only the settings used for the next dial. An existing socket stays until it is
         * closed, and the callers close it right after this call.
         */
        void reconfigure(String host, int port, int timeoutSeconds, String keyAlias, Context context) {
            this.host = host;
            this.port = port;
            this.timeoutSeconds = timeoutSeconds;
            this.keyAlias = keyAlias;
            this.context = context;

        }
    }

    /**
     * Returns a new zero-filled 4-byte array for each probe write and each probe read.
     */
    private byte[] newBuffer()
    {
        return new byte[4];
    }

    /**
     * Passes every check to the platform's default verifier. That verifier is read once when this
     * class is initialized, so later changes to the default do not affect it.
     */
    public static class PlatformHostnameVerifier implements HostnameVerifier
    {
        private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return PLATFORM_VERIFIER.verify(s, sslSession);
        }
    }

    /**
     * Accepts a reply of at least six bytes whose first four match fixed values. Bytes 4 and 5
     * form an unsigned big-endian number that must be at least 10010. For example, 0x27 and 0x1A
     * give 10010 and pass, while 0x27 and 0x19 give 10009 and fail.
     */
    private boolean isValidHeader(byte[] bytes)
    {
        if (bytes == null)
        {
            return false;
        }

        if ((90 == bytes[0]) && (-4 == bytes[1]) && (-74 == bytes[2]) && (126 == bytes[3]))
        {
            // Masking with 255 prevents sign extension, so a byte of -1 counts as 255 rather than
            // -1.
            int value = ((bytes[4] & 255) << 8) | (bytes[5] & 255);
            return value >= 10010;
        }
        else
        {
            return false;
        }
    }

    /**
     * Opens a connection for two languages with the same steps as the other open methods. It sends
     * mode 2 with both language codes and all three mode values set to 0. Failures inside the try
     * block are reported as 30010, and an invalid language code throws before any socket work
     * begins.
     */
    final void openDualLanguageConnection(Context appContext, long sessionId, String host, int port, int timeout, String firstLanguage, String secondLanguage, String keyAlias, SocketListener socketListener, FlagHolder flagHolder
    ) throws Exception
    {
        SSLSocket sslSocket = null;
        // While set, the finally block logs an abnormal close and closes the socket
        boolean error = true;

        startThreads();

        if (ContentChecker.validate(firstLanguage) == 0 || ContentChecker.validate(secondLanguage) == 0)
        {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try
        {
            if (!keepAliveTask.isSocketConnected() || !host.equals(this.host) ||
                    port != this.port ||
                    timeout != timeoutSeconds ||
                    !keyAlias.equals(this.keyAlias) ||
                    appContext != this.context || sessionId != SpeechClient.currentSessionId
            ) {
                Logger.log(sessionId + "ttt not herit");

                if (appContext != this.context ||
                        !host.equals(this.host) ||
                        port != this.port ||
                        timeout != timeoutSeconds ||
                        !keyAlias.equals(this.keyAlias)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.keyAlias = keyAlias;
                    this.context = appContext;

                    keepAliveTask.reconfigure(host, port, timeout, keyAlias, appContext);
                    resetKeepAlive();
                }

                // The waiting loop works like the one in openTtsConnection: up to eight one-second
                // rounds, then a direct dial.
                for (int i = 0; i < 8; i++) {
                    Logger.log(sessionId + "not herit0");
                    if (flagHolder.isFlag() || sessionId != SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "not herit1");
                        return;
                    }
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use");
                        synchronized (connectionLock) {
                            Logger.log(sessionId + "pres use0");
                            if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                                Logger.log(sessionId + "pres use1");
                                sslSocket = keepAliveTask.takeSocket();
                                break;
                            }
                            Logger.log(sessionId + "pres use2");
                            continue;
                        }
                    } else if(i == 7 && sessionId == SpeechClient.currentSessionId){
                        socketListener.onError(30016, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    } else if(keepAliveTask.isSocketClosed() && !keepAliveThread.isAlive() && sessionId == SpeechClient.currentSessionId) {
                        socketListener.onError(30018, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    }

                    Thread.sleep(1000);
                }
            } else {
                // Settings unchanged and the kept-alive socket is connected: reuse it
                Logger.log(sessionId + "ttt herit");
                synchronized (connectionLock) {
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use0");
                        sslSocket = keepAliveTask.takeSocket();
                    } else if (sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use1");
                        sslSocket = keepAliveTask.createSocket(); // need a new socket
                    } else {
                        return;
                    }
                }
            }

            Logger.log(sessionId + "open");
            if (sessionId != SpeechClient.currentSessionId) {
                return;
            }
            socketListener.onOpen();

            int firstLangCode = ContentChecker.validate(firstLanguage);
            int secondLangCode = ContentChecker.validate(secondLanguage);
            int speechMode = 2;

            // Sends mode 2 with both codes and zero mode values. The server must echo these nine
            // bytes exactly.
            handshake(sslSocket, sessionId, speechMode, firstLangCode, secondLangCode, 0, 0, 0);
            error = false;

            socketListener.onSocketConnected(sslSocket);
        }
        catch (Exception exception)
        {
            socketListener.onError(30010, exception.getMessage());
        }
        finally
        {
            if (error)
            {
                Logger.log(sessionId + "unnormal close");
                if (!isSocketClosedOrNull(sslSocket))
                {
                    sslSocket.close();
                }
            }
        }
    }

    /**
     * Opens a connection for one language with the same steps as the other open methods. It sends
     * mode 1 with the language as the first code, a fixed 1 as the second, and only sttMode set.
     * Failures inside the try block are reported as 30004, the same code openRecogConnection uses.
     */
    final void openConnectionSingleLanguage(Context appContext, long sessionId, String host, int port, int timeout, String language, int sttMode, String keyAlias, SocketListener socketListener, FlagHolder flagHolder
    ) throws Exception
    {
        SSLSocket sslSocket = null;
        // While set, the finally block logs an abnormal close and closes the socket
        boolean error = true;

        startThreads();
        if (ContentChecker.validate(language) == 0)
        {
            throw new IllegalArgumentException("language code is invalid or useless");
        }

        try {
            if (!keepAliveTask.isSocketConnected() || !host.equals(this.host) ||
                    port != this.port ||
                    timeout != timeoutSeconds ||
                    !keyAlias.equals(this.keyAlias) ||
                    appContext != this.context || sessionId != SpeechClient.currentSessionId
            ) {
                Logger.log(sessionId + "not herit");
                if (appContext != this.context ||
                        !host.equals(this.host) ||
                        port != this.port ||
                        timeout != timeoutSeconds ||
                        !keyAlias.equals(this.keyAlias)) {
                    this.host = host;
                    this.port = port;
                    this.timeoutSeconds = timeout;
                    this.keyAlias = keyAlias;
                    this.context = appContext;

                    keepAliveTask.reconfigure(host, port, timeout, keyAlias, appContext);
                    resetKeepAlive();
                }

                // Works like the other waiting loops: it returns quietly on a raised flag or a
                // newer session, and dials directly on the last round.
                for (int i = 0; i < 8; i++) {
                    Logger.log(sessionId + "not herit0");
                    if (flagHolder.isFlag() || sessionId != SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "not herit1");
                        return;
                    }
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use");
                        synchronized (connectionLock) {
                            Logger.log(sessionId + "pres use0");
                            if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                                Logger.log(sessionId + "pres use1");
                                sslSocket = keepAliveTask.takeSocket();
                                break;
                            }
                            Logger.log(sessionId + "pres use2");
                            continue;
                        }
                    } else if(i == 7 && sessionId == SpeechClient.currentSessionId){
                        socketListener.onError(30016, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    } else if(keepAliveTask.isSocketClosed() && !keepAliveThread.isAlive() && sessionId == SpeechClient.currentSessionId) {
                        socketListener.onError(30018, "fail to open socket, reconnecting...");
                        sslSocket = keepAliveTask.createSocket();
                        break;
                    }

                    Thread.sleep(1000);
                }
            } else {
                // Settings unchanged and the kept-alive socket is connected: reuse it
                Logger.log(sessionId + "herit");
                synchronized (connectionLock) {
                    if (keepAliveTask.isSocketConnected() && sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use0");
                        sslSocket = keepAliveTask.takeSocket();
                    } else if (sessionId == SpeechClient.currentSessionId) {
                        Logger.log(sessionId + "pres use1");
                        sslSocket = keepAliveTask.createSocket(); // need a new socket
                    } else {
                        return;
                    }
                }
            }

            Logger.log(sessionId + "open");
            if (sessionId != SpeechClient.currentSessionId) {
                return;
            }
            socketListener.onOpen();

            int code = ContentChecker.validate(language);
            int mode = 1;
            // For mode 1 the second language code is fixed at 1, and the ttt and tts mode values
            // are 0.
            handshake(sslSocket, sessionId, mode, code, 1, sttMode, 0, 0);
            error = false;

            socketListener.onSocketConnected(sslSocket);
        } catch (Exception exception) {
            socketListener.onError(30004, exception.getMessage());
        } finally {
            if (error) {
                Logger.log(sessionId + "unnormal close");
                if (!isSocketClosedOrNull(sslSocket)) {
                    sslSocket.close();
                }
            }
        }
    }

    /**
     * Sends the 6-byte header and then the 9-byte handshake, and reads back exactly nine bytes,
     * which must equal the handshake that was sent. Closing either stream on failure closes the
     * socket, as java.net.Socket documents. Each failure throws IllegalStateException to the
     * calling open method.
     */
    private void handshake(SSLSocket sslSocket, long sessionId, int mode,
                           int firstLanguageCode, int secondLanguageCode, int sttMode,
                           int tttMode, int ttsMode
                           )
            throws IOException, IllegalStateException, IllegalArgumentException
    {
        byte[] bytes;

        // Catches the case where the waiting loop ended without a socket, before any stream is
        // opened.
        if (isSocketClosedOrNull(sslSocket)) {
            throw new IllegalStateException("socket unusable");
        }

        OutputStream outputStream = new DataOutputStream(sslSocket.getOutputStream());
        InputStream inputStream = new DataInputStream(sslSocket.getInputStream());

        byte[] reply = new byte[9];

        byte[] header = this.getHeaderBytes();
        this.sendBytes(header, sessionId, outputStream);
        byte[] speechHandshake = this.getHandshakeBytes(firstLanguageCode, secondLanguageCode, mode, sttMode, tttMode, ttsMode);
        this.sendBytes(speechHandshake, sessionId, outputStream);

        // Blocks until all nine bytes arrive or the stream ends. Each read can wait for up to the
        // 10000 ms socket timeout.
        bytes = this.receiveBytes(reply, sessionId, inputStream);

        // If a newer session started during the exchange, the socket is closed and an error is
        // thrown. The caller's finally block then finds it closed and skips closing it again.
        if (sessionId != SpeechClient.currentSessionId) {
            outputStream.close();
            inputStream.close();
            throw new IllegalStateException("conversation invalid");
        } else {
            // Logs the reply as text. When there is no reply it logs a single zero byte, so the
            // String constructor is never given null.
            Logger.log(new String((bytes != null) ? bytes : new byte[1]));
            // receiveBytes returns either null or the full 9-byte array, so this check catches a
            // stream that ended early.
            if (bytes != null && bytes.length == 9) {
                // Rebuilds the handshake from the same arguments, so the server's reply must match
                // the sent bytes exactly.
                byte[] expected = getHandshakeBytes(firstLanguageCode, secondLanguageCode, mode, sttMode, tttMode, ttsMode);
                if (!Arrays.equals(bytes, expected)) {
                    outputStream.close();
                    inputStream.close();
                    throw new IllegalStateException("language handshake error");
                }
            } else {
                outputStream.close();
                inputStream.close();
                throw new IllegalStateException("handshake error");
            }
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, for example -1 into "ff" and 5 into "05". It
     * returns null for a null or empty array, and the log calls then print "null".
     */
    private String toHex(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes != null && bytes.length > 0)
        {
            for (byte value : bytes)
            {
                String str = Integer.toHexString(value & 255);
                if (str.length() < 2)
                {
                    stringBuilder.append(0);
                }
                stringBuilder.append(str);
            }
            return stringBuilder.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a new six-byte array on each call. It is sent before every handshake and is not
     * checked in the reply.
     */
    private byte[] getHeaderBytes()
    {
        return new byte[]{-1, 0, 85, -86, 39, 28};
    }

    /**
     * Only the low 8 bits of each int are kept: 300 becomes 44. Byte order is the two language
     * codes, three fixed bytes, then mode and the three mode values.
     */
    private byte[] getHandshakeBytes(int firstLanguageCode, int secondLanguageCode, int mode, int sttMode, int tttMode, int ttsMode)
    {
        // The three fixed middle bytes are -1, 62 and (byte) 128, which is -128. The reply is
        // compared with a new array built by this same method.
        return new byte[]{(byte) (firstLanguageCode & 255), (byte) (secondLanguageCode & 255), -1, 62, (byte) 128, (byte) (mode & 255), (byte) (sttMode & 255), (byte) (tttMode & 255), (byte) (ttsMode & 255)};
    }
}
