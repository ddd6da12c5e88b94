/*
 * Checks certificate chains by passing them to the first X509 trust manager that the platform's
 * default TrustManagerFactory provides for its default trust store. The constructor looks up that
 * manager once. If the lookup fails or finds none, the field stays null, every check throws
 * CertificateException so no chain is accepted, and the accepted-issuer list is empty.
 */
package com.cylalor.swivelclient.utility.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ActiveTrustManager implements X509TrustManager {
    private X509TrustManager wrappedManager = null;
    
    public ActiveTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore)null);
            
            for (TrustManager mgr : tmf.getTrustManagers()) {
                if (mgr instanceof X509TrustManager) {
                    wrappedManager = (X509TrustManager)mgr;
                    break;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {}
    }

    private X509TrustManager requireManager() throws CertificateException {
        if (wrappedManager == null)
            throw new CertificateException("No X509 trust manager available");
        return wrappedManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        requireManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (wrappedManager == null)
            return new X509Certificate[0];
        return wrappedManager.getAcceptedIssuers();
    }
}
