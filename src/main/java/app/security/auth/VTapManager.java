/*
 * Wraps one configured VTapInterface, pointed at fixed provisioning and PKI hosts. Through it the
 * class checks PINs, requests certificates, generates TOTP codes, loads token firmware and
 * registers for push. A PIN that passes either check is cached in pin. When nothing is cached,
 * ensureAuthenticated and generateCsr read it from AuthPreferences. Most methods pass the
 * library's return codes or booleans straight back.
 */
package app.security.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.LaunchActivity;
import com.caldefen.android.vtap.PNSType;
import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapInterface;
import com.caldefen.android.vtap.pki.DistinguishedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VTapManager {

    public static VTapManager instance;

    public final VTapInterface vtap;
    public final Context context;

    public String pin;

    public VTapManager(Context context) {
        this.context = context;
        this.vtap = VTapFactory.getInstance(context);

        vtap.setHostName("https://token.example/stkn/provision", "https://token.example/stkn/vtap");
        vtap.setPKIHostName("https://token.example/stkn");
    }

    /**
     * Lazily creates the shared instance with the first context given. Later calls return that
     * same instance and ignore their context argument.
     */
    public static VTapManager getInstance(Context context) {
        if (instance == null) {
            instance = new VTapManager(context);
        }
        return instance;
    }

    /**
     * Checks the PIN against the PKI token serial. The PIN is cached only when the library returns
     * 40800, and any other code leaves the cached PIN unchanged.
     */
    public boolean verifyPkiPin(String pin) {
        if (vtap.checkTokenPIN(pin, false, getPkiTokenSerial()) != 40800) {
            return false;
        }
        this.pin = pin;
        return true;
    }

    /**
     * Checks the cached or stored PIN against both the token serial and the PKI token serial, in
     * that order. Neither check's result is returned.
     */
    public void ensureAuthenticated() {
        if (pin == null) {
            pin = AuthPreferences.getInstance(context).getPin();
        }
        verifyTokenPin(pin);
        verifyPkiPin(pin);
    }

    /**
     * Same as verifyPkiPin, but checks against the ordinary token serial.
     */
    public boolean verifyTokenPin(String pin) {
        if (vtap.checkTokenPIN(pin, false, getTokenSerial()) != 40800) {
            return false;
        }
        this.pin = pin;
        return true;
    }

    /**
     * The subject fields are fixed except the serial number, which comes from the PKI token. The
     * method returns true only when the library returns 41100.
     */
    public boolean generateCsr(int operation) {
        DistinguishedName dn = new DistinguishedName();
        dn.setCountry("SG");
        dn.setStateName("SG");
        dn.setLocalityName("SG");
        dn.setOrganizationName("Example Org");
        dn.setOrganizationUnit("CSEC");
        dn.setEmailAddress("pki@org.example");
        dn.setGivenName("CSEC");
        dn.setSurname("Example");
        dn.setSerialNumber(getPkiTokenSerial());

        String csrPin;
        // Operation 1 sends "0" as the PIN without any check. Every other operation uses the
        // cached or stored PIN after a PKI PIN check.
        if (operation == 1) {
            csrPin = "0";
        }
        else {
            if (pin == null) {
                pin = AuthPreferences.getInstance(context).getPin();
            }
            verifyPkiPin(pin);
            csrPin = pin;
        }

        return vtap.generateCsrAndSendSync(
                operation,
                dn,
                csrPin,
                true
        ) == 41100;
    }

    public List<String> generateTotp() {
        // The PIN is checked before the OTP length is set to six digits. The list from the library
        // is returned unchanged.
        ensureAuthenticated();
        vtap.setOtpLength(6);
        ArrayList<String> otp = vtap.generateTOTP(1);
        otp.toString();

        return otp;
    }

    public String getDfpHash() {
        String hash = vtap.getDFPHash();
        // A missing hash restarts LaunchActivity, yet null is still returned to the caller.
        // NEW_TASK is needed because the context may not be an Activity.
        if (hash == null) {
            Intent launch = new Intent(context, LaunchActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }

        return hash;
    }

    public String getPkiTokenSerial() {
       return vtap.getPKITokenSerial();
    }

    public String getTokenSerial() {
        return vtap.getTokenSerial();
    }

    public String getTroubleshootingId() {
        return vtap.getTroubleshootingId();
    }

    public boolean hasPkiTokenSerial() {
        // Treats both a null serial and an empty serial as absent.
        return getPkiTokenSerial() != null && !getPkiTokenSerial().isEmpty();
    }

    public boolean isPkiRegistered() {
        return isPkiFunctionRegistered(1);
    }

    public boolean isPkiFunctionRegistered(int functionType) {
        return vtap.isPKIFunctionRegistered(functionType);
    }

    public boolean isProvisioningDone() {
        return vtap.isProvisioningDone();
    }

    public boolean isTokenRegistered() {
        String serial = getTokenSerial();
        // A null serial counts as unregistered without asking the library.
        return serial != null && vtap.isTokenRegistered(serial);
    }

    /**
     * Reads serial and apin from the JSON, converting a JSONException into an IOException. The
     * decoded apin is passed as hex, together with a temp file holding the whole JSON text, and
     * the library's result code is returned.
     */
    public int loadFirmware(JSONObject registerTokenData) throws IOException {
        String serial;
        String apin;
        try {
            serial = registerTokenData.getString("serial");
            apin   = registerTokenData.getString("apin");
        }
        catch (JSONException jsonError) {
            throw new IOException("Failed to read from JSON", jsonError);
        }
        byte[] apinBytes = Base64.decode(apin,Base64.DEFAULT);

        StringBuilder builder = new StringBuilder();
        for (byte apinByte: apinBytes) {
            // Each byte becomes two lowercase hex digits, with negatives taken unsigned. For
            // example, bytes {0x0A, -1} give "0aff".
            builder.append(String.format("%02x", apinByte));
        }
        String apinHex = builder.toString().toLowerCase(Locale.getDefault());

        // The serial is the temp-file prefix, so a serial shorter than three characters makes
        // createTempFile throw IllegalArgumentException.
        File vtapFwFile = File.createTempFile(serial, ".zip", context.getCacheDir());
        try (FileOutputStream fos = new FileOutputStream(vtapFwFile)) {
            fos.write(registerTokenData.toString().getBytes());
        }
        return vtap.loadTokenFirmware(serial, apinHex, vtapFwFile.getAbsolutePath());
    }

    public int registerPushNotification(String token, PNSType platform) {
            // Uses the user and device IDs the library already has registered, so registration
            // must have happened first.
            return vtap.pushNotificationRegister(vtap.getRegisteredUserId(), vtap.getRegisteredDeviceId(), token, platform);
    }
}
