/*
 * Checks TLS server certificate chains in two stages. First the platform's default X509 trust
 * manager validates the chain. Then each certificate's digest is looked up in the list pinned for
 * this instance's host, in the table GuardState.headerMap holds. Failures in either stage go to
 * SslTrustHelper.reportCertificateFailure. A null or empty chain, or GuardState.strictMode being
 * set, raises an exception at once. A static lenient flag, changed through scheduleLenient on the
 * VosWrapper executor, turns off that reporting and the pin stage for every instance. Messages and
 * the digest algorithm name are rebuilt by decode from a private byte table.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Utility;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vkey.android.vos.VosWrapper;

public final class CertPinningTrustManager implements X509TrustManager {
    /**
     * Static and volatile, so a value written by setLenient on the executor's thread is seen by
     * every thread running checkServerTrusted, in all instances.
     */
    private static volatile boolean lenient = false;

    /**
     * Null when the factory throws or returns no managers; checkServerTrusted then skips default
     * validation and goes straight to the pin stage.
     */
    private X509TrustManager delegate;
    /**
     * Maps a lower-cased host name to a List of digest strings; it is the same table object
     * GuardState.headerMap held at construction.
     */
    private final Hashtable pins;
    private String host;

    public CertPinningTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length > 0) {
                delegate = (X509TrustManager)trustManagers[0];
            }
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
        }

        pins = GuardState.headerMap;
    }

    public CertPinningTrustManager(String host) {
        this();
        this.host = host;
    }

    /**
     * The assignment is handed to VosWrapper.execute rather than made here, so when it takes
     * effect depends on that executor; with no Context in GuardState nothing happens.
     */
    public static void scheduleLenient(boolean value) {
        Context context = GuardState.getContext();
        if (context != null) {
            VosWrapper vosWrapper = VosWrapper.getInstance(context);
            vosWrapper.execute(() -> setLenient(value));
        }
    }

    private static void setLenient(boolean value) {
        lenient = value;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Checks run in order: null chain, empty chain, then strict mode, each throwing before any
        // validation; under strict mode every non-empty chain is rejected.
        if (chain == null) {
            byte[] bytes = encodedBytes;
            throw new IllegalArgumentException(decode(bytes[196], 390, bytes[80]));
        } else if (chain.length == 0) {
            byte[] bytes = encodedBytes;
            throw new IllegalArgumentException(decode(-bytes[41], 347, bytes[80]));
        } else if (GuardState.strictMode) {
            byte[] bytes = encodedBytes;
            throw new CertificateException(decode(bytes[111] - 1, 197, bytes[82]));
        } else {
            X509TrustManager trustManager = this.delegate;
            if (trustManager != null) {
                // Catching the delegate's CertificateException lets execution reach the pin stage;
                // the failure is reported only while lenient is false.
                try {
                    trustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (!lenient) {
                        SslTrustHelper.reportCertificateFailure(e);
                    }
                }
            }
            if (!lenient) {
                checkPins(chain);
            }
        }
    }

    private void checkPins(X509Certificate[] chain) throws CertificateException {
        if (this.pins != null) {
            // Locale.ENGLISH keeps lower-casing independent of the device locale, so pin keys must
            // be stored lower-case to be found; the result is written back to the field.
            this.host = this.host.toLowerCase(Locale.ENGLISH);
            if (this.pins.containsKey(this.host)) {
                boolean matched = false;
                List list = (List) this.pins.get(this.host);
                // A host mapped to a null or empty list never matches and is reported. For a chain
                // [leaf, intermediate] whose list holds only the intermediate's digest, the loop
                // misses the leaf, matches the second entry and stops.
                if (list != null && !list.isEmpty()) {
                    for (X509Certificate certificate : chain) {
                        if (list.contains(certificateDigest(certificate.getEncoded()))) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    int length = encodedBytes[202]+1;
                    byte[] bytes = encodedBytes;
                    SslTrustHelper.reportCertificateFailure(new CertificateException(decode(length, bytes[14], bytes[286])));
                }
            }
        }
    }

    /**
     * Hashes the certificate's DER encoding and converts it with Utility.encodeBytes into the form
     * the pin entries must share; any exception yields null.
     */
    private static String certificateDigest(byte[] data) {
        try {
            byte[] bytes = encodedBytes;
            MessageDigest messageDigest = MessageDigest.getInstance(decode(bytes[14], 452, bytes[76]));
            messageDigest.reset();
            return new String(Utility.encodeBytes(messageDigest.digest(data)));
        } catch (Exception unused) {
            return null;
        }
    }

    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decode(int length, int offset, int start) {
        byte[] table = encodedBytes;
        // Output is length + 2 bytes. The first is 118 - start, and each later byte adds
        // table[index] - 2 to the previous one, with index starting at offset + 4. So length 0
        // gives 118 - start, then that plus table[offset + 4] - 2.
        int size = length + 2;
        byte[] out = new byte[size];
        int value = 118-start;
        int index = offset+4;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == out.length) {
                return new String(out, 0).intern();
            }
            value = (value + table[index]) - 2;
            pos = next;
            index++;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Every decoded string derives from these values and from the indexes callers pass, so editing
     * or moving an entry changes them.
     */
    private static final byte[] encodedBytes = {27, -118, -65, -38, 72, 11, 8, -5, -8, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 80, 3, 7, -82, 79, -10, 21, -15, 7, -70, 71, 21, -19, 4, 13, 6, -9, 8, 1, 2, -5, -42, 50, 27, 7, 2, -3, 7, -5, -69, 70, 7, 12, -16, 3, 12, -5, 1, 80, 3, 7, -82, 75, 7, -76, 78, 5, 2, -2, 12, -3, -78, 78, -1, 12, 3, 35, 0, -7, -4, 19, -30, 32, 5, 0, 3, -37, 22, 15, -11, 8, 0, 15, -68, -10, -35, 41, 6, 3, -82, -13, 48, -18, 19, -12, -9, 9, 8, -15, 10, -40, 44, 5, -10, 10, -27, 25, 17, 5, -6, 5, -5, -73, 14, 0, -61, 74, -9, -4, 22, -73, 53, 15, -8, 16, -1, -4, -3, -52, 71, -12, 0, 20, -1, -11, -53, 66, -7, 17, -68, 72, 0, 5, 0, 3, -5, -10, 15, -11, 8, 0, 15, -66, 39, 35, 0, -7, -4, 19, -30, 32, 5, 0, 3, -37, 22, 15, -11, 8, 0, 15, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 48, 35, 7, -82, 47, 22, 21, -15, 7, -39, 28, 48, -18, 19, -12, -66, 74, -5, 20, -81, 70, 3, 17, -13, 0, 19, -13, 1, -66, 86, -10, 12, -11, -2, 21, -70, -10, 68, 12, 5, -10, 10, 0, 7, -5, -69, 80, -7, 17, 5, -6, 5, -5, 39, -1, 0, 10, 0, 7, -5, -69, 53, 2, -5, -42, 53, -9, -5, -13, 5, 3, -20, 72, 5, 7, -5, 0, 15, 0, 4, -7, 7, 8, -82, 10, -12, 17, -49, 45, 2, 5, 10, -2, -48, 51, -14, 9, 13, 0, -15, 19, 9, -41, 25, 17, 5, -6, 5, -5, 0, 7, -5, -69, 72, -3, 10, 5, -5, 1, -66, 68, 5, 0, 0, 22, 0, -12, -67, 81, -7, -68, 69, 14, 1, 8, -13, 21, -2, -82, 80, 9, -7, 2, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 47, 22, 21, -15, 7, 7, -1, 0, 10, -22, 20, 15, 6, -15, 15, -28, 32, 5, 0, 3, -13, 1, -40, -24, 58, -33, -3, 11, 12, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 75, 12, -81, 71, 10, 5, 6, 7, 7, -1, 0, 10, -22, 20, 15, 6, -15, 15, -28, 32, 5, 0, 3, -13, 1, -40, -24, 58, -33, -3, 11, 12, 36, 15, 4, -9, -1, 5, -4, 0, 21, -13, -67, 67, 19, 2, -15, 26, -87, 75, 12, -81, 80, 9, -7, 2, -13, 37, 2, -2, 12, -3, -78, 75, 12, -81, 80, 9, -7, 2, -9, -5, -18, 7, 5, 3, -7, 72, 11, 5, -80, 53, 2, -5, -42, 79, -2, 12, -4, -10, 21, -15, 7, -69, 2, -5, -42, 50, 27, 7, 2, -3, 7, -5, -69, 71, 11, -11, 3, 12, -5, 1};
}
