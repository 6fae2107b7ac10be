/*
 * Runs the same two-stage server-chain check as an X509ExtendedTrustManager, so the Socket and
 * SSLEngine forms of checkServerTrusted are treated like the plain one. Each calls checkNotEmpty,
 * passes the chain to the matching overload of the platform default manager, then compares
 * certificate digests with the per-host list in GuardState.headerMap. Default-validation failures
 * are caught and, like pin mismatches, passed to SslTrustHelper.reportCertificateFailure. A static
 * lenient flag, set through scheduleLenient on the VosWrapper executor, turns off that reporting
 * and the pin stage for all instances. Messages and the digest algorithm name come from decode
 * over a private byte table.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Utility;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import vkey.android.vos.VosWrapper;

/**
 * Extending X509ExtendedTrustManager lets the delegate receive the Socket or SSLEngine of the
 * connection being checked.
 */
public final class PinningTrustManager extends X509ExtendedTrustManager {

    /**
     * Separate from the flag of the same name in CertPinningTrustManager; scheduleLenient here
     * changes only this class. It is volatile so a write made on the executor thread is seen by
     * handshake threads.
     */
    private static volatile boolean lenient = false;

    /**
     * Stays null if the factory throws or returns no managers; every checkServerTrusted overload
     * then skips default validation and goes straight to pinning.
     */
    private X509ExtendedTrustManager delegate;

    /**
     * Maps lower-cased host names to Lists of digest strings; it is the same table object
     * GuardState.headerMap referred to at construction.
     */
    private final Hashtable pins;

    /**
     * Set by the one-argument constructor and used as the pin lookup key.
     */
    private String host;

    public PinningTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store; only its
            // first manager is kept.
            tmf.init((KeyStore) null);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length > 0) {
                delegate = (X509ExtendedTrustManager) trustManagers[0];
            }
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
        }

        pins = GuardState.headerMap;
    }

    public PinningTrustManager(String host) {
        // Runs the no-argument constructor first so delegate and pins exist before the host is
        // stored.
        this();
        this.host = host;
    }

    public static void scheduleLenient(boolean value) {
        Context context = GuardState.getContext();
        if (context != null) {
            VosWrapper vosWrapper = VosWrapper.getInstance(context);
            // The write happens inside VosWrapper.execute, so when it takes effect depends on that
            // executor; nothing happens without a Context in GuardState.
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
    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // checkNotEmpty throws before the delegate sees anything, so a null or empty chain, or
        // strict mode, never reaches default validation or pinning.
        checkNotEmpty(chain);
        if (delegate != null) {
            try {
                // The catch lets execution continue to pinning even when default validation fails;
                // the failure is reported only while lenient is false.
                delegate.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (!lenient) {
                    SslTrustHelper.reportCertificateFailure(e);
                }
            }
        }
        // Pinning runs whether the delegate is missing, accepted the chain or rejected it.
        if (!lenient) {
            checkPins(chain);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkNotEmpty(chain);
        if (delegate != null) {
            try {
                delegate.checkServerTrusted(chain, authType, socket);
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

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkNotEmpty(chain);
        if (delegate != null) {
            try {
                delegate.checkServerTrusted(chain, authType, engine);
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

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private void checkPins(X509Certificate[] chain) throws CertificateException {
        if (pins == null) {
            return;
        }
        // The lower-cased host is written back to the field, so the lookup below with this.host
        // uses the same key; pin keys must be stored lower-case to match.
        String host = this.host = this.host.toLowerCase(Locale.ENGLISH);
        if (!pins.containsKey(host)) {
            return;
        }
        List pinList = (List) pins.get(this.host);
        boolean matched = false;
        if (pinList != null) {
            if (!pinList.isEmpty()) {
                X509Certificate[] certificates = chain;
                int index = 0;

                // Walks the chain from index 0 and stops at the first certificate whose digest is
                // listed. For [leaf, intermediate] with only the intermediate pinned, it matches
                // at index 1. A null or empty list leaves matched false.
                for (int count = chain.length; index < count; ++index) {
                    X509Certificate certificate = certificates[index];
                    // getEncoded can throw CertificateEncodingException, a CertificateException,
                    // which leaves checkPins and the calling checkServerTrusted uncaught.
                    String digest = certificateDigest(certificate.getEncoded());
                    if (pinList.contains(digest)) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        if (!matched) {
            // The offset passed on is the negated table entry OR-ed with 0x14c, so decode starts
            // reading at 568 minus that result.
            int offset = -encodedBytes[290];
            String message = decode(offset, offset | 0x14c, -encodedBytes[92]);
            SslTrustHelper.reportCertificateFailure(new CertificateException(message));
        }
    }

    /**
     * Null and empty chains raise IllegalArgumentException, and GuardState.strictMode rejects any
     * remaining chain with a CertificateException; otherwise it returns normally.
     */
    private void checkNotEmpty(X509Certificate[] chain) throws CertificateException {
        byte[] bytes;
        if (chain == null) {
            bytes = encodedBytes;
            throw new IllegalArgumentException(decode(-bytes[92], 0x68, -bytes[200]));
        }

        if (chain.length == 0) {
            int offset = -encodedBytes[92];
            throw new IllegalArgumentException(decode(offset, offset | 0x80, encodedBytes[53]));
        }

        if (GuardState.strictMode) {
            byte first = encodedBytes[1];
            throw new CertificateException(decode(first, first | 0x14b, -encodedBytes[14]));
        }
    }

    /**
     * Hashes the DER encoding with the algorithm named by decode, then converts it with
     * Utility.encodeBytes into the string form pin entries must share; any exception yields null.
     */
    private static String certificateDigest(byte[] data) {
        try {
            byte[] bytes = encodedBytes;
            int first = bytes[107];
            int second = bytes[53];
            String algorithm = decode(first, second, bytes[7]);
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            return new String(Utility.encodeBytes(messageDigest.digest(data)));
        } catch (Exception e) {
            return null;
        }
    }

    // Rebuilds an obfuscated string from the encoded byte table.
    private static String decode(int start, int offset, int extra) {
        // Unlike the other class's decode, the table is read from 568 - offset upward, so a larger
        // offset starts earlier in the table.
        int index = 568 - offset;
        byte[] table = encodedBytes;
        int value = 118 - start;
        // Output is extra + 2 bytes. The first is 118 - start, and each later byte is the previous
        // one minus table[index] minus 2. So with extra 0, the second byte is (118 - start) -
        // table[568 - offset] - 2.
        byte[] out = new byte[extra + 2];
        int pos = 0;

        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == out.length) {
                // String(byte[], int) with high byte 0 turns each byte into one char in 0..255;
                // intern returns the shared instance for equal strings.
                return new String(out, 0).intern();
            }
            value = value - table[index] - 2;

            ++index;
            pos = next;
        }
    }


    /**
     * All decoded messages and the algorithm name derive from these entries and the indexes
     * callers compute, so editing or moving a value changes them.
     */
    private static final byte[] encodedBytes = new byte[]{118, 32, 126, 85, -72, -11, -8, 5, 8, -7, 1, 0, -10, 38, -43, 1, 2, -11, -8, 30, -32, -5, 0, -3, 13, -1, 66, -58, 33, 3, -11,
            -14, -53, 2, 13, -11, 8, -3, -1, 14, -32, -5, 0, -3, 37, -22, -15, 11, -8, 0, -15, -2, 5, 42, -50, -27, -7, -2, 3, -7, 5, 69, -70, -7, -12, 16, -3, -12,
            5, -1, -80, -3, -7, 82, -75, -7, 76, -78, -5, -2, 2, -12, 3, 78, -78, 1, -12, -3, -35, 0, 7, 4, -19, 30, -32, -5, 0, -3, 37, -22, -15, 11, -8, 0, -15,
            68, 10, 35, -41, -6, -3, 82, -7, 1, 0, -10, 22, -20, -15, -6, 15, -15, 28, -32, -5, 0, -3, 13, -1, 66, -58, 33, 3, -11, -14, -53, 2, 13, -11, 8, -3, -1,
            14, -32, -5, 0, -3, 37, -22, -15, 11, -8, 0, -15, 80, -85, 2, 10, -10, 4, -17, 82, 13, -48, 18, -19, 12, 9, -9, -8, 15, -10, 40, -44, -5, 10, -10, 27, -25,
            -17, -5, 6, -5, 5, 73, -36, -15, -4, 9, 1, -5, 4, 0, -21, 13, 67, -48, -35, -7, 82, -47, -22, -21, 15, -7, 39, -28, -48, 18, -19, 12, 66, -74, 5, -20,
            81, -70, -3, -17, 13, 0, -19, 13, -1, 66, -86, 10, -12, 11, 2, -21, 70, 10, -68, -12, -5, 10, -10, 0, -7, 5, 69, -80, 7, -17, -5, 6, -5, 5, -39, 1, 0,
            -10, 0, -7, 5, 69, -53, -2, 5, 42, -53, 9, 5, 13, -5, -3, 20, -72, -5, -7, 5, 0, -15, 0, -4, 7, -7, -8, 82, -10, 12, -17, 49, -45, -2, -5, -10, 2, 48,
            -51, 14, -9, -13, 0, 15, -19, -9, 41, -25, -17, -5, 6, -5, 5, 0, -7, 5, 69, -72, 3, -10, -5, 5, -1, 66, -68, -5, 0, 0, -22, 0, 12, 67, -81, 7, 68, -69,
            -14, -1, -8, 13, -21, 2, 82, -80, -9, 7, -2, -14, 0, 61, -74, 9, 4, -22, 73, -53, -15, 8, -16, 1, 4, 3, 52, -71, 12, 0, -20, 1, 11, 53, -66, 7, -17, 68,
            -72, 0, -5, 0, -3, 5, 10, -15, 11, -8, 0, -15, 66, -25, -53, 2, 13, -11, 8, -3, -1, 15, -35, 0, 7, 4, -19, 30, -32, -5, 0, -3, 37, -22, -15, 11, -8, 0,
            -15, -36, -15, -4, 9, 1, -5, 4, 0, -21, 13, 67, -47, -22, -21, 15, -7, -7, 1, 0, -10, 22, -20, -15, -6, 15, -15, 28, -32, -5, 0, -3, 13, -1, 40, 24, -58,
            33, 3, -11, -12, -36, -15, -4, 9, 1, -5, 4, 0, -21, 13, 67, -75, -12, 81, -71, -10, -5, -6, -7, -7, 1, 0, -10, 22, -20, -15, -6, 15, -15, 28, -32, -5, 0,
            -3, 13, -1, 40, 24, -58, 33, 3, -11, -12, -36, -15, -4, 9, 1, -5, 4, 0, -21, 13, 67, -67, -19, -2, 15, -26, 87, -75, -12, 81, -80, -9, 7, -2, 13, -37,
            -2, 2, -12, 3, 78, -75, -12, 81, -80, -9, 7, -2, 9, 5, 18, -7, -5, -3, 7, -72, -11, -5, 80, -53, -2, 5, 42, -79, 2, -12, 4, 10, -21, 15, -7, 69, -2, 5,
            42, -50, -27, -7, -2, 3, -7, 5, 69, -71, -11, 11, -3, -12, 5, -1, -7, 1, 0, -10, 22, -20, -15, -6, 15, -15, 28, -32, -5, 0, -3, 13, -1, 66, -58, 33, 3,
            -11, -14, -53, 2, 13, -11, 8, -3, -1, 14, -32, -5, 0, -3, 37, -22, -15, 11, -8, 0, -15, 80, -85, -2, 5, 37, -43, 5, -4, -7, 7, 67};

}
