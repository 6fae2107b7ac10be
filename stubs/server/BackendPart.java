/* Stand-in for the bank's backend: its part of StandInServer. It answers the start-up, provisioning and
 * challenge-response endpoints from its own state (users with passwords, the SMS codes it sends, sessions, the
 * devices' EC keys; tokens come from TokenServerPart); every other endpoint goes to BackendMorePart. Paths are app.security.auth.ServerApi's. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendPart implements HttpHandler {
  public static final class User {
    public final String username;
    public String password;
    public final String phoneNumber;
    public boolean locked;

    public User(String username, String password, String phoneNumber) {
      this.username = username;
      this.password = password;
      this.phoneNumber = phoneNumber;
    }
  }

  /** A device as login registered it: its fingerprint, the EC key its challenge signatures are checked against, its tokens. */
  public static final class Device {
    public final String dfp;
    public final String username;
    public String ecPublicKey;
    public String troubleshootingId;
    public final List<String> tokenSerials = new ArrayList<>();

    public Device(String dfp, String username, String ecPublicKey) {
      this.dfp = dfp;
      this.username = username;
      this.ecPublicKey = ecPublicKey;
    }
  }

  public static final class Session {
    public final String token;
    public final String username;
    public final Device device;
    public String challenge;
    public String migrationKey;
    public long verifiedUntil;

    public Session(String token, String username, Device device) {
      this.token = token;
      this.username = username;
      this.device = device;
    }

    public boolean verified() {
      return System.currentTimeMillis() < verifiedUntil;
    }
  }

  /** A code sent by SMS for one provisioning attempt (authId). */
  public static final class AuthCode {
    public final String username;
    public final String code;

    public AuthCode(String username, String code) {
      this.username = username;
      this.code = code;
    }
  }

  public static final String DEMO_USER = "demo";
  public static final String DEMO_PASSWORD = "Demo-pass1";
  public static final String DEMO_PHONE = "+6590001234";
  public static final long VERIFIED_SECONDS = 300;

  public final Map<String, User> users = new ConcurrentHashMap<>();
  /** By the Authorization header value login handed out. */
  public final Map<String, Session> sessions = new ConcurrentHashMap<>();
  /** By device fingerprint (dfp). */
  public final Map<String, Device> devices = new ConcurrentHashMap<>();
  /** The randoms handed out with the public key, by the authId the app derives from each. */
  public final Map<String, String> randoms = new ConcurrentHashMap<>();
  public final Map<String, AuthCode> authCodes = new ConcurrentHashMap<>();
  /** The SMS a phone has received, by phone number, oldest first. */
  public final Map<String, List<String>> sms = new ConcurrentHashMap<>();
  /** GET_CONFIG's entries, in order. */
  public final Map<String, Object> config = new LinkedHashMap<>();
  public int androidBuild = 27;
  public boolean updateRequired;
  public String androidUrl = "https://portal.example/android";
  /** The session of the request being answered (null without one), for BackendMorePart. */
  public Session current;

  public final KeyPair rsa;
  private final SecureRandom random = new SecureRandom();

  public BackendPart() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      rsa = generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    users.put(DEMO_USER, new User(DEMO_USER, DEMO_PASSWORD, DEMO_PHONE));
    config.put("cybersecure.mobile.pki.renewal.daysBeforeExpiry", 30);
    config.put("cybersecure.mobile.android.pushProvider", "FCM,HMS");
    config.put("cybersecure.mobile.challengeSecondsBeforeExpiry", 30);
    config.put("cybersecure.mobile.android.screenshare", "");
    config.put("cybersecure.mobile.android.sideload", "");
    config.put("cybersecure.mobile.android.findmore", "");
    config.put("cybersecure.mobile.threats.block", "false");
    config.put("cybersecure.mobile.android.threats.capture.frequency", 3);
  }

  /** The last SMS code sent to this phone number, as the phone would show it, or null. */
  public String lastSms(String phoneNumber) {
    List<String> received = sms.get(phoneNumber);
    return received == null || received.isEmpty() ? null : received.get(received.size() - 1);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String endpoint = ex.getRequestURI().getPath().substring("/backend".length());
    String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
    String authorization = ex.getRequestHeaders().getFirst("Authorization");
    current = authorization == null ? null : sessions.get(authorization);
    try {
      JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
      String reply = answer(ex, endpoint, request, authorization);
      if (reply == null) {
        reply = BackendMorePart.answer(this, endpoint, body);
      }
      if (reply == null) {
        StandInServer.replyJson(ex, 404, "{}");
      } else if (reply.startsWith("401:")) {
        StandInServer.replyJson(ex, 401, reply.substring(4));
      } else {
        StandInServer.replyJson(ex, 200, reply);
      }
    } catch (Exception e) {
      StandInServer.replyJson(ex, 500, failed(String.valueOf(e)));
    }
  }

  private String answer(HttpExchange ex, String endpoint, JSONObject request, String authorization) throws Exception {
    switch (endpoint) {
      case "/build/info":
        return success().put("android", androidBuild).put("androidUrl", androidUrl)
            .put("isUpdateRequired", updateRequired).toString();
      case "/config": {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
          entries.put(new JSONObject().put("key", entry.getKey()).put("value", entry.getValue()));
        }
        return entries.toString();
      }
      case "/auth/publicKey": {
        String issued = Base64.getEncoder().encodeToString(bytes(48));
        randoms.put(issued.substring(0, 35).replaceAll("[/+]", ""), issued);
        return success().put("base64PublicKey", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()))
            .put("random", issued).toString();
      }
      case "/auth/code":
        return requestAuthCode(request);
      case "/auth/login":
        return login(ex, request);
      case "/challenge":
        return challenge(authorization);
      case "/challenge/response":
        return challengeResponse(request);
      case "/token/provision": {
        if (unverified() != null) {
          return unverified();
        }
        // the token server issues the token; its provisioning record is what the app loads
        JSONObject tokenRequest = request.getJSONObject("tokenRequest");
        current.device.troubleshootingId = request.getJSONObject("userDevice").optString("troubleshootingId");
        JSONObject record = StandInServer.start().token.issueToken(tokenRequest.getString("tokenTypeEnum"), current.device.dfp, current.device.troubleshootingId);
        current.device.tokenSerials.add(record.getString("serial"));
        return record.put("status", "Success").toString();
      }
      case "/token/acknowledge": {
        if (unverified() != null) {
          return unverified();
        }
        // the app proves the token is loaded with an OTP of the device's OTP token (for the PKI token's ack too)
        TokenServerPart tokenServer = StandInServer.start().token;
        boolean otpValid = false;
        for (String serial : current.device.tokenSerials) {
          TokenServerPart.Token token = tokenServer.tokens.get(serial);
          otpValid |= token != null && "OTP".equals(token.type) && tokenServer.verifyTotp(serial, request.optString("otp"));
        }
        if (!current.device.tokenSerials.contains(request.optString("serial")) || !"Success".equals(request.optString("status")) || !otpValid) {
          return failed("Token acknowledge failed");
        }
        return new JSONObject().put("status", "Success").toString();
      }
      case "/key/migrate": {
        if (current == null) {
          return failed("Session expired");
        }
        current.migrationKey = request.getString("base64ECPublicKey");
        current.challenge = Base64.getEncoder().encodeToString(bytes(32));
        return success().put("base64Challenge", current.challenge).toString();
      }
      default:
        return null;
    }
  }

  private String requestAuthCode(JSONObject request) throws Exception {
    User user = users.get(request.optString("username"));
    String authId = request.optString("authId");
    if (!randoms.containsKey(authId)) {
      return failed("Invalid request");
    }
    if (user == null || user.locked) {
      return failed("Invalid username or password");
    }
    String code = String.format("%06d", random.nextInt(1000000));
    authCodes.put(authId, new AuthCode(user.username, code));
    sms.computeIfAbsent(user.phoneNumber, k -> new ArrayList<>())
        .add("Your CyberSecure verification code is " + code + ". Do not share it.");
    String phone = user.phoneNumber;
    return success().put("sendMode", "SMS")
        .put("destination", "****" + phone.substring(Math.max(0, phone.length() - 4))).toString();
  }

  private String login(HttpExchange ex, JSONObject request) throws Exception {
    AuthCode issued = authCodes.get(request.optString("authId"));
    User user = users.get(request.optString("username"));
    if (issued == null || user == null || !issued.username.equals(user.username)) {
      return failed("Invalid request");
    }
    if (!issued.code.equals(request.optString("verificationCode"))) {
      return failed("Invalid verification code");
    }
    // the password comes as RSA(password + " " + random) under the key GET_PUBLIC_KEY handed out
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(request.optString("password"))), StandardCharsets.UTF_8);
    int space = text.lastIndexOf(' ');
    if (space < 0 || !randoms.containsValue(text.substring(space + 1)) || user.locked
        || !user.password.equals(text.substring(0, space))) {
      return failed("Invalid username or password");
    }
    authCodes.remove(request.optString("authId"));
    String dfp = request.optString("dfp");
    Device device = new Device(dfp, user.username, request.optString("base64ECPublicKey"));
    devices.put(dfp, device);
    String token = "Bearer " + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24));
    sessions.put(token, new Session(token, user.username, device));
    ex.getResponseHeaders().set("Authorization", token);
    return success().toString();
  }

  private String challenge(String authorization) throws Exception {
    if (authorization == null) {
      // no login yet: the app sends the request itself unsigned
      return failed("No session");
    }
    if (current == null) {
      return failed("Session expired");
    }
    current.challenge = Base64.getEncoder().encodeToString(bytes(32));
    return success().put("base64Challenge", current.challenge).toString();
  }

  private String challengeResponse(JSONObject request) throws Exception {
    Session session = current;
    if (session == null || session.challenge == null || !session.challenge.equals(request.optString("base64Challenge"))) {
      return failed("Invalid challenge");
    }
    String key = session.migrationKey != null ? session.migrationKey : session.device.ecPublicKey;
    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(publicKey);
    verifier.update(session.challenge.getBytes(StandardCharsets.UTF_8));
    session.challenge = null;
    if (!verifier.verify(Base64.getMimeDecoder().decode(request.optString("base64Signature")))) {
      return failed("401");
    }
    if (session.migrationKey != null) {
      session.device.ecPublicKey = session.migrationKey;
      session.migrationKey = null;
    }
    OffsetDateTime expiry = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(VERIFIED_SECONDS).truncatedTo(ChronoUnit.SECONDS);
    session.verifiedUntil = expiry.toInstant().toEpochMilli();
    return success().put("responseExpiry", expiry.toString()).toString();
  }

  /** For endpoints that need a login whose device answered a challenge: null when it did, else the 401 reply. */
  public String unverified() {
    return current != null && current.verified() ? null : "401:" + failed("Unauthorized");
  }

  public static JSONObject success() throws Exception {
    return new JSONObject().put("status", "SUCCESS");
  }

  public static String failed(String message) {
    try {
      return new JSONObject().put("status", "FAILED").put("errorMessage", message).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }
}
