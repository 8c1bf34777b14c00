/*
 * Wraps the platform's X509 trust manager and adds key pinning. A server chain passes only when
 * the default validation succeeds and some certificate in the chain hashes to one of the
 * configured pins. The platform manager is looked up once and kept in a static field that all
 * instances share, and the constructor triggers that lookup first. Client certificate checks
 * always fail.
 */
package com.dorrarex.SDK;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server chain that the platform trusts and that holds at least one pinned key. A pin
 * is the lower-case hex SHA-1 of a certificate's encoded public key (SubjectPublicKeyInfo).
 */
class PinnedTrustManager implements X509TrustManager {

    /**
     * Shared by every instance; it stays null until init finds an X509TrustManager, and stays null
     * if the factory returns none.
     */
    private static X509TrustManager systemTrustManager;

    private final List<String> pins;

    PinnedTrustManager(List<String> pins) {
        prepare();
        this.pins = pins;
    }

    /**
     * Loads the platform's default trust manager once.
     */
    public static synchronized void init() {
        // The null check, together with synchronized, makes repeated calls cheap and runs the
        // lookup only once.
        if (systemTrustManager != null) {
            return;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    systemTrustManager = (X509TrustManager) manager;
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            // Turns the checked failure into an unchecked one, so the constructor need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }

    public static void prepare() {
        init();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not supported");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Runs first, so a chain the platform rejects fails with the platform's own exception
        // before any pin is compared.
        systemTrustManager.checkServerTrusted(chain, authType);
        for (X509Certificate certificate : chain) {
            // A match on any certificate is enough, whether leaf or intermediate; an empty pin
            // list rejects every server.
            if (pins.contains(pinOf(certificate))) {
                return;
            }
        }
        throw new CertificateException("No pinned key in the server's certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return systemTrustManager.getAcceptedIssuers();
    }

    private static String pinOf(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits; for example, -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }
}
