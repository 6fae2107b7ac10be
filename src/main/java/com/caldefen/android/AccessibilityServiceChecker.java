/*
 * Reports which installed accessibility services are switched on. broadcastServiceStatus asks
 * AccessibilityManager for every installed service, skips packages that WhitelistAppValidation
 * lists under the SIDELOADED target, and marks each remaining one enabled when its component
 * appears in the colon-separated list read by getEnabledAccessibilityServices. If any service
 * remains, the entries become a JSON array of objects, sent as one string extra on an intent
 * through LocalBroadcastManager. Every literal string here, including the setting, key and action
 * names, is built by decodeString from the shared encodedData table.
 */
package com.caldefen.android;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.caldefen.android.internal.vguard.util.WhitelistAppValidation;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, reached only through getInstance because the constructor is private.
 */
public final class AccessibilityServiceChecker {

  /**
   * Read only by decodeString; each call's offset argument picks where in this table its step
   * values start.
   */
  private static final byte[] encodedData = new byte[]{30, -11, 68, -104, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, 40, -14, 0, 9, -8,
      -70, 82, -15, 12, 3, -14, -7, 1, 13, -58, -27, 70, 7, 4, -85, 86, -16, 0, 10, -16, 6, -4, 9, 0, 8, -14, 0,
      9, -8, -2, -6, 1, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, -27, 19, -15, 12, 3, -14, -7, 1, 13, 14, -1,
      -81, 4, -4, -3, 7, -3, 4, -8, -72, -12, -7, 19, -76, 50, 12, -11, 13, -4, -7, -6, -55, 71, -16, 13, -21, 16,
      -15, -55, 39, -16, 13, -21, 16, -15, 26, -13, -11, -6, 0, 6, 2, -15, 2, 0, -2, 26, -14, -14, 13, 1, -10, 7,
      -16, 1, 7, -11, 5, -3, 25, -23, -6, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, 5, -16, -12, 12, -6, -5, 9,
      -1, -11, 5, -2, 16, -27, 8, -14, 0, 9, -8, -2, -12, -7, 19, -76, 50, 12, -11, 13, -4, -7, -6, -55, 71, -16,
      13, -21, 16, -15, -55, 39, -16, 13, -21, 16, -15, 26, -13, -11, -6, 0, 6, 2, -15, 2, 0, -2, 26, -31, 14, -1,
      14, -9, -15, 10, -13, 22, -31, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, 5, -16, -12, 12, -6, -5, 9, -1,
      -11, 5, -2, 16, -28, 0, 14, -16, -3, 16, -16, -2, 64, 17, -84, 82, -11, -6, 0, 6, 2, -15, 2, 0, -2, 32, 14,
      -16, -3, 16, -85, -5, 5, -4, -16, 1, 25, -23, 4, 4, 0, -20, 10, -1, -8, -2, 72, 4, 4, 0, -20, 10, -1, -8,
      -2, -69, 69, 11, -4, -3, -78};

  /**
   * Created lazily by getInstance and then reused for the life of the process.
   */
  private static AccessibilityServiceChecker instance = null;

  /**
   * True while broadcastServiceStatus is working; a call that sees it set returns at once without
   * doing anything. Volatile so a write on one thread is seen by others.
   */
  private volatile boolean running;

  private AccessibilityServiceChecker() {
    this.running = false;
  }

  /**
   * Synchronized on the class so two threads arriving first at the same time cannot each create an
   * instance.
   */
  public synchronized static AccessibilityServiceChecker getInstance() {
    if (AccessibilityServiceChecker.instance == null) {
      AccessibilityServiceChecker.instance = new AccessibilityServiceChecker();
    }
    return AccessibilityServiceChecker.instance;
  }

  /**
   * Turns a Settings.Secure string into ComponentName objects, or returns an immutable empty list
   * when the setting is absent. For example "com.a/.Svc:com.b/com.b.Other" gives two names, and
   * unflattenFromString expands the leading dot so the first class is "com.a.Svc".
   */
  private static List<ComponentName> getEnabledAccessibilityServices(Context context) {
    String settingName = decodeString(AccessibilityServiceChecker.offset + 1, AccessibilityServiceChecker.encodedData[291], AccessibilityServiceChecker.encodedData[110]);
    String enabledServices = Settings.Secure.getString(context.getContentResolver(), settingName);
    if (enabledServices != null) {
      ArrayList<ComponentName> ret = new ArrayList<ComponentName>();
      TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
      simpleStringSplitter.setString(enabledServices);
      while (simpleStringSplitter.hasNext()) {
        ComponentName componentName = ComponentName.unflattenFromString(simpleStringSplitter.next());
        ret.add(componentName);
      }
      return ret;
    }

    return Collections.emptyList();
  }

  public final void broadcastServiceStatus(Context context) {
    if (!this.running) {
      this.running = true;

      List<ConfigEntry> configList = new ArrayList<ConfigEntry>();

      WhitelistAppValidation whitelistAppValidation = WhitelistAppValidation.getInstance(context);

      // The resulting name goes to getSystemService, and the result is cast to
      // AccessibilityManager.
      String accessibilityServiceString = decodeString(AccessibilityServiceChecker.encodedData[18], AccessibilityServiceChecker.encodedData[18] | 65, AccessibilityServiceChecker.encodedData[19]);
      AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(accessibilityServiceString);
      // Includes every installed service whether or not the user switched it on; enabled state is
      // decided separately below.
      List<AccessibilityServiceInfo> allAccessibilityServices = accessibilityManager.getInstalledAccessibilityServiceList();

      final List<ComponentName> enabledAccessibilityServices = AccessibilityServiceChecker.getEnabledAccessibilityServices(context);

      StringBuilder sb = new StringBuilder();
      sb.append(decodeString(AccessibilityServiceChecker.encodedData[24], AccessibilityServiceChecker.offset - 3, AccessibilityServiceChecker.encodedData[7])).append(enabledAccessibilityServices);

      Iterator<AccessibilityServiceInfo> accessibilityServices = allAccessibilityServices.iterator();
      while (accessibilityServices.hasNext()) {
        AccessibilityServiceInfo accessibilityServiceInfo = accessibilityServices.next();
        ResolveInfo resolveInfo = accessibilityServiceInfo.getResolveInfo();
        ServiceInfo serviceInfo = resolveInfo.serviceInfo;
        String packageName = serviceInfo.packageName;
        String businessName = whitelistAppValidation.getBusinessName(packageName);

        new StringBuilder().append(decodeString(AccessibilityServiceChecker.encodedData[281] + 1, AccessibilityServiceChecker.encodedData[2] - 1, AccessibilityServiceChecker.encodedData[132])).append(packageName).append(decodeString(277, AccessibilityServiceChecker.encodedData[18], AccessibilityServiceChecker.encodedData[24])).append(businessName);

        // Packages found under the SIDELOADED target are left out of the report entirely.
        boolean isSideloaded = whitelistAppValidation.isWhitelisted(packageName, WhitelistAppValidation.WhitelistTarget.SIDELOADED);
        if (!isSideloaded) {
          // Uses the fully qualified service class so equals matches the expanded names from
          // getEnabledAccessibilityServices; a service absent from the setting is reported as
          // disabled.
          ComponentName componentName = new ComponentName(packageName, serviceInfo.name);
          boolean status = enabledAccessibilityServices.contains(componentName);
          ConfigEntry configEntry = new ConfigEntry(packageName, businessName, status);
          configList.add(configEntry);
        }
      }

      // broadcast if necessary
      final boolean sendBroadcast = !configList.isEmpty();
      if (sendBroadcast) {
        JSONArray jsonArray = new JSONArray();
        // Each entry becomes an object with three keys: the package name, the alias from the
        // whitelist lookup and the enabled flag.
        for (ConfigEntry configEntry : configList) {
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put(decodeString(AccessibilityServiceChecker.offset | 84, (AccessibilityServiceChecker.offset | 84) & 176, AccessibilityServiceChecker.encodedData[11]), configEntry.name);
            jsonObject.put(decodeString(262, AccessibilityServiceChecker.encodedData[89] + 1, AccessibilityServiceChecker.encodedData[24]), configEntry.alias);
            jsonObject.put(decodeString(133, 33, -AccessibilityServiceChecker.encodedData[239]), configEntry.enabled);
            jsonArray.put(jsonObject);
          } catch (JSONException e) {
          }
        }
        // The action and the extra key both come from decodeString; the whole array travels as a
        // single JSON string, so a receiver must parse it back.
        Intent intent = new Intent(decodeString(164, AccessibilityServiceChecker.encodedData[36], -AccessibilityServiceChecker.encodedData[88]));
        intent.putExtra(decodeString(-AccessibilityServiceChecker.encodedData[76], AccessibilityServiceChecker.encodedData[36], AccessibilityServiceChecker.offset), jsonArray.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }

      this.running = false;
    }
  }

  /**
   * Builds a string of length+4 characters: offset+4 is the first table index read and
   * increment+32 is the first character code; each next code is the previous one plus
   * table[offset]+1, with offset moving on by one. A length argument of 1 thus yields five
   * characters and reads four table bytes. The result is interned.
   */
  private static String decodeString(int offset, int increment, int length) {
    offset = offset + 4;
    length = length + 4;
    increment = increment + 32;
    final byte[] bytes = AccessibilityServiceChecker.encodedData;
    final byte[] c = new byte[length];
    int counter = 0;
    while (true) {
      final int position = counter + 1;
      // increment is an int, so the cast keeps only its low eight bits, and the String constructor
      // below turns each byte into a char with a zero high byte.
      c[counter] = (byte) increment;
      if (position == length) {
        return new String(c, 0).intern();
      }
      counter = position;
      increment = increment + bytes[offset] + 1;
      offset++;
    }
  }

  /**
   * Base value for several decodeString arguments; static initializers finish before any method of
   * the class runs, so declaring it last does not change what those calls see.
   */
  private static int offset = 40;

}
