/*
 * Builds a TLS socket factory for commons-httpclient from a keystore file. The constructor loads
 * the keystore into a trust manager and an SSLContext. Every createSocket overload goes through
 * verifyHost, which turns on HTTPS host name checking. The overload with HttpConnectionParams
 * connects a plain socket with the connect timeout first and then layers TLS over it.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * commons-httpclient socket factory for a module's custom trust store: TLS sockets that trust
 * exactly the certificates of the given keystore file and check the server's host name.
 */
public class CommonSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private final SSLSocketFactory factory;

    public CommonSSLProtocolSocketFactory(String keyStoreFilePath, String keyStorePassword)
            throws IOException, GeneralSecurityException {
        // The keystore type is the JVM default, so the file must be in that format.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyStoreFilePath)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only certificates in this keystore serve as trust anchors; the JVM's default trust store
        // is not consulted.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the null SecureRandom
        // selects the default.
        context.init(null, tmf.getTrustManagers(), null);
        this.factory = context.getSocketFactory();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return verifyHost(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return verifyHost(factory.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // A missing params object or a timeout of 0 means no connect timeout, and the factory
        // connects directly.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        Socket plain = new Socket();
        try {
            // The socket is bound to the requested local address and port before connecting; a
            // localPort of 0 lets the system pick one.
            plain.bind(new InetSocketAddress(localAddress, localPort));
            plain.connect(new InetSocketAddress(host, port), timeout);
            // autoClose true makes closing the TLS socket also close this plain socket.
            return createSocket(plain, host, port, true);
        } catch (IOException ex) {
            // The plain socket is closed on a bind or connect failure so it is not left open.
            plain.close();
            throw ex;
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return verifyHost(factory.createSocket(host, port));
    }

    /**
     * Setting the HTTPS endpoint identification makes the handshake compare the server certificate
     * with the host name. This works because the handshake only starts at the first I/O, after
     * these parameters are set.
     */
    private static Socket verifyHost(Socket socket) {
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLParameters params = sslSocket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
        return sslSocket;
    }
}
