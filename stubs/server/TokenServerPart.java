/* Stand-in for the token/PKI server : its part of StandInServer. It issues tokens (serial, seed,
 * activation PIN, the firmware zip the TA stand-ins read), serves the device list, firmware and its ack, device info,
 * troubleshooting logs and trusted time under the vtap/provision hosts, and under the PKI host registers push
 * tokens, turns CSRs into certificates signed by its CA, and checks auth and doc-sign signatures against the
 * CSR's key. Everything is computed from the requests and the public state below, which tests and BackendPart read.
 * Formats shared with the TA stand-ins (vkey.android.vtap.TokenStore, vkey.android.pki.pkiTAInterface):
 * header.enc = IV(12) + AES-256-GCM(SHA-256(activation PIN as hex text), "serial/type/seed/version" properties);
 * vtapta.bin starts with "VTA1"; a CSR's signature is HMAC-SHA256(seed, CSR PEM); a vMessage is
 * [2-byte length][X.509 ephemeral EC key][IV(12)][AES-256-GCM(SHA-256(ECDH secret), text)]. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenServerPart implements HttpHandler {
  /** One issued token: OTP ("OTP") or PKI ("PKI"). status: ISSUED, DOWNLOADED (firmware fetched, no ack yet), ACTIVE. */
  public static final class Token {
    public final String serial;
    public final String type;
    public final byte[] seed;
    public final String apinHex;
    public String status = "ISSUED";
    /** The device (fingerprint hash, troubleshooting id) the backend provisioned the token for. */
    public String dfp;
    public String troubleshootingId;
    public String userId;
    public String deviceId;
    public String pushToken;
    public String pnsType;
    /** Certificates issued per PKI function (0 auth, 1 vMessage, 2 doc sign), their ids, and activation reports. */
    public final Map<Integer, X509Certificate> certificates = new ConcurrentHashMap<>();
    public final Map<Integer, String> certIds = new ConcurrentHashMap<>();
    public final Map<Integer, Boolean> activated = new ConcurrentHashMap<>();

    Token(String serial, String type, byte[] seed, String apinHex) {
      this.serial = serial;
      this.type = type;
      this.seed = seed;
      this.apinHex = apinHex;
    }
  }

  private static final String UPPER = "234679ACDEFGHJKLMNPQRTUVWXYZ";
  private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
  private static final String DIGITS = "234679ACDEF";

  private final SecureRandom random = new SecureRandom();
  public final Map<String, Token> tokens = new ConcurrentHashMap<>();
  /** Device models the device list names; a model on neither list is grey. */
  public final List<String> blacklist = new ArrayList<>();
  public final List<String> whitelist = new ArrayList<>();
  /** What devices reported (device info), troubleshooting uploads, acks of messages/certificates, push requests. */
  public final List<JSONObject> deviceReports = new ArrayList<>();
  public final List<JSONObject> troubleshootingLogs = new ArrayList<>();
  public final List<JSONObject> acks = new ArrayList<>();
  public final List<JSONObject> certPushRequests = new ArrayList<>();
  /** Pending authentication requests: message id -> the dataToBeSigned (Base64 app id) the push carried. */
  public final Map<String, String> pendingAuth = new ConcurrentHashMap<>();
  /** Verified answers: message id -> approved; document (Base64) -> approved. */
  public final Map<String, Boolean> authResults = new ConcurrentHashMap<>();
  public final Map<String, Boolean> docSignResults = new ConcurrentHashMap<>();
  /** vMessages to download: message id -> encrypted bytes. */
  public final Map<String, byte[]> messages = new ConcurrentHashMap<>();
  /** The CA that certificates are issued under: the TLS key of StandInServer.KEYSTORE, which tests and runs trust. */
  private volatile KeyPair caKey;
  private volatile X509Certificate caCertificate;

  public TokenServerPart() {
    try {
      KeyStore keyStore = StandInServer.keyStore();
      caCertificate = (X509Certificate) keyStore.getCertificate("standin");
      caKey = new KeyPair(caCertificate.getPublicKey(), (PrivateKey) keyStore.getKey("standin", "standin".toCharArray()));
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** From now on issues under a new CA of its own, which no trust store holds. */
  public void issueUnderOwnCa() throws GeneralSecurityException {
    caKey = newKeyPair();
    caCertificate = certificate(new X500Name("CN=Stand-in Token CA"), caKey.getPublic(), true);
  }

  // ---- what BackendPart and tests call ----

  /** Issues a token of the type ("OTP" or "PKI"): a fresh serial, a 20-byte seed and an 8-byte activation PIN. */
  public Token issueToken(String type) {
    String serial;
    do {
      StringBuilder sb = new StringBuilder();
      sb.append(pick("PKI".equals(type) ? LOWER : UPPER)).append(pick(UPPER));
      for (int i = 0; i < 8; i++) {
        sb.append(pick(DIGITS));
      }
      serial = sb.toString();
    } while (tokens.containsKey(serial));
    byte[] apin = new byte[8];
    random.nextBytes(apin);
    Token token = new Token(serial, type, bytes(20), hex(apin));
    tokens.put(serial, token);
    return token;
  }

  /** BackendPart's TOKEN_PROVISION: issues a token for the device and returns its provisioning record. */
  public JSONObject issueToken(String type, String dfp, String troubleshootingId) {
    Token token = issueToken(type);
    token.dfp = dfp;
    token.troubleshootingId = troubleshootingId;
    return provisionRecord(token);
  }

  /** The provisioning record for the app (app.security.auth.VTapManager.loadFirmware): serial, apin (Base64), mimeType, value. */
  public JSONObject provisionRecord(Token token) {
    try {
      return new JSONObject(firmwareJson(token)).put("serial", token.serial)
          .put("apin", Base64.getEncoder().encodeToString(unhex(token.apinHex)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The firmware as the SDK downloads it: {"mimeType":"JSON_Zip","value": Base64 of a zip with vtapta.bin and header.enc}. */
  public String firmwareJson(Token token) {
    try {
      String manifest = "serial=" + token.serial + "\ntype=" + token.type + "\nseed=" + hex(token.seed) + "\nversion=1.0." + token.type + "\n";
      byte[] iv = bytes(12);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(token.apinHex.getBytes(StandardCharsets.UTF_8)), "AES"),
          new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(manifest.getBytes(StandardCharsets.UTF_8));
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      try (ZipOutputStream out = new ZipOutputStream(zip)) {
        out.putNextEntry(new ZipEntry("vtapta.bin"));
        out.write(("VTA1" + token.type + token.serial).getBytes(StandardCharsets.US_ASCII));
        out.putNextEntry(new ZipEntry("header.enc"));
        out.write(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
      }
      return new JSONObject().put("mimeType", "JSON_Zip")
          .put("value", Base64.getEncoder().encodeToString(zip.toByteArray())).toString();
    } catch (GeneralSecurityException | IOException | JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** True when otp is the token's TOTP (RFC 6238, HMAC-SHA1, 30 s) of this step or the one either side. */
  public boolean verifyTotp(String serial, String otp) {
    Token token = tokens.get(serial);
    if (token == null || otp == null) {
      return false;
    }
    long step = System.currentTimeMillis() / 1000 / 30;
    for (long s = step - 1; s <= step + 1; s++) {
      if (String.format("%0" + otp.length() + "d", hotp(token.seed, s, otp.length())).equals(otp)) {
        return true;
      }
    }
    return false;
  }

  /** Encrypts text for the token's vMessage (function 1) certificate. */
  public byte[] encryptVMessage(String serial, String text) {
    Token token = tokens.get(serial);
    X509Certificate certificate = token == null ? null : token.certificates.get(1);
    if (certificate == null) {
      throw new IllegalStateException("no vMessage certificate for " + serial);
    }
    try {
      KeyPair ephemeral = newKeyPair();
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(ephemeral.getPrivate());
      agreement.doPhase(certificate.getPublicKey(), true);
      byte[] iv = bytes(12);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(agreement.generateSecret()), "AES"), new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] key = ephemeral.getPublic().getEncoded();
      return ByteBuffer.allocate(2 + key.length + iv.length + sealed.length)
          .putShort((short) key.length).put(key).put(iv).put(sealed).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- HTTP ----

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = query(ex.getRequestURI());
    byte[] body = StandInServer.body(ex);
    try {
      JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (path.endsWith("/time")) {
        StandInServer.replyJson(ex, 200, new JSONObject().put("time", System.currentTimeMillis() / 1000).toString());
      } else if (path.endsWith("/devices")) {
        StandInServer.replyJson(ex, 200, new JSONObject().put("blacklist", new JSONArray(blacklist))
            .put("whitelist", new JSONArray(whitelist)).toString());
      } else if (path.endsWith("/firmware")) {
        firmware(ex, tokens.get(query.get("token")), request);
      } else if (path.endsWith("/device")) {
        synchronized (deviceReports) {
          deviceReports.add(request);
        }
        StandInServer.replyJson(ex, 200, "{}");
      } else if (path.endsWith("/troubleshooting")) {
        boolean zipped = request.optString("logs").length() > 0
            && Base64.getMimeDecoder().decode(request.getString("logs"))[0] == 'P';
        if (zipped) {
          synchronized (troubleshootingLogs) {
            troubleshootingLogs.add(request);
          }
        }
        StandInServer.replyJson(ex, zipped ? 200 : 400, "{}");
      } else if (path.contains("/pki/")) {
        pki(ex, path.substring(path.indexOf("/pki/")), request);
      } else {
        StandInServer.replyJson(ex, 404, "{}");
      }
    } catch (RuntimeException | GeneralSecurityException | JSONException e) {
      StandInServer.replyJson(ex, 400, JSONObject.quote(String.valueOf(e)));
    }
  }

  private void firmware(HttpExchange ex, Token token, JSONObject request) throws IOException, JSONException {
    if (token == null) {
      StandInServer.replyJson(ex, 404, "{}");
    } else if ("GET".equals(ex.getRequestMethod())) {
      if ("DOWNLOADED".equals(token.status)) {
        StandInServer.replyJson(ex, 423, "{}");
        return;
      }
      token.status = "DOWNLOADED";
      StandInServer.replyJson(ex, 200, firmwareJson(token));
    } else {
      token.status = "Success".equals(request.optString("status")) ? "ACTIVE" : "ISSUED";
      StandInServer.replyJson(ex, 200, "{}");
    }
  }

  private void pki(HttpExchange ex, String path, JSONObject request) throws IOException, GeneralSecurityException, JSONException {
    Token token = tokens.get(request.optString("tokenId"));
    if (token == null || !"PKI".equals(token.type)) {
      StandInServer.replyJson(ex, 404, "{}");
      return;
    }
    int function = request.optInt("functionId", -1);
    boolean ok = true;
    JSONObject reply = new JSONObject();
    switch (path) {
      case "/pki/push":
        token.userId = text(request, "userId");
        token.deviceId = text(request, "deviceId");
        token.pushToken = request.getString("pushToken");
        token.pnsType = request.getString("pnsType");
        break;
      case "/pki/deregister":
        for (int f : "SMP".equals(request.optString("type")) ? new int[]{1} : new int[]{0, 2}) {
          token.certificates.remove(f);
          token.certIds.remove(f);
          token.activated.remove(f);
        }
        break;
      case "/pki/csr":
        ok = issueCertificate(token, function, request.getString("csr"), request.getString("signature"));
        break;
      case "/pki/cert":
        X509Certificate certificate = token.certificates.get(function);
        ok = certificate != null;
        if (ok) {
          reply.put("certId", token.certIds.get(function)).put("cert", pem(certificate) + pem(caCertificate));
        }
        break;
      case "/pki/cert/status":
        ok = token.certIds.containsKey(function) && token.certIds.get(function).equals(request.optString("certId"));
        if (ok) {
          token.activated.put(function, request.getBoolean("activated"));
        }
        break;
      case "/pki/auth":
        ok = verifyAuth(token, request);
        break;
      case "/pki/docsign":
        ok = verifyDocSign(token, request);
        break;
      case "/pki/message":
        byte[] message = messages.get(request.optString("messageId"));
        ok = message != null;
        if (ok) {
          reply.put("message", Base64.getEncoder().encodeToString(message)).put("messageType", request.optString("requestType"));
        }
        break;
      case "/pki/ack":
        synchronized (acks) {
          acks.add(request);
        }
        break;
      case "/pki/certpush":
        ok = function >= 0 && function <= 2;
        if (ok) {
          synchronized (certPushRequests) {
            certPushRequests.add(request);
          }
        }
        break;
      default:
        StandInServer.replyJson(ex, 404, "{}");
        return;
    }
    StandInServer.replyJson(ex, ok ? 200 : 403, reply.toString());
  }

  /** Checks the token's MAC over the CSR and the CSR's own signature, then issues the certificate. */
  private boolean issueCertificate(Token token, int function, String csrPem, String signature) throws GeneralSecurityException {
    if (function < 0 || function > 2) {
      return false;
    }
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(token.seed, "HmacSHA256"));
    if (!MessageDigest.isEqual(mac.doFinal(csrPem.getBytes(StandardCharsets.US_ASCII)), Base64.getMimeDecoder().decode(signature))) {
      return false;
    }
    try {
      String base64 = csrPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
          new PKCS10CertificationRequest(Base64.getDecoder().decode(base64)));
      if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
        return false;
      }
      X509Certificate certificate = certificate(csr.getSubject(), csr.getPublicKey(), false);
      token.certificates.put(function, certificate);
      token.certIds.put(function, "cert-" + certificate.getSerialNumber().toString(16) + ".pem");
      token.activated.remove(function);
      return true;
    } catch (IOException | org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
      return false;
    }
  }

  /** The auth key signed "appId|token|user|device|approve|messageId|2.0" (the SDK's pkiFunctionAuthenticate). */
  private boolean verifyAuth(Token token, JSONObject request) throws GeneralSecurityException, JSONException {
    String messageId = request.optString("messageId");
    String dataToBeSigned = pendingAuth.get(messageId);
    X509Certificate certificate = token.certificates.get(0);
    if (dataToBeSigned == null || certificate == null) {
      return false;
    }
    boolean approve = request.getBoolean("approve");
    String signed = (new String(Base64.getMimeDecoder().decode(dataToBeSigned), StandardCharsets.UTF_8).trim() + "|" + token.serial
        + "|" + text(request, "userId") + "|" + text(request, "deviceId") + "|" + approve + "|" + messageId + "|2.0").trim();
    boolean valid = verify(certificate, signed.getBytes(StandardCharsets.UTF_8), Base64.getMimeDecoder().decode(request.getString("signature")));
    if (valid) {
      authResults.put(messageId, approve);
      pendingAuth.remove(messageId);
    }
    return valid;
  }

  /** The doc sign key signed the SHA-256 of the document (sent as hex of the DER signature, Base64). */
  private boolean verifyDocSign(Token token, JSONObject request) throws GeneralSecurityException, JSONException {
    X509Certificate certificate = token.certificates.get(2);
    String document = request.optString("document");
    if (certificate == null || document.isEmpty()) {
      return false;
    }
    byte[] hash = sha256(Base64.getMimeDecoder().decode(document));
    byte[] signature = unhex(new String(Base64.getMimeDecoder().decode(request.getString("signature")), StandardCharsets.US_ASCII));
    boolean valid = verify(certificate, hash, signature);
    if (valid) {
      docSignResults.put(document, request.getBoolean("approve"));
    }
    return valid;
  }

  // ---- helpers ----

  private static boolean verify(X509Certificate certificate, byte[] data, byte[] signature) throws GeneralSecurityException {
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(certificate.getPublicKey());
    verifier.update(data);
    try {
      return verifier.verify(signature);
    } catch (java.security.SignatureException e) {
      return false;
    }
  }

  private X509Certificate certificate(X500Name subject, java.security.PublicKey key, boolean ca) throws GeneralSecurityException {
    try {
      long now = System.currentTimeMillis();
      X500Name issuer = ca ? subject : new X500Name(caCertificate.getSubjectX500Principal().getName());
      X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random),
          new Date(now - 60_000L), new Date(now + (ca ? 365L : certificateDays) * 24 * 3600 * 1000), subject, key);
      if (ca) {
        builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true,
            new org.bouncycastle.asn1.x509.BasicConstraints(true));
      }
      return new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate())));
    } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cert.CertIOException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private static String pem(X509Certificate certificate) throws GeneralSecurityException {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificate.getEncoded())
        + "\n-----END CERTIFICATE-----\n";
  }

  private static KeyPair newKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  static int hotp(byte[] seed, long counter, int digits) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(seed, "HmacSHA1"));
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
      int offset = hash[hash.length - 1] & 0x0f;
      int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
          | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
      return binary % (int) Math.pow(10, digits);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String text(JSONObject request, String key) {
    return request.isNull(key) ? "" : request.optString(key);
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> query = new ConcurrentHashMap<>();
    if (uri.getRawQuery() != null) {
      for (String pair : uri.getRawQuery().split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
    }
    return query;
  }

  private char pick(String alphabet) {
    return alphabet.charAt(random.nextInt(alphabet.length()));
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return b;
  }

  private static byte[] sha256(byte[] data) throws GeneralSecurityException {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  private static byte[] unhex(String hex) {
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return out;
  }

  // ---- PKI renewal ----

  /** Days a certificate issued from a CSR is valid (short ones make the app renew). */
  public long certificateDays = 365;
}
