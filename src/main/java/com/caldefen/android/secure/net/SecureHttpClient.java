/*
 * Apache DefaultHttpClient subclass whose connection manager registers a plain socket scheme on
 * port 80 and a StrictSSLSocketFactory scheme with strict hostname checking on port 443. Scheme
 * names come from decode. The manager is a SingleClientConnManager built from the client's own
 * params.
 */
package com.caldefen.android.secure.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

@Deprecated
public class SecureHttpClient extends DefaultHttpClient{

    public SecureHttpClient() {
        super();
    }

    public SecureHttpClient(HttpParams params) {
        super(params);
    }

    private static final byte[] encodedBytes = {29, 7, -101, 90, -13, 1, 62, -73, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -70, 13, 1, -19, 2, 12, 54, -65, 8, -16, 69, -38, -19, 1, -19, 2, 12, 28, -45, -1, 3, 44, -42, 2, 3, -10, -7, -13, -1, 3, -4, -13, -1, 3};

    @SuppressWarnings("deprecation")
    @Override
    public ClientConnectionManager createClientConnectionManager() {

        // DefaultHttpClient calls this when it first needs its connection manager, so these
        // registrations apply to every request made through this client.
        SchemeRegistry registry = new SchemeRegistry();
        byte[] bytes = encodedBytes;
        registry.register(
                new Scheme(decode(40, bytes[5], bytes[5] - 1).intern(), PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme(decode(39, bytes[5], bytes[18]).intern(), createStrictSocketFactory(), 443));

        // SingleClientConnManager keeps a single connection, so requests should not run
        // concurrently on one instance of this client.
        return new SingleClientConnManager(getParams(), registry);
    }

    /**
     * Any exception while building the factory is rethrown as an IllegalStateException with its cause.
     */
    private static StrictSSLSocketFactory createStrictSocketFactory() {
        StrictSSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new StrictSSLSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sslSocketFactory;
    }

    /**
     * Decodes a string from encodedBytes.
     */
    private static String decode(int lengthSeed, int valueSeed, int indexSeed) {
        byte[] bytes = encodedBytes;
        // Length is 44 - lengthSeed (lengthSeed 40 gives 4 bytes), the start value is 5 *
        // valueSeed + 99, and reading starts at entry 51 - indexSeed.
        int value = valueSeed * 5 + 99;
        int length = 44 - lengthSeed;
        int index = 51 - indexSeed;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == last) {
                return new String(decoded, 0);
            }
            pos++;
            // Each next byte is the previous value minus the current table entry minus 1; the
            // index moves only after the read.
            int next = value - bytes[index];
            index++;
            value = next - 1;
        }
    }

}
