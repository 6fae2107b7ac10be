/*
 * Stand-in for the three servers the app talks to (the bank's backend, the token/PKI server and the
 * threat-report server), which can't be had here. One JDK HttpServer and one HttpsServer on 127.0.0.1;
 * each part registers its own handler under its own path prefix. start() points the app at it through
 * the host settings (system properties read where the code names a host): the SDKs speak HTTPS only, so theirs
 * get the HTTPS URLs (tests and runs trust target/standin.p12).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
  /** The settings that point the app at a host; each defaults, where it is read, to the host the code names. */
  public static final String BACKEND_URL = "cybersecure.backend.url";
  public static final String TOKEN_URL = "cybersecure.token.url";
  public static final String THREAT_URL = "cybersecure.threat.url";
  /** Keystore made at build time (pom.xml, keytool), password "standin". */
  public static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin.p12");

  private static StandInServer running;

  public final HttpServer http;
  public final HttpsServer https;
  public final BackendPart backend = new BackendPart();
  public final TokenServerPart token = new TokenServerPart();
  public final ThreatReportPart threat = new ThreatReportPart();

  private StandInServer() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    route("/backend", backend);
    route("/token", token);
    route("/threat", threat);
    http.start();
    https.start();
  }

  /** Starts the stand-in once per JVM and points the app's host settings at it. */
  public static synchronized StandInServer start() throws Exception {
    if (running == null) {
      running = new StandInServer();
      System.setProperty(BACKEND_URL, running.httpUrl("/backend"));
      System.setProperty(TOKEN_URL, running.httpsUrl("/token"));
      System.setProperty(THREAT_URL, running.httpsUrl("/threat"));
    }
    return running;
  }

  public String httpUrl(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + path;
  }

  public String httpsUrl(String path) {
    return "https://127.0.0.1:" + https.getAddress().getPort() + path;
  }

  private void route(String prefix, HttpHandler handler) {
    http.createContext(prefix, handler);
    https.createContext(prefix, handler);
  }

  /** The keystore made at build time: the TLS key and its certificate under the alias "standin". */
  static KeyStore keyStore() throws GeneralSecurityException, IOException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      ks.load(in, "standin".toCharArray());
    }
    return ks;
  }

  static SSLContext sslContext() throws Exception {
    KeyStore ks = keyStore();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "standin".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  public static byte[] body(HttpExchange ex) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ex.getRequestBody().transferTo(out);
    return out.toByteArray();
  }

  public static void reply(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  public static void replyJson(HttpExchange ex, int status, String json) throws IOException {
    reply(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }
}
