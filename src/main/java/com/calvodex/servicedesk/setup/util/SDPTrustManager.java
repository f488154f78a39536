/*
 * Wraps another X509TrustManager, forwarding every check to it and keeping the server chain seen
 * last.
 */
package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Delegates every check to the wrapped trust manager and remembers the last server chain it was
 * asked about, also when the check fails, so that the caller can store the server's certificate.
 */
public class SDPTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    /**
     * volatile because the handshake thread that records the chain may differ from the thread that
     * later reads it.
     */
    private volatile X509Certificate[] chain;

    public SDPTrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    /** The chain last presented by a server, or null when no server presented one. */
    public X509Certificate[] getCertificateChain() {
        return chain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        delegate.checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // The chain is stored before the delegate runs, so a CertificateException from the
        // delegate still leaves it available.
        this.chain = certs;
        delegate.checkServerTrusted(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
