/*
 * Builds a TLS socket factory that presents a client key read from a PKCS12 file in the app's
 * external files directory. The file name is "client" followed by the alias passed in. Both the
 * key store and the key managers are opened with a zero-length password. A missing file, wrong
 * format or key error comes out as one of the declared exceptions.
 */
package app.socket;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets whose client key is the credential that verification saved ("client" + keyAlias in
 * the app's external files).
 */
public class SslUtil {
    public static SSLSocketFactory createSocketFactory(Context context, String keyAlias) throws CertificateException,
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Try-with-resources closes the stream once load returns or throws, so a failed load
        // leaves no open file.
        try (InputStream in = new FileInputStream(new File(context.getExternalFilesDir(null), "client" + keyAlias))) {
            keyStore.load(in, new char[0]);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key managers are built with the same zero-length password as the store, so a key
        // protected by any other password cannot be recovered here.
        keyManagers.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes the context fall back to the
        // platform defaults for both.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext.getSocketFactory();
    }
}
