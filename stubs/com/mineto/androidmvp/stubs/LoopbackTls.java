package com.mineto.androidmvp.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for a public certificate authority: a certificate for this machine's loopback names,
 * written to a trust store that the JVM's default trust manager is pointed at, so that the app's
 * https-only avatar loading can be served from loopback.
 */
public final class LoopbackTls {
    private static final String PASSWORD = "loopback";
    private static HandshakeCertificates serverCertificates;

    private LoopbackTls() {
    }

    public static synchronized SSLSocketFactory serverSocketFactory() {
        if (serverCertificates == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .build();
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("loopback", certificate.certificate());
                File file = File.createTempFile("loopback-trust", ".p12");
                file.deleteOnExit();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    store.store(output, PASSWORD.toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            } catch (Exception e) {
                throw new IllegalStateException("无法写入回环证书", e);
            }
        }
        return serverCertificates.sslSocketFactory();
    }
}
