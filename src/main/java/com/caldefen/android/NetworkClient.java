/*
 * Sends HTTPS requests to a server and turns the replies into Response objects. sendRequest opens
 * the connection and installs the verifyHostname check, a trust manager for the host and optional
 * client-certificate key managers. It then sets headers, writes any body and reads the status. A
 * 401 that carries a challenge header makes it build an authorization value with buildAuthHeader
 * from GuardState's timeout and ivBytes, then call itself once more with a higher retry count.
 * Failed sends to two specific paths are logged to GuardState's DatabaseHandler and timestamped in
 * SecurePreferences, and all literal text comes from decodeString over the shared encodedTable.
 */
package com.caldefen.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.util.TextUtil;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureSSLSocketFactory;
import com.caldefen.android.secure.net.UnsupportedDigestAlgorithmException;
import com.caldefen.android.vguard.VGException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import vkey.android.vos.VosWrapper;

/**
 * Manage and process network request sessions to the API server
 */
public class NetworkClient {

    /**
     * The private constructor means the class is used only through its static sendRequest.
     */
    private NetworkClient() {
    }

    /**
     * Sends the content to the specified URL. It creates a connection to that
     * URL, sends the content and waits for the response or the timeout.
     *
     * @param url        the web service URL
     * @param subUrl     additional path for appending to the url
     * @param deviceId   optional prefix for the header of requests that send a body
     * @param content    the content to send, a String or a byte array
     * @param context    the application or activity class object
     * @param authHeader the authorization header value, or null
     * @param reTryCount count of resend of session request once authentication failed.
     * @param timeout    the timeout value to be used in milliseconds
     * @param httpMethod the HTTP request method
     * @return the response of the server
     * @throws VGException if there is no network access, the retry limit is reached
     *                     or the request fails
     */
    public static Response sendRequest(String url, String subUrl, String deviceId, Object content, Context context,
                                       String authHeader, int reTryCount, int timeout, String httpMethod) throws VGException {

        // Request summary; built but not used further
        StringBuilder requestInfo = TextUtil.startBuilder(httpMethod);
        requestInfo.append(decodeString(encodedTable[133], 251, encodedTable[37])).append(content);

        // Stop recursive function if it has more than 1 time recursive request
        // and still get 401 response.
        if (reTryCount >= 2) {
            // If callers start at 0, a second 401 challenge leads to a call with count 2 that
            // throws here before any connection opens, so at most two requests are sent.
            throw new VGException(decodeString(encodedTable[463], 812, encodedTable[696]));
        }
        // Network availability is checked before the try block, so this VGException and the
        // retry-limit one above reach the caller directly instead of being wrapped.
        if (!Utility.isNetworkAvailable(context)) {
            throw new VGException(decodeString(encodedTable[463], 388, encodedTable[745]));
        }

        // This is only a placeholder; buildResponse replaces it, because every other path returns
        // early through the retry or throws.
        Response response = new Response();

        HttpsURLConnection conn = null;
        // Every exception thrown inside is wrapped in a new VGException by the catch below,
        // including the VGException for a null url and any exception from the recursive call.
        try {
            if (url == null) {
                throw new VGException(decodeString(encodedTable[372], encodedTable[372] | 0x1e0,
                        encodedTable[375]));
            }
            URL connUrl = null;

            // subUrl is appended only when it has non-whitespace content. It is joined by plain
            // concatenation with no separator added, so any slash between the two parts has to be
            // part of one of them.
            if ((subUrl != null) && (subUrl.trim().length() > 0)) {
                connUrl = new URL((url + subUrl));
            } else {
                connUrl = new URL(url);
            }

            // The cast fails with ClassCastException for a connection that is not HTTPS, and that
            // is wrapped as VGException as well.
            conn = (HttpsURLConnection) connUrl.openConnection();

            // This replaces the platform hostname check for this connection with verifyHostname's
            // lookup in GuardState.headerMap.
            HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);

            if (conn != null) {
                /*
                 * Hostname verification, verifying whether the host is in the
                 * known host table or not
                 */
                conn.setHostnameVerifier(hostnameVerifier);
            }

            VosWrapper vosWrapper = VosWrapper.getInstance(context);
            // Trust is set up for the host parsed from url alone, without subUrl.
            TrustManager[] trustManagers = new TrustManager[]{SslTrustHelper.newTrustManagerFor(new URL(url).getHost())};
            // The store is loaded and the KeyManagerFactory initialised only when VosWrapper
            // supplies both certificate bytes and a password, and both steps use that one
            // password. Otherwise keyManagers stays null and is passed that way to
            // SecureSSLSocketFactory.
            KeyStore clientStore = KeyStore.getInstance(decodeString(encodedTable[341], 112, 48));
            byte[] cert = vosWrapper.getMtlsCertificate();
            String password = vosWrapper.getMtlsPassword();
            KeyManager[] keyManagers = null;
            if (cert != null && password != null) {
                clientStore.load(new ByteArrayInputStream(cert), password.toCharArray());
                KeyManagerFactory kmf =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientStore, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            SecureSSLSocketFactory sslSocketFactory = new SecureSSLSocketFactory(keyManagers, trustManagers);

            if (conn != null) {

                conn.setSSLSocketFactory(sslSocketFactory);
            }

            // A null authHeader leaves the authorization header unset; the retry path passes the
            // value built from the server's challenge.
            if (authHeader != null) {
                conn.setRequestProperty(decodeString(encodedTable[22], encodedTable[22] | 0x1f3, encodedTable[730]),
                        authHeader);
            }

            // For one request method, and only when the URL path contains a specific fragment, an
            // extra header is added. buildResponse gunzips the reply when subUrl equals that same
            // decoded fragment.
            if (httpMethod.equals(decodeString(encodedTable[21], encodedTable[21] | 0x11c, encodedTable[810] - 1))) {
                if (conn.getURL().getPath()
                        .contains(decodeString(encodedTable[61], encodedTable[61] | 0x2a7, -encodedTable[261]))) {
                    conn.setRequestProperty(decodeString(encodedTable[33], encodedTable[33] | 0x2c1, encodedTable[730]),
                            decodeString(encodedTable[463], 531, -encodedTable[268]));
                }
            }
            // The same millisecond timeout bounds connecting and each read, and both must be set
            // before the request is sent.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod(httpMethod);
            conn.setDoInput(true);

            // A body is sent for two request methods. The header value is deviceId plus a
            // separator when deviceId is non-empty, followed by a fixed suffix; a null or empty
            // deviceId gives the suffix alone.
            if (httpMethod.equals(decodeString(encodedTable[21], encodedTable[21] | 0x11c, encodedTable[810] - 1))
                    || httpMethod.equals(decodeString(encodedTable[44], -encodedTable[451], encodedTable[810] - 1))) {
                conn.setRequestProperty(decodeString(encodedTable[56], encodedTable[56] | 0x50, -encodedTable[120]),
                        new StringBuilder()
                                .append((!TextUtils.isEmpty(deviceId)) ? deviceId
                                        + decodeString(encodedTable[12], 532, encodedTable[625] - 1) : "")
                                .append(decodeString(encodedTable[22], 241, encodedTable[103])).toString());

                // Output must be enabled before getOutputStream is called. String content is
                // written as UTF-8 and byte arrays are sent unchanged. Any other content type
                // sends no body, even though the header and output flag are set.
                conn.setDoOutput(true);

                if (content instanceof String) {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    String urlContent = (String) content;
                    writer.write(urlContent);
                    writer.flush();
                } else if (content instanceof byte[]) {
                    byte[] urlContent = (byte[]) content;
                    DataOutputStream wr = new DataOutputStream(
                            conn.getOutputStream());
                    wr.write(urlContent, 0, urlContent.length);
                    wr.flush();
                    wr.close();
                }
            }
            // After getOutputStream the connection is already open and this call has no further
            // effect; for methods without a body it is what opens the connection.
            conn.connect();

            // 200 - ok
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            // Only this header together with status 401 triggers the authenticated retry; a 401
            // without it falls through to buildResponse.
            String challenge = conn
                    .getHeaderField(decodeString(encodedTable[50], 422, encodedTable[72]));
            if (challenge != null) {
                if (responseCode == 401) {
                    // retry with an authorization header built from the challenge
                    String retryAuthHeader = buildAuthHeader(connUrl,
                            httpMethod, challenge);
                    // recursive call.
                    return sendRequest(url, subUrl, deviceId, content, context,
                            retryAuthHeader, reTryCount + 1, timeout, httpMethod);
                }
            }
            if (responseCode != 200 && subUrl != null) {
                // Remember when a threat report first failed to be sent
                if (subUrl.equals(decodeString(encodedTable[26], 368, -encodedTable[261]))
                        || subUrl.equals(decodeString(-encodedTable[691], 280, -encodedTable[261]))) {
                    SecurePreferences prefs = SecurePreferences
                            .getInstance(context);
                    // The stored first-failure time is read and logged before the null check
                    // below, so the logged text ends in "null" when nothing is stored yet.
                    String lastThreatsent = prefs.get(decodeString(encodedTable[810], 480, encodedTable[103]));
                    String key = GuardState.cacheKey;
                    String value = decodeString(encodedTable[625] - 1, 634, encodedTable[0]) + lastThreatsent;
                    DatabaseHandler dbHandler = GuardState.databaseHandler;
                    // Entries are written only when GuardState has both a DatabaseHandler and a
                    // cache key; the concatenated value itself is never null.
                    if (dbHandler != null && key != null && value != null) {
                        dbHandler.addEntry(key, value, true);
                    }

                    if (lastThreatsent == null) {
                        // "-1" marks that no time is stored. A stored value that is not a decimal
                        // long makes parseLong throw; that is wrapped as VGException and the HTTP
                        // response is lost.
                        lastThreatsent = -1 + "";
                    }

                    long lastSentTime = Long.parseLong(lastThreatsent);

                    long timeNow = System.currentTimeMillis();
                    // Only the first failure records a time, because once the put below has run,
                    // later failures find a stored value, log it and leave it as is. For example,
                    // failures at times 1000 and 5000 leave 1000 stored.
                    if (lastSentTime == -1) {
                        String key1 = GuardState.cacheKey;
                        String value1 = decodeString(encodedTable[184], 600, encodedTable[16]) + timeNow
                                + decodeString(encodedTable[6], encodedTable[174], encodedTable[37]) + subUrl;
                        DatabaseHandler dbHandler1 = GuardState.databaseHandler;
                        if (dbHandler1 != null && key1 != null && value1 != null) {
                            dbHandler1.addEntry(key1, value1, true);
                        }
                        prefs.put(decodeString(encodedTable[810], 480, encodedTable[103]), String.valueOf(timeNow));

                    }
                }
            }

            // This is reached for every status except a 401 that carried a challenge, which has
            // already returned through the retry.
            response = buildResponse(responseCode, conn, subUrl);
        } catch (Exception e) {
            throw new VGException(e);
        } finally {
            // The connection is released on every path, including after a recursive call returns;
            // that call has already disconnected its own connection.
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    /**
     * Verifies the hostname against the known host table; while no table is
     * loaded, the platform's default hostname verification applies.
     */
    private static boolean verifyHostname(String hostname, SSLSession sslSession) {

        // When GuardState.headerMap is set, a host passes only if it is one of the map's keys, and
        // the SSL session is ignored, so an empty map rejects every host. Only a null map falls
        // back to the platform verifier.
        Hashtable hostDbHash = GuardState.headerMap;

        boolean matched;
        if (hostDbHash != null) {
            matched = hostDbHash.containsKey(hostname);
        } else {
            matched = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
        return matched;
    }

    /**
     * Copies the stream into a byte array in chunks of up to 8192 bytes until end of stream; an
     * empty stream yields a zero-length array.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int c = is.read(buffer);
            if (c == -1) {
                return bos.toByteArray();
            }

            bos.write(buffer, 0, c);
        }
    }

    /**
     * Builds the authorization value for the retry from the challenge text, picking one of two
     * schemes by the challenge's prefix. Both schemes use GuardState.timeout and the hex of
     * GuardState.ivBytes as credentials. A challenge that matches neither prefix returns null, so
     * the retry goes out without an authorization header.
     */
    private static String buildAuthHeader(URL connUrl, String httpMethod,
                                          String challenge) throws VGException {

        String authHeaderValue = null;

        if (challenge
                .startsWith(decodeString(encodedTable[341], -encodedTable[268], -encodedTable[834]))) {

            // Digest authentication.
            challenge = challenge.replaceFirst(decodeString(encodedTable[341], -encodedTable[268], -encodedTable[834]), "");

            // With the prefix removed, the rest is split into pairs. Each pair splits at the first
            // occurrence of a second separator (limit 2), and its value loses its first and last
            // characters, so a 5-character value keeps the middle 3. A pair without that
            // separator, or a value shorter than 2 characters, throws, and sendRequest wraps the
            // error as VGException.
            String[] rawPairs = challenge.split(decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[22]));
            HashMap<String, String> pairs = new HashMap<String, String>();
            for (String pair : rawPairs) {
                String[] keyValue = pair.trim().split(
                        decodeString(encodedTable[37], encodedTable[37] | 0x25f, -encodedTable[691]), 2);
                pairs.put(keyValue[0],
                        keyValue[1].substring(1, keyValue[1].length() - 1));
            }
            // getFile returns the path plus any query string; this text is hashed into a2hash and
            // also echoed in the header.
            String file = connUrl.getFile();
            MessageDigest messageDigest = getDigest(decodeString(encodedTable[44], encodedTable[44] | 0x145, encodedTable[696]));
            long cnonce = System.currentTimeMillis();
            int timeout = GuardState.timeout;
            // a1hash is the hex digest of timeout, one challenge value and the hex of ivBytes
            // joined by a separator. A challenge key that is missing from pairs is concatenated as
            // the text "null".
            String hashInput = timeout + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26])
                    + pairs.get(decodeString(encodedTable[246], encodedTable[625] - 1, encodedTable[38]))
                    + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26])
                    + new String(Utility.encodeHex(GuardState.ivBytes));
            // getBytes uses the platform default charset. digest() resets messageDigest, so it can be
            // reused for the next hash.
            byte[] inputBytes = hashInput.getBytes();
            byte[] hashBytes = messageDigest.digest(inputBytes);
            String a1hash = new String(Utility.encodeHex(hashBytes));
            messageDigest.reset();
            hashInput = httpMethod + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26]) + file;
            inputBytes = hashInput.getBytes();
            hashBytes = messageDigest.digest(inputBytes);
            String a2hash = new String(Utility.encodeHex(hashBytes));

            MessageDigest mdCnonce = getDigest(decodeString(encodedTable[44], encodedTable[44] | 0x145,
                    encodedTable[696]));
            // The client nonce is the current time in milliseconds as decimal ASCII, hashed with a
            // separate MessageDigest and hex-encoded. That hex goes into both the final hash and
            // the header.
            String sCnonce = Long.toString(cnonce);
            inputBytes = AsciiCodec.toAsciiBytes(sCnonce);
            hashBytes = mdCnonce.digest(inputBytes);
            String sCnonceHash = new String(Utility.encodeHex(hashBytes));

            // The final digest joins a1hash, two challenge values, the nonce hash and a2hash with
            // separators. realmHash is the raw challenge value for the same key used here, not a
            // digest.
            hashInput = a1hash
                    + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26])
                    + pairs.get(decodeString(encodedTable[246], encodedTable[246] | 0xe1, encodedTable[452]))
                    + decodeString(encodedTable[6], 679, encodedTable[26])
                    + sCnonceHash
                    + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26])
                    + pairs.get(decodeString(encodedTable[44], 705, encodedTable[267]))
                    + decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26]) + a2hash;
            inputBytes = hashInput.getBytes();
            hashBytes = messageDigest.digest(inputBytes);
            String dghash = new String(Utility.encodeHex(hashBytes));
            String realmHash = pairs.get(decodeString(encodedTable[246], encodedTable[246] | 0xe1,
                    encodedTable[452]));

            // The header value interleaves fixed decoded labels with timeout, the challenge
            // values, file, the final digest and the nonce hash, in this order.
            authHeaderValue = decodeString(encodedTable[101], encodedTable[101] | 0x32c,
                    -encodedTable[834])
                    + timeout
                    + decodeString(encodedTable[6], encodedTable[6] | 0x184, encodedTable[44])
                    + pairs.get(decodeString(encodedTable[246], encodedTable[625] - 1, encodedTable[38]))
                    + decodeString(encodedTable[6], encodedTable[0], encodedTable[44])
                    + realmHash
                    + decodeString(encodedTable[24], 670, encodedTable[44]) + file
                    + decodeString(encodedTable[22], 107, encodedTable[44]) + dghash
                    + decodeString(encodedTable[24], encodedTable[24] | 0x258, encodedTable[44])
                    + pairs.get(decodeString(encodedTable[44], 705, encodedTable[267]))
                    + decodeString(encodedTable[61] - 1, encodedTable[46], encodedTable[44]) + sCnonceHash
                    + decodeString(encodedTable[37], encodedTable[37] | 0x297, encodedTable[44]);

        } else if (challenge.startsWith(decodeString(encodedTable[246], encodedTable[246] | 0x70, -encodedTable[451]))) {

            // The second scheme joins timeout and the ivBytes hex with a separator. It
            // Base64-encodes the platform-default-charset bytes on one line and prefixes the
            // result with a decoded scheme label.
            String credentials = "" + GuardState.timeout;
            String ivHex = new String(Utility.encodeHex(GuardState.ivBytes));
            StringBuilder builder = TextUtil.startBuilder(credentials);
            credentials = builder.append(decodeString(encodedTable[37], encodedTable[37] | 0x25f, encodedTable[26]))
                    .append(ivHex).toString();
            String encodedHash = Base64.encodeToString(
                    credentials.getBytes(), Base64.NO_WRAP);
            authHeaderValue = TextUtil.concatTwo(
                    decodeString(encodedTable[341], encodedTable[37], -encodedTable[451]), encodedHash);

        }
        return authHeaderValue;
    }

    /**
     * Any failure to obtain the algorithm, not only an unknown name, is rethrown as
     * UnsupportedDigestAlgorithmException with algoName appended to a decoded message.
     */
    private static MessageDigest getDigest(String algoName)
            throws UnsupportedDigestAlgorithmException {
        try {
            return MessageDigest.getInstance(algoName);
        } catch (Exception e) {
            throw new UnsupportedDigestAlgorithmException(TextUtil
                    .appendTwoStrings(new StringBuilder(),
                            decodeString(encodedTable[375] - 1, seed & 0x3ef, encodedTable[375]), algoName));
        }
    }

    /**
     * Build the response from connection that have sent a request to
     * the server
     *
     * @param responseCode    Select the builder for the responseCode and accompanied
     *                        error message.
     * @param connection      To fetch the response.
     * @param subUrl          the request sub path; selects gzip decoding of the response.
     * @return the response from connection.
     * @throws VGException GZIPInputStream constructor throws IOException. Catch and
     *                     rethrow it as VGException.
     */
    private static Response buildResponse(int responseCode, HttpsURLConnection connection,
                                          String subUrl)
            throws VGException {
        Response response;

        response = new Response();
        // The payload starts as a zero-length array, so responses without a body still carry a
        // non-null payload.
        byte[] responsePayload = new byte[0];
        switch (responseCode) {
            case 401:
                // A 401 returns with only responseCode set; headers and body are not read.
                response.responseCode = responseCode;
                return response;
        }

        try {
            // Statuses of 400 and above read the error stream as lines in the platform default
            // charset, dropping line breaks and surrounding whitespace. A missing or blank error
            // body leaves the payload as a zero-length array.
            if (responseCode >= 400) {
                InputStream is = connection.getErrorStream();
                if (is == null) {
                    is = new ByteArrayInputStream(new byte[0]);
                }
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String read;

                while ((read = br.readLine()) != null) {
                    sb.append(read);
                }

                String message;
                message = sb.toString().trim();
                if (message.length() <= 0) {
                    message = null;
                }
                if (message != null) {
                    responsePayload = message.getBytes(StandardCharsets.UTF_8);
                }

            } else {
                InputStream is;
                // Statuses below 400 read the normal stream in full. It is gunzipped only when
                // subUrl equals the fragment checked in sendRequest, and a non-gzip body there
                // makes GZIPInputStream throw IOException, which is rethrown as VGException.
                if ((subUrl != null) && subUrl
                        .equals(decodeString(encodedTable[61], encodedTable[61] | 0x2a7, -encodedTable[261]))) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }
                responsePayload = readAll(is);
            }

        } catch (IOException e) {
            throw new VGException(e);
        }
        // Headers are taken from the connection here, before sendRequest's finally block
        // disconnects it.
        response.headers = connection.getHeaderFields();
        response.responseCode = responseCode;
        response.response = responsePayload;
        return response;
    }

    /*
     * To decrypt the string
     */
    private static int seed = 222;

    /**
     * Builds a string of block + 1 characters. The first byte is key + 32, and each later byte is
     * the previous one minus encodedTable[kdx] minus 1, with kdx starting at 839 - idx and
     * advancing by one per byte. For block 2 the bytes are key+32, then that minus
     * (encodedTable[839-idx]+1), then that minus (encodedTable[840-idx]+1). Each byte becomes a
     * char from 0 to 255, and intern returns the shared instance for equal text.
     */
    private static String decodeString(int block, int idx, int key) {
        final byte[] b = encodedTable;
        int len = block + 1;
        byte[] output = new byte[len];
        int d = key + 32;
        int kdx = 838 - idx;

        int ndx = 0;
        while (true) {
            final int D = d;
            output[ndx++] = (byte) D;
            if (ndx == len) {
                break;
            }
            d = D - b[++kdx] - 1;
        }

        return new String(output, 0).intern();
    }

    /**
     * Call sites read entries as block lengths and keys, while decodeString reads runs of entries
     * as the differences it subtracts. Changing any entry therefore changes every decoded string
     * whose run or arguments touch it.
     */
    private static final byte[] encodedTable = new byte[] {80, 126, 61, -49, -70, -10, 9, -13, -5, 57, 25, -38, 1, 1,
            -15, -2, 83, -86, 1,
            13, -14, 3, 12, -13, 7, 39, 26, -21, -24, 87, -66, -20, -1, 14, -9, -4, -5, 0, 82, -83, 12, 3, -3, -6, 2, 0,
            66, 12, -13, -5, 15, -15, -2, 50, -53, 0, 11, -8, -4, 8, -18, 24, -20, 10, -7, 0, 37, -30, 3, -4, -2, -14,
            55, 25, 11, -11, 12, 3, -20, 70, -61, -6, -7, 14, -8, 60, -54, -12, -9, 8, 1, -4, 13, -4, 54, -55, -4, -14,
            82, -72, -20, 16, -8, 67, -56, -13, 1, -4, -3, 12, -15, -1, 70, -57, -2, -2, -7, 10, -20, 14, -35, -1, -3,
            -12, -5, 70, -25, -42, 10, -13, 10, -6, -6, 6, 1, -2, 11, -11, 12, 3, -20, 70, -61, -6, -7, 14, -8, 60, -54,
            -12, -9, 8, 1, -4, 13, -4, 54, -55, -4, -14, 9, -1, -1, -1, -1, -1, -1, -2, -10, -11, 11, -86, 2, 8, 43, 26,
            -83, 12, -15, 2, 0, 0, -6, 13, 68, -78, -7, 11, 44, 25, -83, 12, -15, 2, 0, 0, -6, 13, 68, -68, -13, 10, -2,
            42, 25, 0, -5, -2, 47, -30, -20, 18, 13, -39, 10, 10, 31, -38, 2, 1, -9, 74, -72, 1, -16, 83, -85, 10, -5,
            7, -14, 55, -11, 11, -82, 1, -2, 50, 26, -7, 10, 10, -6, -11, 2, 0, 4, -11, 13, 68, -49, -32, -5, -2, 83,
            -87, 72, -67, -5, 56, 25, -84, 13, -14, -5, 16, -14, 81, -71, 4, -9, -4, 6, 0, 67, -81, 0, -5, -2, 47, -30,
            -20, 18, 13, -39, 10, 10, 31, -38, 2, 1, -9, 74, -84, 13, -16, 83, -85, 11, 2, 68, -85, 10, -5, 7, -14, 55,
            26, -20, 16, -8, 67, -56, -13, 1, -4, -3, 12, -15, -1, 70, -57, -2, -2, -7, 10, -20, 14, -53, 0, 11, -8, -4,
            8, -18, 24, -20, 10, -7, 0, 2, 5, 43, -68, 1, -14, 77, -79, -2, -6, 83, -67, -4, 68, -79, -8, 8, -1, 74,
            -13, 1, 62, -73, 72, -63, 5, -21, 74, -73, 72, -59, -15, 19, -18, 13, 53, -55, 2, -20, 18, 1, -21, -7, 10,
            10, 3, -5, -6, 2, 1, -9, 11, -21, -3, 17, -1, -3, -15, -1, 19, -18, -3, 12, -2, 6, -22, 18, -7, 12, -15, 2,
            0, 0, -6, 13, 42, 25, -1, -1, 41, -21, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, -73, -8, -5, -2, 5, 12,
            -13, 7, 42, 25, -11, 11, -83, 12, 3, -12, -2, 47, 26, -34, 78, -79, 8, -16, -4, 7, -4, 6, 74, -66, -22, 20,
            -9, -4, 10, -2, -11, 6, 67, 11, -11, 12, 3, -20, 70, -61, -6, -7, 14, -8, 60, -69, 15, 1, -14, 64, -60, 2,
            3, -18, -3, 17, -4, 3, -20, 11, -68, -13, 0, -7, 14, -10, -7, 83, -85, -6, 8, 10, 42, 25, 8, 14, 13, -16,
            43, -40, -5, -2, 37, -20, -13, 7, 14, -16, -14, 8, 2, -4, 3, -14, 55, 25, -68, -13, 0, -1, 8, 1, -18, 10,
            -7, 0, 77, -74, -11, 82, -79, -8, 8, -1, 0, -5, -2, -13, -1, 3, 47, 11, -11, 12, 3, -20, 70, -61, -6, -7,
            14, -8, 60, -69, 13, -10, 9, 54, -72, 11, -11, 12, 3, -20, 0, 69, -61, -6, 7, -10, -69, 2, -20, 18, 38, 25,
            6, 47, -10, 25, -6, 6, -18, -2, 13, -16, 54, -25, 0, 13, 24, -12, -2, 0, 10, -3, -53, 0, 11, 2, -10, -7, 10,
            5, 1, -20, 14, 28, -30, 3, -4, -2, -14, 55, 25, -26, -6, -3, 4, -1, 0, -4, -3, 14, 0, 67, -66, -12, 4, -9,
            -4, 8, -12, 11, -6, 76, -74, -6, 77, -41, -13, -1, 3, 47, -37, -38, 1, 1, -15, -2, 83, -66, -21, 0, 11, 2,
            -10, -7, 10, 5, 1, -20, 10, -7, 0, 51, 25, 13, -16, 32, -1, 6, -8, -29, 11, -9, 5, -16, 45, -28, -3, -18, 4,
            -4, -8, 62, 25, -68, -13, 0, -1, 8, 1, -18, 10, -7, 0, 77, -74, -11, 82, -79, -8, 8, -1, -32, -19, 9, 5, 4,
            7, -17, 33, -2, -11, 11, -83, 12, -15, 2, 0, 0, -6, 13, 39, 26, 6, 46, -9, 25, -45, 0, -7, 14, -10, -7, 70,
            -40, -38, 8, 10, -11, 11, -79, -2, 0, 10, -3, 39, 26, -38, 1, 1, -15, -2, -11, 11, -79, 10, 37, 12, -1, -1,
            -1, -1, -1, -1, -2, 4, 11, -68, -12, -2, 0, 10, -3, 39, 26, -66, -20, 83, -70, -10, 9, -13, -5, 57, -6, 0,
            -86, 2, 5, 49, 25, 12, 3, -12, -2, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 28, -30, 3, -4, -2, -14, 43,
            -36, 3, -8, 7, 41, -32, -19, 9, 5, 66};

}
