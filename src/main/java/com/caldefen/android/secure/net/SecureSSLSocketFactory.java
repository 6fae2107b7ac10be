/*
 * Builds TLS sockets for HTTPS connections, making a fresh SSLContext for each socket so that its
 * trust manager is the one SslTrustHelper returns for that socket's host name. The constructors
 * set up one shared fallback context, and each createSocket overload uses it only when building
 * the per-host context throws KeyManagementException or NoSuchAlgorithmException. The instance's
 * key managers go into both the fallback and every per-host context. The protocol name for each
 * context comes from decodeString, which rebuilds a string from the static encodedData table. Each
 * socket returned passes through logProtocols.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.SslTrustHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SecureSSLSocketFactory extends SSLSocketFactory {

    // Encoded string table read by decodeString
    private static final byte[] encodedData = {27, -118, -65, -38, 0, 7, -15, 13, 4, -19, 15, 18, -28, 12, -8, 6, -15, 76, -43,
            -33, 2, 9, -5, 7, 71, -72, -7, -4, -1, 72, 12, -73, -5, -6, 84, -80, 1, -3, -2, 72, 12, -41, -37, 9, -15,
            51, -35, 0, -14, 13, -14, 0, 83, -76, -3, 12, 2, -11, 36, -39, -4, -1, 72, 12, -73, -5, -6, 84, -76, -3, 12,
            2, -11, 28, -31, -3, -2, 75, 9, -72, -7, -4, -1, 58, 26, -12, 2, 63, -72, 11, 6, -20, 75, -51, -13, 10, -14,
            3, 6, 5, 54, -69, 14, 2, -18, 3, 13, 55, -64, 9, -15, 70, -37, -33, 2, 9, 6, -17, 33, 0, 7, -7, -28, 12, -8,
            6, -15, 46, -27, -2, -17, 5, -3, -7, -15, 13, 4, -19, 15, 18, -28, 12, -8, 6, -15, 76, -43, -28, 12, -8, 6,
            -15, 84, -83, 4, 12, -8, 6, -15, 72, 12, -51, -33, 2, 9, -5, 7, 71, -72, -7, -4, -1, 72, 12, -73, -5, -6,
            84, -80, 1, -3, -2, 72, 12, -66, -13, 0, 3, 7, 4, -13, 78, -65, -20, 1, 5, 44, -41, -3, -4, 14, 60, 9, -72,
            -7, -4, -1, 58, 26, 0, 13, -69, -9, 13, -1, -10, 7, 17, 8, -7, 4, -31, 27, -28, 12, -8, 6, -15, -15, 13, 4,
            -19, 15, 18, -28, 12, -8, 6, -15, 76, -33, -37, 9, -15, 51, -35, 0, -14, 13, -14, 0, 83, -72, -7, -4, -1,
            72, 12, -73, -5, -6, 84, -80, 1, -3, -2, 75, 9, -72, -7, -4, -1, 58, 26, -44, -6, 9, 8, 68, -78, -1, -5, 84,
            -69, -9, 13, -1, -10, 7, 69, -80, -2, 3, -5, 5, 12, -12, 3, 61, -68, 71, 12, -51, 0, 7, -42, 67, 7, 12, -52,
            8, -7, -35, 69, 5, 12, -52, 8, -7, -35, 69, 3, -3, 5, 12, -52, 8, -7, -35, 69, 3, -4, -9, 13, -1, -10, 7,
            17, 8, -7, 4, -31, 27, -28, 12, -8, 6, -15, 15, 8, -4, -15, 13, 4, -19, 15, 18, -28, 12, -8, 6, -15, 84,
            -72, -7, -4, -1, -15, 13, 4, -19, 15, 18, -28, 12, -8, 6, -15, 76, -33, -37, 9, -15, 51, -35, 0, -14, 13,
            -14, 0, 83, -65, -3, 0, -14, 13, -14, 0, 71, 12, -73, -5, -6, 84, -80, 1, -3, -2, 72, 12, -41, -37, 9, -15,
            51, -35, 0, -14, 13, -14, 0, 83, -76, -3, 12, 2, -11, 43, -35, 0, -14, 13, -14, 0, 71, 12, -73, -5, -6, 84,
            -76, -3, 12, 2, -11, 28, -31, -3, -2, 75, 9, -72, -7, -4, -1, 58, 26, 8, -7, -35, 69, 3, -4, -15, 13, 4,
            -19, 15, 18, -28, 12, -8, 6, -15, 76, -43, -33, 2, 9, -5, 7, 71, -72, -7, -4, -1, 72, 12, -73, -5, -6, 84,
            -80, 1, -3, -2, 75, 9, -72, -7, -4, -1, 58, 26};
    /**
     * Static and not final; every SSLContext lookup in this class passes keyOffset + 4 as the
     * value key, so changing it changes the protocol name that is requested.
     */
    private static int keyOffset = 30;
    /**
     * This field belongs to each instance, so only the array from this instance's two-argument
     * constructor is used by its per-host contexts. The no-argument constructor leaves it null,
     * and null passes no key managers of our own to init.
     */
    private KeyManager[] keyManagers = null;
    /**
     * Built once from sslContext in the constructor; in this class it only answers the two
     * cipher-suite queries.
     */
    private final SSLSocketFactory socketFactory;
    /**
     * Fallback context, set up once by either constructor; the createSocket overloads touch it
     * only when building a per-host context fails.
     */
    private final SSLContext sslContext;

    /**
     * Sets up the fallback with no key managers, a single trust manager from
     * SslTrustHelper.newTrustManager(), and the default source of randomness (null).
     */
    public SecureSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // All six getInstance calls in this class pass the same three arguments to decodeString,
        // so every context asks for the same protocol.
        this.sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        this.sslContext.init(null, new TrustManager[] { SslTrustHelper.newTrustManager() }, null);
        this.socketFactory = sslContext.getSocketFactory();
    }

    /**
     * The caller's trustManagers go only into the fallback context; per-host contexts keep
     * keyManagers but replace the trust managers with the one made for the socket's host.
     */
    public SecureSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        this.keyManagers = keyManagers;
        this.sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        this.sslContext.init(keyManagers, trustManagers, null);
        this.socketFactory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The suites come from the constructor-built factory, not from any per-host context, so
        // they reflect the fallback context's setup.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    // Reads the enabled protocols of an SSL socket; the result is not used.
    private static Socket logProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            try{
                SSLSocket sslSocket = (SSLSocket) socket;
                Arrays.toString(sslSocket.getEnabledProtocols());
            } catch (IllegalArgumentException e) {
            }
        }

        return socket;
    }

    /**
     * Layers TLS over an already connected socket; autoClose says whether closing the TLS socket
     * also closes the one underneath. A new context is built and initialized on every call, and
     * its checked exceptions pass up to createSocket.
     */
    private Socket vg_createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        sslContext.init(keyManagers, new TrustManager[]{SslTrustHelper.newTrustManagerFor(host)}, null);

        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        // Only the two context-building exceptions are caught; an IOException from the socket
        // itself passes to the caller, and the fallback attempt can also throw IOException.
        try {
            return logProtocols(vg_createSocket(socket, host, port, autoClose));
        }

        catch (KeyManagementException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        }

        catch (NoSuchAlgorithmException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        }
    }

    /**
     * Same per-host context as the layered form, but the factory opens the connection to host and
     * port itself.
     */
    private Socket vg_createSocket(String host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        sslContext.init(keyManagers, new TrustManager[]{SslTrustHelper.newTrustManagerFor(host)}, null);

        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {

        try {
            return logProtocols(vg_createSocket(host, port));
        }

        catch (KeyManagementException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(host, port));
        }

        catch (NoSuchAlgorithmException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(host, port));
        }
    }

    /**
     * Like the two-argument form, and also binds the local side to localAddr and localPort before
     * connecting.
     */
    private Socket vg_createSocket(String host, int port, InetAddress localAddr,int localPort) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        sslContext.init(keyManagers, new TrustManager[]{SslTrustHelper.newTrustManagerFor(host)}, null);

        return sslContext.getSocketFactory().createSocket(host, port, localAddr, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr,int localPort) throws IOException {

        try {
            return logProtocols(vg_createSocket(host, port, localAddr, localPort));
        }

        catch (KeyManagementException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(host, port, localAddr, localPort));
        }

        catch (NoSuchAlgorithmException e) {
            return logProtocols(sslContext.getSocketFactory().createSocket(host, port, localAddr, localPort));
        }

    }

    /**
     * The trust manager is keyed on host.getHostName(), which for an address made from a bare IP
     * may do a reverse lookup, so the name used can differ from what the caller started with.
     */
    private Socket vg_createSocket(InetAddress host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        sslContext.init(keyManagers, new TrustManager[]{
                SslTrustHelper.newTrustManagerFor(host.getHostName())}, null);

        return sslContext.getSocketFactory().createSocket(host, port);
    }

    private Socket vg_createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[34], keyOffset + 4, encodedData[15]));
        sslContext.init(keyManagers, new TrustManager[]{SslTrustHelper.newTrustManagerFor(host.getHostName())}, null);

        return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Same retry-on-fallback pattern as the host-name overloads, with the address passed straight
     * through to the factory.
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        try {
            return logProtocols(vg_createSocket(host, port));
        }catch (KeyManagementException e){
            return logProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
        } catch (NoSuchAlgorithmException e){
            return logProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
        }
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        host.getHostName();
        try {
            return logProtocols(vg_createSocket(host, port, localAddress, localPort));
        } catch (KeyManagementException e) {
            return logProtocols(this.sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort));
        } catch (NoSuchAlgorithmException e){
            return logProtocols(this.sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort));
        }
    }

    // Decodes a string from encodedData: each following byte is the previous one minus the next table entry.
    private static String decodeString(int lengthKey, int valueKey, int offsetKey) {
        // The first output byte is 118 - valueKey. Later bytes are made by subtracting table
        // entries in turn.
        int value = 118 - valueKey;
        byte[] data = SecureSSLSocketFactory.encodedData;
        // Table reading starts at index 463 - offsetKey, and length - 1 entries are read from
        // there.
        int position = 463 - offsetKey;
        // Length is 91 - lengthKey: a lengthKey of 80 gives 11 characters and reads 10 table
        // entries. A length of zero fails at the first store, and a negative one fails when the
        // buffer is allocated.
        int length = 91 - lengthKey;
        byte[] resultBuffer = new byte[length];
        int counter = 0;
        while (true) {
            int next = counter + 1;
            resultBuffer[counter] = (byte) value;
            // The check comes after the store and before the table read, so a length of 1 returns
            // one character without touching the table.
            if (next == length) {
                // The two-argument String constructor sets each character's high byte to zero, so
                // each character is the byte's unsigned value. intern() returns the canonical
                // instance.
                return new String(resultBuffer, 0).intern();
            }
            byte delta = data[position];
            position++;
            // With a starting value of 100 and next entries 3 and -2, the bytes are 100, 97, 99.
            // value is an int, and the cast at the store keeps only its low eight bits.
            value -= delta;
            counter = next;
        }
    }
}
