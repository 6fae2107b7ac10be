/*
 * Apache HttpClient socket factory that makes TLS sockets from SSLContexts built through
 * SslTrustHelper, then narrows each socket's enabled protocols in restrictProtocols. Layered
 * sockets get a fresh context with a trust manager for the target host, while unconnected sockets
 * get a fresh context with the generic trust manager. If building that fresh context fails, the
 * constructor's shared context is used instead. Protocol names come from decodeString and the
 * static encodedData table.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.SslTrustHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@Deprecated
public class StrictSSLSocketFactory extends SSLSocketFactory {

	// Encoded string table read by decodeString
	private static final byte[] encodedData = {101, 91, -7, -92, -15, -8, 4, 15, -13, -4, 19, -15, -18, 28, -12, 8, -6, 15, -84,
			78, 1, -79, 72, 7, 4, 1, 0, -7, 12, -2, -63, 72, -11, -6, 20, -75, 51, 13, -10, 14, -3, -6, -5, -54, 69,
			-14, -2, 18, -3, -13, -55, 64, -9, 15, -70, 37, 33, -2, -9, -6, 17, -33, 0, -7, 7, 28, -12, 8, -6, 15, -46,
			27, 2, 17, -5, 3, 7, 15, -13, -4, 19, -15, -18, 28, -12, 8, -6, 15, -76, 43, 28, -12, 8, -6, 15, -84, 83,
			-4, -12, 8, -6, 15, -72, -12, 51, 33, -2, -9, 5, -7, -71, 72, 7, 4, 1, -72, -12, 73, 5, 6, -84, 80, -1, 3,
			2, -72, -12, 66, 13, 0, -3, -7, -4, 13, -78, 65, 20, -1, -5, -44, 41, 3, 4, -14, -60, -9, 72, 7, 4, 1, -58,
			-26, -8, 7, 35, -69, 44, 6, -9, -8, -68, 78, 1, 5, -84, 69, 9, -13, 1, 10, -7, -69, 80, 2, -3, 5, -5, -12,
			12, -3, -61, 68, -71, -12, 51, 0, -7, 42, -67, -7, -12, 52, -8, 7, 35, -69, -5, -12, 52, -8, 7, 35, -69, -3,
			3, -5, -12, 52, -8, 7, 35, -69, -3, 4, -15, -8, 4, 15, -13, -4, 19, -15, -18, 28, -12, 8, -6, 15, -84, 72,
			7, 4, 1, -8, 7, 35, -69, -3, 4, -8, 7, 35, -69, -3, 3};
	/**
	 * Static and not final; every call site passes keyOffset & 0x2f as a value key, so changing it
	 * changes the decoded names.
	 */
	private static int keyOffset = 242;

  /**
   * Fallback context, set once in the constructor and used only when a fresh context cannot be
   * built.
   */
  private SSLContext sslContext;


	public StrictSSLSocketFactory()
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		// Passes a null truststore to the Apache parent. The two overridden createSocket methods
		// build their sockets from this class's own contexts, not the parent's.
		super((KeyStore) null);
		sslContext = SSLContext.getInstance(decodeString(encodedData[119], keyOffset & 0x2f, encodedData[6]));
		sslContext.init(null, new TrustManager[] { SslTrustHelper
				.newTrustManager() }, null);
	}

	/**
	 * Changes only SSL sockets; any other socket is returned as is. If the socket rejects a value,
	 * the IllegalArgumentException is swallowed. Settings applied before the rejected call stay in
	 * place.
	 */
	private static Socket restrictProtocols(Socket socket) {
		if (socket instanceof SSLSocket) {

			try
      {
				SSLSocket sslSocket = (SSLSocket) socket;
				// The third name is decoded with the same arguments as the getInstance calls, so
				// the context's own protocol is in the enabled list.
				sslSocket.setEnabledProtocols(new String[] {
						decodeString(87, keyOffset & 0x2f, encodedData[72]),
						decodeString(encodedData[26], encodedData[26] | 34, encodedData[6]),
						decodeString(encodedData[119], keyOffset & 0x2f, encodedData[6]) });
				String[] supportedProtocols = sslSocket.getSupportedProtocols();
				sslSocket.setEnabledCipherSuites(supportedProtocols);
			}
      catch (IllegalArgumentException e)
      {
			}

		}
		return socket;
	}

  /**
   * Public and static, so it passes no key managers. A new context is built per call with the
   * trust manager for host.
   */
  public static Socket vg_createSocket(Socket socket, String host,
                                          int port, boolean autoClose) throws IOException,
          NoSuchAlgorithmException, KeyManagementException {
      SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[119], keyOffset & 0x2f, encodedData[6]));
      sslContext.init(null, new TrustManager[] { SslTrustHelper
              .newTrustManagerFor(host) }, null);

      return sslContext.getSocketFactory().createSocket(socket, host, port,
              autoClose);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port,
                             boolean autoClose) throws IOException {
      // Either context-building exception falls back to the shared context, and every result
      // passes through restrictProtocols. IOException passes to the caller.
      try{
          return restrictProtocols(vg_createSocket(socket, host, port, autoClose));
      }catch (KeyManagementException e){
          return restrictProtocols(sslContext.getSocketFactory().createSocket(
                  socket, host, port, autoClose));
      }catch (NoSuchAlgorithmException e){
          return restrictProtocols(sslContext.getSocketFactory().createSocket(
                  socket, host, port, autoClose));
      }
  }

	@Override
	public Socket createSocket() throws IOException {
		try {
			return restrictProtocols(vg_createSocket());
		}

		catch (KeyManagementException e) {
			return restrictProtocols(sslContext.getSocketFactory().createSocket());
		}

		catch (NoSuchAlgorithmException e) {
			return restrictProtocols(sslContext.getSocketFactory().createSocket());
		}

	}

	/**
	 * Makes an unconnected socket. No host is known yet, so it uses the generic trust manager, as
	 * the constructor does.
	 */
	public static Socket vg_createSocket() throws IOException,
			NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance(decodeString(encodedData[119], keyOffset & 0x2f, encodedData[6]));
		sslContext.init(null, new TrustManager[] { SslTrustHelper
				.newTrustManager() }, null);

		return sslContext.getSocketFactory().createSocket();
	}


  // Decodes a string from encodedData: each following byte is the previous one plus the next table entry.
  private static String decodeString(int offsetKey, int valueKey, int lengthKey) {
      // Unlike the other class's decoder, this one adds table entries: starting at 100 with
      // entries 3 and -2 gives 100, 103, 101.
      int value = 118 - valueKey;
      // Length is lengthKey + 3, so lengthKey 5 gives 8 characters and reads 7 entries. A
      // lengthKey of -3 gives length zero, which fails at the first store.
      int length = lengthKey + 3;
      int position = 238 - offsetKey;
      byte[] data = StrictSSLSocketFactory.encodedData;
      byte[] resultBuffer = new byte[length];
      int last = length - 1;
      int counter = 0;
      while (true) {
          // Position moves before each read, so the first entry used is at 239 - offsetKey. On the
          // last pass it still moves, but nothing is read.
          position++;
          resultBuffer[counter] = (byte) value;
          if (counter == last) {
              return new String(resultBuffer, 0).intern();
          }
          counter++;
          value += data[position];
      }
  }

}
