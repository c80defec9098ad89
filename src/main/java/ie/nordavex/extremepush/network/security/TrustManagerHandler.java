package ie.nordavex.extremepush.network.security;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerHandler {

    public static boolean failFlag = false;
    public static String errorString = "";

    public static X509TrustManager getTrustManager(final KeyStore trustStore, final Set publicKeys) {

        X509TrustManager tm = new X509TrustManager() {

            private Set PUB_KEYS = publicKeys;

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            }


            /**
             * Validates the chain against the system trust managers, then compares the
             * leaf public key with the pinned keys. A pin mismatch is reported as an
             * {@link IOException} and recorded in {@code errorString}.
             */
            public void checkServerTrusted(@SuppressWarnings("ParameterCanBeLocal") X509Certificate[] chain, String authType, String host) throws java.security.cert.CertificateException, IOException {
                // If chain is null then throw IllegalArgumentException
                if (null == chain) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                }
                // If chain is empty then throw IllegalArgumentException
                if (chain.length <= 0) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                }
                // Only "RSA", "ECDHE_RSA", "ECDHE_ECDSA" and "GENERIC" auth types are allowed
                if ((null != authType) && (authType.equalsIgnoreCase("RSA") ||
                        authType.equalsIgnoreCase("ECDHE_RSA") ||
                        authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                        authType.equalsIgnoreCase("GENERIC"))) {

                    try {
                        // Initialize trust manager factory with the default system keystore.
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init((KeyStore) null);

                        // Check the chain with every returned trust manager
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            if (android.os.Build.VERSION.SDK_INT >= 24) {
                                new X509TrustManagerExtensions((X509TrustManager) trustManager).checkServerTrusted(
                                        chain, authType, "");
                            } else {
                                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                            }
                        }
                    } catch (Exception e) {
                        throw new java.security.cert.CertificateException(e);
                    }


                } else {
                    throw new java.security.cert.CertificateException("checkServerTrusted Failure: AuthType is not allowed");
                }

                String encodedKey = "";
                encodedKey = getEncodedKey(chain);
                if (PUB_KEYS != null && !PUB_KEYS.isEmpty()) {
                    boolean matchedCerts = (PUB_KEYS.contains(encodedKey.toUpperCase()));

                    // If encodedKey doesn't match the pub keys then throw IOException
                    if (!matchedCerts) {
                        errorString = "checkServerTrusted: Expected public key: " + PUB_KEYS + ", got public key:" + encodedKey;
                        throw new IOException(errorString);
                    }
                } else {
                    // No public keys set, log and continue
                    LogEventsUtils.sendLogErrorMessage(XPushSocketFactory.class.getSimpleName(),
                            "Public key set as null, so public key checking is disabled!");
                }


            }

            /**
             * Always returns an empty array.
             */
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws java.security.cert.CertificateException {
                try {
                    checkServerTrusted(x509Certificates, authType, "");
                } catch (IOException ex) {
                    throw new java.security.cert.CertificateException(ex);
                }
            }


        };

        if (failFlag)
            return null;
        else
            return tm;
    }


    /**
     * Gets the encoded key from a given certificate chain
     * @param chain The Certificate chain sent to checkServerTrusted callback
     * @return The leaf certificate public key as a hex string
     */
    public static String getEncodedKey(X509Certificate[] chain){
        PublicKey pubkey = chain[0].getPublicKey();

        return new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
    }



}
