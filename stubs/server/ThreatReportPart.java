/*
 * Stand-in for the threat-report server: its part of StandInServer. It stores every
 * report it receives and keeps, per device, the threat, app and device hashes last reported, so it
 * can answer a data-sync check (which parts changed) and accept a partial threat report only when
 * it continues the device's last reported state.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ThreatReportPart implements HttpHandler {
  /** The code the SDK reads as "report taken". */
  static final String ACCEPTED = "7011";
  /** The partial report doesn't continue the stored state: the full list is needed. */
  static final String FULL_LIST_NEEDED = "7012";

  /** Every request received: {path, body}. */
  public final List<String[]> received = new ArrayList<>();
  /** Per device id: the threat report last taken. */
  public final Map<String, JSONObject> threats = new HashMap<>();
  private final Map<String, String> threatHash = new HashMap<>();
  private final Map<String, String> appHash = new HashMap<>();
  private final Map<String, String> deviceHash = new HashMap<>();

  @Override
  public synchronized void handle(HttpExchange ex) throws IOException {
    String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
    received.add(new String[]{ex.getRequestURI().getPath(), body});
    String reply;
    try {
      reply = answer(new JSONObject(body)).toString();
    } catch (JSONException e) {
      // not a JSON body (a stack trace, a heartbeat): stored and taken
      reply = "{\"code\":\"" + ACCEPTED + "\"}";
    }
    StandInServer.replyJson(ex, 200, reply);
  }

  private JSONObject answer(JSONObject in) throws JSONException {
    String device = in.optString("device_id", in.optString("customer_id"));
    if (in.has("td_hash")) {
      // data-sync check: 1 where the stored hash matches, 0 where that part must be sent again
      return new JSONObject()
          .put("finishStatus", same(appHash, device, in.optString("ad_hash")))
          .put("startStatus", same(deviceHash, in.optString("customer_id"), in.optString("dd_hash")))
          .put("progressStatus", same(threatHash, device, in.optString("td_hash")));
    }
    if (in.has("threat_info")) {
      boolean full = in.optInt("full_list") == 1;
      String previous = threatHash.get(device);
      if (!full && previous != null && !previous.equals(in.optString("p_hash"))) {
        return new JSONObject().put("code", FULL_LIST_NEEDED);
      }
      threats.put(device, in);
      threatHash.put(device, in.optString("c_hash"));
      return new JSONObject().put("code", ACCEPTED);
    }
    if (in.has("ad_hash")) {
      appHash.put(device, in.optString("ad_hash"));
    }
    if (in.has("dd_hash")) {
      deviceHash.put(in.optString("customer_id"), in.optString("dd_hash"));
    }
    return new JSONObject().put("code", ACCEPTED);
  }

  private static int same(Map<String, String> stored, String key, String hash) {
    return hash.equals(stored.get(key)) ? 1 : 0;
  }
}
