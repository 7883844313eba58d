/*
 * Wraps the default TLS socket factory built from one trust manager and passes every createSocket
 * call through it. It then widens the new socket's enabled protocols before returning it.
 * Cipher-suite queries go straight to the wrapped factory unchanged.
 */
package com.britenia.sunday;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS socket factory that also enables TLSv1.1 and TLSv1.2 on every socket it creates, for old
 * systems where they are supported but off by default. Certificates are checked by the given
 * trust manager.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public SSLSocketFactoryCompat(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered, and the null SecureRandom
        // lets the platform pick its default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layered form wraps an already connected socket, for example one opened through a
        // proxy. autoClose decides whether closing the TLS socket also closes the wrapped one.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLSv1.1/1.2 to the enabled protocols when the socket supports them. Protocols already
     * enabled stay enabled.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // Arrays.asList returns a fixed-size list, so the enabled protocols are copied into an
            // ArrayList before anything is added. The supported list can stay fixed because it is
            // only read.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // Enabled [TLSv1] with supported [TLSv1, TLSv1.1, TLSv1.2] gives [TLSv1, TLSv1.1,
            // TLSv1.2]. A protocol the socket lacks is never added, so setEnabledProtocols is only
            // given supported names.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        // A socket that is not an SSLSocket is returned untouched.
        return socket;
    }
}
