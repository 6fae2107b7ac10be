/* Stand-in for the bank's backend, second half (owned by app-more): the endpoints of push approval, IDP/SSO,
 * threat info, inbox, activity, settings. BackendPart hands it each request it doesn't answer itself. Each answer is
 * computed from the request and the state below: push and IDP requests (made by createPushRequest / createIdpRequest,
 * as the bank's web login would), the pushes sent to devices (outbox: a push reaches the app when whoever delivers it
 * calls the app's messaging service with its data), inbox messages, activity history, push registrations, threat
 * reports. Users, sessions and devices are BackendPart's; a device's tokens (by dfp), OTPs and PKI answers are TokenServerPart's. */
package server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendMorePart {
  /** A login to confirm on the phone: by push ("PUSH-" or "AM-" ids) or, for IDP/SSO, by its reference number. */
  public static final class Request {
    public final String id;
    public final String username;
    public final String message;
    public final String appName;
    public final String callbackUrl;
    /** For a PKI-signed push: what the PKI token signs; null for an OTP-approved one. */
    public final String dataToBeSigned;
    public final long createdAt = System.currentTimeMillis();
    public final long expiresAt;
    /** PENDING, APPROVED, REJECTED or EXPIRED. */
    public String status = "PENDING";
    public String rejectReason;

    public Request(String id, String username, String message, String appName, String callbackUrl, String dataToBeSigned) {
      this.id = id;
      this.username = username;
      this.message = message;
      this.appName = appName;
      this.callbackUrl = callbackUrl;
      this.dataToBeSigned = dataToBeSigned;
      this.expiresAt = createdAt + REQUEST_SECONDS * 1000;
    }
  }

  /** A push sent to a device: the provider and token it registered, and the data message. */
  public static final class Push {
    public final String provider;
    public final String token;
    public final Map<String, String> data;

    public Push(String provider, String token, Map<String, String> data) {
      this.provider = provider;
      this.token = token;
      this.data = data;
    }
  }

  public static final long REQUEST_SECONDS = 120;
  public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a", Locale.ENGLISH);

  public static final Map<String, Request> pushRequests = new ConcurrentHashMap<>();
  public static final Map<String, Request> idpRequests = new ConcurrentHashMap<>();
  public static final List<Push> outbox = Collections.synchronizedList(new ArrayList<>());
  /** By username, newest first: {messageId, title, body, published (epoch ms)}. */
  public static final Map<String, List<JSONObject>> inbox = new ConcurrentHashMap<>();
  /** By username, newest first: {transactionNo, status, type, time (epoch ms)[, reportTime]}. */
  public static final Map<String, List<JSONObject>> activity = new ConcurrentHashMap<>();
  /** By device fingerprint: {provider, token}. */
  public static final Map<String, String[]> pushRegistrations = new ConcurrentHashMap<>();
  public static final List<JSONObject> threatReports = Collections.synchronizedList(new ArrayList<>());
  public static final Map<String, String> datesOfBirth = new ConcurrentHashMap<>(Map.of(BackendPart.DEMO_USER, "01011990"));
  /** The reasons a rejection may give: {displayText, code}. */
  public static final JSONArray rejectReasons = new JSONArray()
      .put(new JSONObject(Map.of("displayText", "I did not make this request", "code", "NOT_ME")))
      .put(new JSONObject(Map.of("displayText", "I made it by mistake", "code", "MISTAKE")));
  /** The notice PRE_WARN serves (HTML), or null for none. */
  public static String preWarnHtml;

  private static final AtomicInteger ids = new AtomicInteger(1000);

  /** Returns the reply's JSON for this endpoint, or null when it isn't one of this half's. */
  public static String answer(BackendPart backend, String endpoint, String body) {
    try {
      JSONObject request = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
      ZoneId zone = ZoneId.of(request.optString("zoneId", "UTC"));
      switch (endpoint) {
        case "/prewarn":
        case "/push/info":
        case "/push/approval":
        case "/idp/authenticate":
        case "/am/authenticate":
        case "/threat/info":
        case "/inbox/url":
        case "/activity":
        case "/push/update":
        case "/push/send":
        case "/password/change":
        case "/account/unlock":
          break;
        default:
          return null;
      }
      String unauthorized = backend.unverified();
      if (unauthorized != null) {
        return unauthorized;
      }
      BackendPart.Session session = backend.current;
      String user = session.username;
      switch (endpoint) {
        case "/prewarn":
          return preWarnHtml == null ? BackendPart.failed("No notice") : BackendPart.success().put("body", preWarnHtml).toString();
        case "/push/info":
          return pushInfo(request, user, zone);
        case "/push/approval":
          return pushApproval(backend, request, user);
        case "/idp/authenticate": {
          Request r = idpRequests.get(request.optString("referenceNo"));
          if (r == null || !r.username.equals(user)) {
            return BackendPart.failed("Unknown request");
          }
          settle(r, null);
          // an expired request still reads PENDING, with isExpired set
          return new JSONObject().put("status", "EXPIRED".equals(r.status) ? "PENDING" : r.status).put("requestTimestamp", format(r.createdAt, zone))
              .put("appName", r.appName).put("isExpired", "EXPIRED".equals(r.status)).toString();
        }
        case "/am/authenticate":
          return amAuthenticate(backend, request, user);
        case "/threat/info":
          threatReports.add(request.put("username", user));
          return BackendPart.success().toString();
        case "/inbox/url": {
          JSONArray messages = new JSONArray();
          for (JSONObject m : inbox.getOrDefault(user, List.of())) {
            messages.put(new JSONObject().put("messageId", m.getString("messageId")).put("title", m.getString("title"))
                .put("body", m.getString("body")).put("publishedTimestamp", format(m.getLong("published"), zone)));
          }
          return messages.toString();
        }
        case "/activity": {
          for (Request r : pushRequests.values()) {
            settle(r, null);
          }
          JSONArray items = new JSONArray();
          for (JSONObject a : activity.getOrDefault(user, List.of())) {
            JSONObject item = new JSONObject().put("transactionNo", a.getString("transactionNo")).put("status", a.getString("status"))
                .put("type", a.getString("type")).put("timestamp", format(a.getLong("time"), zone));
            if (a.has("reportTime")) {
              item.put("reportTimestamp", format(a.getLong("reportTime"), zone));
            }
            items.put(item);
          }
          return items.toString();
        }
        case "/push/update":
          pushRegistrations.put(session.device.dfp, new String[] {request.getString("tokenProvider"), request.optString("pushToken", null)});
          return BackendPart.success().toString();
        case "/push/send": {
          if (!push(session.device, "NOTIFY-" + ids.incrementAndGet(), new JSONObject(), null)) {
            return BackendPart.failed("No push registration");
          }
          return BackendPart.success().toString();
        }
        case "/password/change":
          return changePassword(backend, request, user);
        default: {
          // "/account/unlock"
          if (!otpValid(backend, request.optString("otp"))) {
            return BackendPart.failed("Invalid OTP");
          }
          backend.users.get(user).locked = false;
          return BackendPart.success().toString();
        }
      }
    } catch (Exception e) {
      return BackendPart.failed(String.valueOf(e));
    }
  }

  // ---- what runs and tests call, as the bank's other channels would ----

  /** A login waiting for the user's confirmation by push; pkiData non-null makes it PKI-signed. Returns its message id. */
  public static String createPushRequest(BackendPart backend, String username, String message, String appName, String pkiData)
      throws Exception {
    String id = "PUSH-" + ids.incrementAndGet();
    Request r = new Request(id, username, message, appName, null, pkiData);
    pushRequests.put(id, r);
    JSONObject data = new JSONObject().put("messageType", "AUTH").put("msgFlag", "1");
    for (BackendPart.Device device : backend.devices.values()) {
      if (!device.username.equals(username)) {
        continue;
      }
      if (pkiData == null) {
        data.put("notifyMsgFlag", "0").put("passType", "0")
            .put("notifyMsg", Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)));
      } else {
        TokenServerPart tokens = tokens();
        String serial = serialOf(device, "PKI");
        tokens.pendingAuth.put(id, pkiData);
        byte[] sealed = tokens.encryptVMessage(serial,
            new JSONObject().put("dataToBeSigned", pkiData).put("textToDisplay", message).toString());
        data.put("notifyMsgFlag", "1").put("passType", "1").put("notifyMsg", Base64.getEncoder().encodeToString(sealed));
      }
      push(device, id, data, null);
    }
    return id;
  }

  /** An IDP/SSO login waiting for the user's confirmation in the app (opened by its deep link). Returns its reference number. */
  public static String createIdpRequest(String username, String appName, String callbackUrl) {
    String referenceNo = "REF" + ids.incrementAndGet();
    idpRequests.put(referenceNo, new Request(referenceNo, username, null, appName, callbackUrl, null));
    return referenceNo;
  }

  /** A message to the user's inbox, announced by a "MSG-" push. Returns its id. */
  public static String sendInboxMessage(BackendPart backend, String username, String title, String body) throws Exception {
    String id = String.valueOf(ids.incrementAndGet());
    inbox.computeIfAbsent(username, k -> Collections.synchronizedList(new ArrayList<>())).add(0, new JSONObject()
        .put("messageId", id).put("title", title).put("body", body).put("published", System.currentTimeMillis()));
    for (BackendPart.Device device : backend.devices.values()) {
      if (device.username.equals(username)) {
        push(device, "MSG-" + id, new JSONObject().put("notifyMsg", title), title);
      }
    }
    return id;
  }

  // ---- the endpoints ----

  private static String pushInfo(JSONObject request, String user, ZoneId zone) throws Exception {
    Request r;
    if (request.has("messageId")) {
      r = pushRequests.get(request.getString("messageId"));
      if (r == null || !r.username.equals(user)) {
        return BackendPart.failed("Unknown request");
      }
    } else {
      // polling: the newest request still waiting
      r = null;
      for (Request candidate : pushRequests.values()) {
        settle(candidate, null);
        if (candidate.username.equals(user) && "PENDING".equals(candidate.status) && (r == null || candidate.createdAt > r.createdAt)) {
          r = candidate;
        }
      }
      if (r == null) {
        return BackendPart.success().put("messageId", "null").put("requestTimestamp", "null").put("isExpired", false).toString();
      }
    }
    settle(r, null);
    return BackendPart.success().put("messageId", r.id).put("requestTimestamp", format(r.createdAt, zone))
        .put("pushMessage", r.message).put("appName", String.valueOf(r.appName)).put("callbackUrl", String.valueOf(r.callbackUrl))
        .put("userId", r.username).put("isExpired", "EXPIRED".equals(r.status)).put("rejectReason", rejectReasons)
        .put("dynamicMsg", "null").toString();
  }

  private static String pushApproval(BackendPart backend, JSONObject request, String user) throws Exception {
    Request r = pushRequests.get(request.optString("messageId"));
    if (r == null || !r.username.equals(user)) {
      return BackendPart.failed("Unknown request");
    }
    if (!otpValid(backend, request.optString("otp"))) {
      return BackendPart.failed("Invalid OTP");
    }
    if (request.has("rejectReason") || request.has("mobileAuthResult")) {
      // the reason given after a rejection
      r.rejectReason = request.optString("rejectReason", null);
      for (JSONObject a : activity.getOrDefault(user, List.of())) {
        if (a.getString("transactionNo").equals(r.id)) {
          a.put("reportTime", System.currentTimeMillis());
        }
      }
      settle(r, null);
      return BackendPart.success().put("isExpired", "EXPIRED".equals(r.status)).toString();
    }
    boolean approval = request.getBoolean("approval");
    String[] signatures = request.getString("Signature").split(",");
    String[] signed = {request.getString("otp"), r.id, String.valueOf(approval)};
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getMimeDecoder().decode(backend.current.device.ecPublicKey)));
    for (int i = 0; i < signed.length; i++) {
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      verifier.update(signed[i].getBytes(StandardCharsets.UTF_8));
      if (signatures.length != signed.length || !verifier.verify(Base64.getMimeDecoder().decode(signatures[i]))) {
        return BackendPart.failed("Invalid signature");
      }
    }
    settle(r, approval);
    return BackendPart.success().toString();
  }

  private static String amAuthenticate(BackendPart backend, JSONObject request, String user) throws Exception {
    Request r = idpRequests.get(request.optString("referenceNo"));
    if (r == null || !r.username.equals(user)) {
      return BackendPart.failed("Unknown request");
    }
    if (!otpValid(backend, request.optString("otp"))) {
      return BackendPart.failed("Invalid OTP");
    }
    settle(r, null);
    if (!"PENDING".equals(r.status)) {
      return BackendPart.failed("The request is " + r.status.toLowerCase(Locale.ENGLISH));
    }
    // SSO sends no isApprove: opening its link is the approval
    boolean approve = request.optBoolean("isApprove", true);
    settle(r, approve);
    return BackendPart.success().put("message", request.optString("message", "")).toString();
  }

  private static String changePassword(BackendPart backend, JSONObject request, String user) throws Exception {
    if (!otpValid(backend, request.optString("otp"))) {
      return BackendPart.failed("Invalid OTP");
    }
    if (!request.optString("dateOfBirth").equals(datesOfBirth.get(user))) {
      return BackendPart.failed("The date of birth does not match our records");
    }
    // the new password comes as RSA(password + " " + random) under the key GET_PUBLIC_KEY handed out
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, backend.rsa.getPrivate());
    String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(request.getString("encryptedPassword"))), StandardCharsets.UTF_8);
    int space = text.lastIndexOf(' ');
    if (space < 1 || !backend.randoms.containsValue(text.substring(space + 1))) {
      return BackendPart.failed("Invalid request");
    }
    backend.users.get(user).password = text.substring(0, space);
    return BackendPart.success().toString();
  }

  // ---- helpers ----

  /** Records the answer (approve true/false) or, with null, the expiry once it is due; answered requests enter the activity history. */
  private static synchronized void settle(Request r, Boolean approve) {
    if (!"PENDING".equals(r.status)) {
      return;
    }
    if (approve == null && r.dataToBeSigned != null) {
      approve = tokens().authResults.get(r.id);
    }
    if (approve == null && System.currentTimeMillis() <= r.expiresAt) {
      return;
    }
    r.status = approve == null ? "EXPIRED" : approve ? "APPROVED" : "REJECTED";
    try {
      activity.computeIfAbsent(r.username, k -> Collections.synchronizedList(new ArrayList<>())).add(0, new JSONObject()
          .put("transactionNo", r.id).put("status", r.status).put("time", System.currentTimeMillis())
          .put("type", r.id.startsWith("REF") ? "Login to " + r.appName : r.message));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** True when otp is the current TOTP of one of the session device's OTP tokens. */
  private static boolean otpValid(BackendPart backend, String otp) {
    BackendPart.Device device = backend.current.device;
    String serial = serialOf(device, "OTP");
    return serial != null && tokens().verifyTotp(serial, otp);
  }

  private static String serialOf(BackendPart.Device device, String type) {
    for (TokenServerPart.Token token : tokens().tokens.values()) {
      if (device.dfp.equals(token.dfp) && type.equals(token.type)) {
        return token.serial;
      }
    }
    return null;
  }

  /** Queues a data message for the device's push token (the one UPDATE_PUSH set, else its tokens' registration); false without one. */
  private static boolean push(BackendPart.Device device, String messageId, JSONObject data, String title) throws Exception {
    String[] registration = pushRegistrations.get(device.dfp);
    for (TokenServerPart.Token token : tokens().tokens.values()) {
      if (registration == null && device.dfp.equals(token.dfp) && token.pushToken != null) {
        registration = new String[] {token.pnsType, token.pushToken};
      }
    }
    if (registration == null) {
      return false;
    }
    Map<String, String> message = new HashMap<>();
    message.put("message", data.put("messageId", messageId).toString());
    if (title != null) {
      message.put("title", title);
    }
    outbox.add(new Push(registration[0], registration[1], message));
    return true;
  }

  private static TokenServerPart tokens() {
    try {
      return StandInServer.start().token;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String format(long millis, ZoneId zone) {
    return TIME.format(Instant.ofEpochMilli(millis).atZone(zone));
  }
}
