/*
 * Exposes the token SDK's operations from one shared instance that getInstance builds once and
 * then rebinds, on every call, to the caller's context and the static ConfigurationManager. Token
 * operations typically check token state through that ConfigurationManager, borrow a VM handle
 * from its taWrapper, call the vtapTAInterface or pkiTAInterface singleton, release the handle,
 * and map the raw TA code to five-digit SDK status codes, with 30000 treated as success. Network
 * steps go through VTapServerRequestHandler, and PKI registration state lives in SecureStorage and
 * PkiRegistrationTracker. onDestroy clears the static fields, so getInstance must run again before
 * any further call.
 */
package com.caldefen.android.vtap;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import app.util.TextUtil;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGException;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vtap.pki.DistinguishedName;
import com.caldefen.vos.vslogger.LogLevel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.pki.pkiTAInterface;
import vkey.android.vos.VosWrapper;
import vkey.android.vtap.vtapTAInterface;

/**
 * Entry point of the smart token SDK: provisioning, PIN, OTP and PKI operations.
 */
public class VTapManager implements VTapInterface
{
    /**
     * The single shared instance. It is created on the first getInstance call and set back to null
     * by onDestroy, so every instance field below lasts only until onDestroy; the next getInstance
     * then starts again from the defaults.
     */
    private static VTapManager instance;
    /**
     * Shared ConfigurationManager, reassigned from ConfigurationManager.getInstance on every
     * getInstance call and nulled by onDestroy. Most methods test it for null and return a
     * fallback status instead of reaching the TA. Many also read its context, and its static
     * taWrapper for VM handles.
     */
    private static ConfigurationManager core;
    /**
     * Set to DebugLogger.instance on each getInstance call and cleared by onDestroy; logging in
     * this class goes through the static DebugLogger methods.
     */
    private static DebugLogger logger;

    /**
     * Base URL for provisioning requests, stored by setHostName after tokenServerUrl has rewritten
     * it; it is public, so it can also be read or written directly as a field.
     */
    public String provisioningHost;
    /**
     * Base URL for token server requests. setupVTap appends "/time" to it to build the trusted
     * time server URL, so it should be set through setHostName before setupVTap; a null value is
     * appended as the text "null".
     */
    public String vtapHost;
    /**
     * Written in this class only by setPKIHostName, after the same tokenServerUrl rewriting as the
     * other hosts.
     */
    public String pkiHost;
    /**
     * Stored verbatim by setThreatIntelligenceServerURL, without the host rewriting that
     * tokenServerUrl applies to the other hosts, and copied into the configuration's
     * threatIntelligenceUrl during setupVTap.
     */
    public String threatIntelServerUrl;
    /**
     * Holds the DeviceChecker from the most recent checkDeviceCompatibility or sendDeviceInfo
     * call; each of those calls replaces it with a fresh checker.
     */
    private DeviceChecker deviceChecker;
    /**
     * Replaced with a new ProvisioningManager by every firmware and provisioning call, so only the
     * latest one is kept.
     */
    private ProvisioningManager tokenProvisioner;
    /**
     * Replaced with a new OtpGenerator by each OTP generation call that passes its input checks;
     * the methods work with their local copy, so this field only keeps the last generator.
     */
    private OtpGenerator otpGenerator;
    private Context context;
    /**
     * Builder handed to setupVGuard. It is set by setConfiguration, and logBuilderConfig creates
     * one with defaults when it is still null, so setupVTap never passes null.
     */
    private VGuardFactory.Builder vguardBuilder;
    /**
     * Recreated by every alias-based key and certificate call; those calls use only its context,
     * to reach the pkiTAInterface singleton and the diagnostic logger.
     */
    private CertStore certStore;
    /**
     * Digit count for generated OTPs, also used as the zero-padding width of the returned OTP
     * text. setOtpLength accepts only 6, 7 or 8 and is the only place in this class that changes
     * the default of 8.
     */
    private int otpLength = 8;
    /**
     * Web service timeout in milliseconds, public and defaulting to 15000. setTimeout clamps it to
     * 15000–60000, and getTimeout reports it in whole seconds.
     */
    public int timeoutMillis = 15000;

    /**
     * Private so that instances come only from getInstance.
     */
    private VTapManager()
    {
    }

    /**
     * Returns the shared instance, building it on the first call. On every call, including the
     * first, it rebinds the instance's context to the argument and refreshes core from
     * ConfigurationManager.getInstance, so later methods use the last caller's context. Calling it
     * after onDestroy creates a fresh instance with default field values.
     */
    public static VTapManager getInstance(Context context)
    {
        // One-time start-up work runs only while no instance exists: the diagnostic log database
        // is trimmed, a start marker is written and the build information is logged.
        if (instance == null)
        {
            instance = new VTapManager();
            DiagnosticLogger diagnosticLogger = DiagnosticLogger.getInstance(context);
            // A short-lived LogDatabaseHelper trims old log rows and is closed at once. This
            // happens before the start marker below is written, so the trim cannot remove that
            // marker.
            LogDatabaseHelper dao = new LogDatabaseHelper(diagnosticLogger.context);
            dao.trimOldLogs();
            dao.close();
            DiagnosticLogger.getInstance(context).log("---VTAP MAIN LOG START---", false);
            // Ensures DebugLogger's static instance exists before its static vosWrapper is set and
            // used for the build-info entry below.
            if(DebugLogger.instance == null)
            {
                DebugLogger.instance = new DebugLogger();
            }
            DebugLogger.vosWrapper = VosWrapper.getInstance(context);
            // The build metadata is gathered into a JSONObject. put can throw the checked
            // JSONException, which is only printed, so the object is still logged with whatever
            // keys were added before the failure.
            JSONObject buildInfo = new JSONObject();
            try
            {
                buildInfo.put("SmartTokenVersion", "4.9.1.8");
                // Evaluates to "RELEASE"; setupVTap logs the product flavor with the same
                // upper-casing.
                buildInfo.put("buildType", "release".toUpperCase());
                buildInfo.put("gitHash", "b9e3357b");
                buildInfo.put("builtDateTime", "December 13 2023 at 05:41:02");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            // The JSON object fills the "%s" format argument, so its text form appears in one log
            // line at the error level, under the fixed, space-padded tag strings.
            DebugLogger.vosWrapper.log(LogLevel.LOG_LEVEL_ERROR, (short) 3, "Smart Token   ", "VTapManager             ", "META-INF ", "%s", buildInfo);
        }

        // Runs on every call, so the instance's context always follows the latest caller.
        instance.context = context;
        // Refreshing core here also restores it after onDestroy has nulled it.
        core = ConfigurationManager.getInstance(context);

        if(DebugLogger.instance == null)
        {
            DebugLogger.instance = new DebugLogger();
        }
        // The VosWrapper behind DebugLogger is rebound to the current context on every call, in
        // step with the context update above.
        DebugLogger.vosWrapper = VosWrapper.getInstance(context);
        logger = DebugLogger.instance;
        return instance;
    }

    /**
     * Writes one message, prefixed with "pkiDeRegister, ", to both the diagnostic log and the
     * debug error log; the deregistration checks use it.
     */
    private void logDeregister(String message)
    {
        DiagnosticLogger.getInstance(context).log("pkiDeRegister, " + message, true);
        DebugLogger.error("VTapManager             ", "Misc     ", "pkiDeRegister, " + message, true);
    }

    /**
     * Tells deregisterToken whether the given serial is a usable PKI token: provisioning must be
     * done, the serial must be non-empty and its type must be PKI. Each failed check logs its
     * reason and returns false. The serial must be non-null, because equalsIgnoreCase is called on
     * it directly.
     */
    private boolean isPkiTokenReady(String tokenSerialNo)
    {
        // When provisioning is not done, the logged reason is only the code "41013", the same code
        // deregisterToken then returns.
        if (!isProvisioningDone())
        {
            logDeregister("41013");
            return false;
        }

        //verify token value
        if (tokenSerialNo.equalsIgnoreCase(""))
        {
            logDeregister("token is empty"
                    + " - pkiTokenSerial:" + tokenSerialNo);
            return false;
        }

        // getTokenType yields UNKNOWN_TOKEN when core is null, so a missing configuration also
        // fails this check.
        TokenType tokenType = getTokenType(tokenSerialNo);
        if (tokenType != TokenType.PKI)
        {
            logDeregister("token type is wrong"
                    + " - tokenType:" + tokenType.getValue());
            return false;
        }
        return true;
    }

    /**
     * Logs a CSR validation failure. The message is passed to TextUtil.sendPairThenReset together
     * with the diagnostic logger; the builder it returns, with the message appended, is written as
     * an info entry under the PKI Flow category.
     */
    private void logCsrFailure(String message)
    {
        DebugLogger.info(
                "VTapManager             ",
                "PKI Flow ",
                TextUtil.sendPairThenReset("generateCsrAndSend - ", message, DiagnosticLogger.getInstance(context), true,
                        "generateCsrAndSend - pkiTokenSerial: ").append(message).toString(),
                true);
    }

    /**
     * Decodes up to three PEM certificates from the list into DER bytes and stores them in the TA
     * under keyAlias. The TA code is logged raw and then reduced to two outcomes: 30000 becomes
     * 42008 and any other value becomes 42009.
     */
    @Override
    public int addCertWithAlias(ArrayList certificateChain, int keyAlias)
    {
        int status = 0;

        certStore = new CertStore(context);

        ArrayList tempCerts = new ArrayList();
        // The TA always receives exactly three entries. Missing list positions and strings that do
        // not match the PEM pattern become empty byte arrays, and list items after the third are
        // ignored; for a two-item chain the list sent is [der0, der1, empty].
        for (int i = 0; i < 3; i++)
        {
            byte[] pemCert = new byte[0];
            // (?s) lets the dots cross line breaks. With matches() on the trimmed text, the group
            // captures everything between the dashes that close the BEGIN line and the dashes that
            // open the END line, which is the Base64 body with its line breaks.
            Pattern CERT_PATTERN = Pattern.compile ("(?s)-{5}.*?-{5}(.*?)-{5}.*?-{5}");
            // Items are cast to String, so the list must hold strings or null; any other type
            // throws ClassCastException here.
            String certText = i < certificateChain.size() ? (String) certificateChain.get(i) : null;
            if(certText != null)
            {
                Matcher m = CERT_PATTERN.matcher(certText.trim());
                if(m.matches())
                {
                    // Base64.decode throws IllegalArgumentException on malformed input, and
                    // nothing in this method catches it.
                    pemCert = Base64.decode(m.group(1), Base64.DEFAULT);
                }
            }
            tempCerts.add(pemCert);
        }

        // certStore was just created from context, so the TA singleton is looked up with the
        // current context.
        status = pkiTAInterface.getInstance(certStore.context).addCertWithAlias(tempCerts, keyAlias);

        // In the failure branch the raw TA status is logged before it is replaced, so the log
        // keeps the TA's own code while the caller only sees 42009.
        if(status == 30000)
        {
            status = 42008;
            DiagnosticLogger.getInstance(certStore.context).log("addCertWithAlias: 42008", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("addCertWithAlias: "+status, true);
            status = 42009;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "addCertWithAlias: " + status, true);

        return status;
    }

    /**
     * Changes the token PIN through the TA that matches the token type. The serial must be 10
     * characters, and both PINs must be exactly six digits and differ. Results: 40900 on success,
     * 40902 for -30401, 40802 for -30303, 40901 for several failures, 41011 for invalid PINs, and
     * the raw TA value for any code the switch does not list.
     */
    @Override
    public int changeTokenPIN(String oldPin, String newPin, String tokenSerialNo)
    {
        //verify token value
        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        // Returned only when core is null; every other path overwrites it with result.
        int status = 40901;

        if(core != null)
        {
            int result = 41011;
            // Both PINs must be non-null, because their lengths are read before any null check.
            int oldPinLength = oldPin.length();
            // Example: changing "123456" to "654321" passes. Changing "123456" to "123456",
            // "12345" or "12345a" fails and leaves result at 41011.
            int newPinLength = newPin.length();

            //verify pin length/format
            if (6 == oldPinLength && 6 == newPinLength && !oldPin.equals(newPin) && oldPin.matches("[0-9]+") && newPin.matches("[0-9]+"))
            {
                // A non-zero handle has to be released after use; the release after the switch
                // runs on the one path that obtains a handle.
                long handle = ConfigurationManager.taWrapper.getVmHandle();

                if (handle != 0L)
                {
                    TokenType tokenType = core.getTokenType(tokenSerialNo);

                    if(tokenType == TokenType.OTP)
                    {
                        result = vtapTAInterface.getInstance(core.context).changePin(handle, oldPin, newPin);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("vtapTA changePin : ", result, DiagnosticLogger.getInstance(core.context), true, "changePin - OTP: "), result, "ConfigurationManager    ", "Misc     ", true);
                    }
                    else if(tokenType != TokenType.PKI)
                    {
                        result = 40901;
                    }
                    else
                    {
                        result = pkiTAInterface.getInstance(core.context).pkiChangeTokenPin(handle, oldPin, newPin);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcTA changePin : ", result, DiagnosticLogger.getInstance(core.context), true, "changePin - PKI: "), result, "ConfigurationManager    ", "Misc     ", true);
                    }
                    // Values not listed here, such as unexpected negative codes, fall through the
                    // switch and are returned unchanged.
                    switch (result)
                    {
                        // -30402 and -30301 both map to 40901, the same code used for unknown
                        // token types and a missing handle, so callers cannot tell these cases
                        // apart.
                        case -30402:
                            result = 40901;
                            break;
                        case -30401:
                            result = 40902;
                            break;
                        case -30303:
                            result = 40802;
                            break;
                        case -30301:
                            result = 40901;
                            break;
                        // 30000 is treated as success throughout this class.
                        case 30000:
                            result = 40900;
                            break;
                    }

                    // Released after the translation; the handle is not needed once the TA call
                    // has returned, so this ordering affects only logging.
                    ConfigurationManager.taWrapper.releaseVmHandle();
                    TextUtil.sendMessage(" *** changePin : changePinResult: ", result, DiagnosticLogger.getInstance(core.context), true);
                }
                else
                {
                    // With a zero handle no TA call is made, and the change is reported as 40901.
                    DiagnosticLogger.getInstance(core.context).log(" *** changePin : Invalid vmHandle: " + handle, true);
                    DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong("changePin - Invalid vmHandle: ", handle), true);
                    result = 40901;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** changePin : Invalid Input", true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ", "changePin - Invalid Input", true);
            }

            DebugLogger.info("ConfigurationManager    ", "Misc     ", "changePin - Result: " + result, false);
            status = result;
        }

        return status;
    }

    /**
     * Decides whether this device model is allowed. A stored status is reused unless it is 0 or
     * 40301; otherwise the server device list is fetched, parsed and the model looked up:
     * blacklist gives 40301, whitelist 40300, neither 40302, and an unusable list 40303. Any
     * status other than 40303 is stored under DEVICE_CHECK_STATUS.
     */
    @Override
    public int checkDeviceCompatibility()
    {
        DeviceChecker checker = new DeviceChecker(context);
        // The checker is also kept in the deviceChecker field.
        deviceChecker = checker;
        DiagnosticLogger.getInstance(checker.context).log("checkDeviceCompatibility", true);
        // Status from an earlier run. Stored values other than 0 and 40301 skip the whole check
        // and are reported and returned as stored.
        int status = checker.getStoredStatus();
        TextUtil.sendMessage("checkDeviceCompatibility : Device Check Already Run Result :", status, DiagnosticLogger.getInstance(checker.context), true);
        if (status == 0 || status == 40301)
        {
            // Build.MODEL is the value looked up with contains in the checker's lists below.
            checker.deviceModel = Build.MODEL;
            DiagnosticLogger.getInstance(checker.context).log("checkDeviceCompatibility : Current Device Model :" + checker.deviceModel, true);
            String deviceList = new VTapServerRequestHandler(checker.context).getDeviceList();
            // The request handler reports some failures as code strings in place of a list. These
            // three codes are returned at once, which skips classification, storage and the final
            // report.
            if (deviceList != null && deviceList.equalsIgnoreCase("41132"))
            {
                return 41132;
            }
            boolean parsed;
            if (deviceList != null && !deviceList.isEmpty())
            {
                // Comparisons are case-insensitive, which for these digit strings is the same as
                // equals.
                if ("41012".equalsIgnoreCase(deviceList))
                {
                    return 41012;
                }
                if ("40303".equalsIgnoreCase(deviceList))
                {
                    return 40303;
                }
                // Only a successful parse lets classification run; a failed parse falls through to
                // 40303 below.
                parsed = checker.parseDeviceList(deviceList);
                DiagnosticLogger.getInstance(checker.context).log("checkDeviceCompatibility : Parse Json Device List Status :" + parsed, true);
                DebugLogger.info("DeviceManager           ", "Misc     ",
                        "checkDeviceCompatibility - Parse Json Device List Status: " + parsed, true);
            }
            else
            {
                parsed = false;
            }
            if (parsed)
            {
                // The blacklist is checked first, so a model present in both lists is treated as
                // blacklisted.
                if (checker.blacklist.contains(checker.deviceModel))
                {
                    // The result of sending the device info is ignored; the status depends only on
                    // list membership.
                    checker.sendDeviceInfo("blacklist", 0);
                    status = 40301;
                }
                else
                {
                    String listType;
                    if (checker.whitelist.contains(checker.deviceModel))
                    {
                        status = 40300;
                        listType = "whitelist";
                    }
                    else
                    {
                        status = 40302;
                        listType = "greylist";
                    }
                    checker.sendDeviceInfo(listType, 0);
                }
            }
            else
            {
                // With no list or an unparsable list the status is 40303. That status is not
                // stored, so the next call asks the server again.
                status = 40303;
            }
            // A blacklisted result is stored as 40301, and a stored 40301 is checked again on the
            // next call, so a model later dropped from the blacklist can get a new status.
            if (status != 40303)
            {
                SecureStorage storage = new SecureStorage(checker.context);
                String statusValue = String.valueOf(status);
                try
                {
                    // Stored as decimal text under DEVICE_CHECK_STATUS.
                    storage.store.put("DEVICE_CHECK_STATUS", statusValue);
                }
                catch (VGException vge)
                {
                    // A storage failure is only logged; the computed status is still returned.
                    storage.logError("PUT", vge);
                }
            }
        }
        TextUtil.reportEvent(TextUtil.sendMessageThenReset("checkDeviceCompatibility : Device Check Status:", status, DiagnosticLogger.getInstance(checker.context), true,
                "checkDeviceCompatibility - Status: "), status, "DeviceManager           ", "Misc     ", true);
        return status;
    }

    /**
     * Verifies a six-digit PIN against the token's TA, passing verifyAll through unchanged; the
     * serial must be 10 characters. Results: 40800 on success; 40802 for -30303; 40801 for -30401,
     * -30402, -30301, unknown token types and a missing handle; 41011 for a malformed PIN.
     * Unmapped TA codes are returned as they are.
     */
    @Override
    public int checkTokenPIN(String pin, boolean verifyAll, String tokenSerialNo)
    {
        //verify token value
        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        // Returned only when core is null.
        int status = 40801;

        if(core != null)
        {
            // Stays 41011 when the PIN is not exactly six digits, for example "12345" or
            // "1234567"; pin must be non-null, because its length is read directly.
            int checkPinResult = 41011;
            //verify pin length/format
            if (6 == pin.length() && pin.matches("[0-9]+"))
            {
                long handle = ConfigurationManager.taWrapper.getVmHandle();

                if (handle != 0L)
                {
                    TokenType tokenType = core.getTokenType(tokenSerialNo);
                    if (tokenType == TokenType.OTP)
                    {
                        checkPinResult = vtapTAInterface.getInstance(core.context).checkPin(handle, pin, verifyAll);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("vtapTA checkPin : ", checkPinResult, DiagnosticLogger.getInstance(core.context), true, "checkPin - OTP: "), checkPinResult, "ConfigurationManager    ", "Misc     ", true);
                    }
                    else if (tokenType != TokenType.PKI)
                    {
                        checkPinResult = 40801;
                    }
                    else
                    {
                        checkPinResult = pkiTAInterface.getInstance(core.context).pkiCheckTokenPin(handle, pin, verifyAll);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcTA checkPin : ", checkPinResult, DiagnosticLogger.getInstance(core.context), true, "checkPin - PKI: "), checkPinResult, "ConfigurationManager    ", "Misc     ", true);
                    }
                    // Three different TA failures collapse to 40801, so callers can distinguish
                    // only success, lock and generic failure.
                    switch (checkPinResult)
                    {
                        case -30402:
                        case -30401:
                            checkPinResult = 40801;
                            break;

                        case -30303:
                            checkPinResult = 40802;
                            break;

                        case -30301:
                            checkPinResult = 40801;
                            break;

                        case 30000:
                            checkPinResult = 40800;
                            break;
                    }

                    TextUtil.sendMessage(" *** checkPin : checkPinResult: ", checkPinResult, DiagnosticLogger.getInstance(core.context), true);
                    // Released after logging; the handle is not used once the TA call has
                    // returned.
                    ConfigurationManager.taWrapper.releaseVmHandle();
                }
                else
                {
                    DiagnosticLogger.getInstance(core.context).log(" *** checkPin : Invalid vmHandle: " + handle, true);
                    DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong("checkPin - *** Invalid vmHandle: ", handle), true);
                    checkPinResult = 40801;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** checkPin : Invalid input", true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ", "checkPin - *** Invalid input", true);
            }

            DebugLogger.info("ConfigurationManager    ", "Misc     ", "checkPin - CheckPinResult: " + checkPinResult, false);
            status = checkPinResult;
        }

        return status;
    }

    /**
     * Delegates to VGuard's clearVOSTrustedStorage, and returns false without doing anything when
     * core or its vGuard is null.
     */
    @Override
    public boolean clearVOSTrustedStorage()
    {
        if(core != null)
        {
            VGuard vGuardManager = core.vGuard;
            if (vGuardManager != null)
            {
                return vGuardManager.clearVOSTrustedStorage();
            }
        }

        return false;
    }

    /**
     * Stores a first six-digit PIN in the TA for the token's type. Results: 40700 on success;
     * 40702 for -30403; 40802 for -30303; 40701 for -30402, -30301, unknown types and a missing
     * handle; 41011 for malformed input; raw TA codes otherwise.
     */
    @Override
    public int createTokenPIN(String pin, String tokenSerialNo)
    {
        //verify token value
        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        // Returned only when core is null.
        int status = 40701;

        if(core != null)
        {
            // Stays 41011 when the PIN is not six digits; pin must be non-null, because its length
            // is read without a check.
            int result = 41011;
            //verify pin length/format
            if (pin.length() == 6 && pin.matches("[0-9]+"))
            {
                long handle = ConfigurationManager.taWrapper.getVmHandle();

                if (handle != 0L)
                {
                    TokenType tokenType = core.getTokenType(tokenSerialNo);

                    if(tokenType == TokenType.OTP)
                    {
                        result = vtapTAInterface.getInstance(core.context).storeUserPin(handle, pin);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("vtapTA createPin : ", result, DiagnosticLogger.getInstance(core.context), true, "createPin - otpTA: "), result, "ConfigurationManager    ", "PKI Flow ", true);
                    }
                    else if(tokenType != TokenType.PKI)
                    {
                        result = 40701;
                    }
                    else
                    {
                        result = pkiTAInterface.getInstance(core.context).pkiStoreTokenPin(handle, pin);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcTA createPin : ", result, DiagnosticLogger.getInstance(core.context), true, "createPin - pkiTA: "), result, "ConfigurationManager    ", "PKI Flow ", true);
                    }
                    // -30403 is mapped only here, to 40702; the check and change methods do not
                    // list it.
                    switch (result)
                    {
                        case -30403:
                            result = 40702;
                            break;

                        case -30402:
                            result = 40701;
                            break;

                        case -30303:
                            result = 40802;
                            break;

                        case -30301:
                            result = 40701;
                            break;

                        case 30000:
                            result = 40700;
                            break;
                    }

                    // Released on the only path that obtained a non-zero handle.
                    ConfigurationManager.taWrapper.releaseVmHandle();
                    TextUtil.sendMessage("pkcTA storeUserPinResult : ", result, DiagnosticLogger.getInstance(core.context), true);
                }
                else
                {
                    DiagnosticLogger.getInstance(core.context).log(" *** createPin : Invalid vmHandle: " + handle, true);
                    DebugLogger.error("ConfigurationManager    ", "PKI Flow ", TextUtil.concatWithLong("createPin - *** Invalid vmHandle: ", handle), true);
                    result = 40701;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** createPin : Invalid input", true);
                DebugLogger.error("ConfigurationManager    ", "PKI Flow ", "createPin - *** Invalid input", true);
            }

            DebugLogger.info("ConfigurationManager    ", "PKI Flow ", "createPin - pkiTA storeUserPinResult: " + result, true);
            status = result;
        }

        return status;
    }

    /**
     * Deletes the certificate stored under keyAlias in the TA. 30000 becomes 42012 and any other
     * TA code 42013, while the raw code stays in the diagnostic log.
     */
    @Override
    public int deleteCertWithAlias(int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).deleteCertWithAlias(keyAlias);

        if(status == 30000)
        {
            status = 42012;
            DiagnosticLogger.getInstance(certStore.context).log("deleteCertWithAlias: 42012", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("deleteCertWithAlias: "+status, true);
            status = 42013;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "deleteCertWithAlias: " + status, true);

        return status;
    }

    /**
     * Deletes the ECC key under keyAlias in the TA: 30000 becomes 42002, anything else 42003.
     */
    @Override
    public int deleteEccKeyWithAlias(int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).deleteEccKeyWithAlias(keyAlias);

        if(status == 30000)
        {
            status = 42002;
            DiagnosticLogger.getInstance(certStore.context).log("deleteEccKeyWithAlias: 42002", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("deleteEccKeyWithAlias: "+status, true);
            status = 42003;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "deleteEccKeyWithAlias: " + status, true);

        return status;
    }

    /**
     * Removes the stored value for dataTag from SecureStorage. It returns 41019 whenever core
     * exists, even if the removal threw, because the VGException is only logged; it returns 41018
     * when core is null.
     */
    @Override
    public int disableAdditionalData(AdditionDataType dataTag)
    {
        if (null != core)
        {
            // The storage key comes from the same ConfigurationManager.getAdditionDataKey that
            // getAdditionalData uses, so this removes the entry that method reads.
            String key = ConfigurationManager.getAdditionDataKey(dataTag);
            SecureStorage storage = new SecureStorage(core.context);
            try
            {
                storage.store.remove(key);
            }
            catch (VGException vge)
            {
                storage.logError("REMOVE", vge);
            }
            return 41019;
        }

        return 41018;
    }

    /**
     * Signs bytes with the key under keyAlias through the TA's SHA-1 ECC routine. Returns a
     * two-item list: first whatever the TA returned, then an Integer status, 42004 when the TA's
     * out-parameter code is 30000 and 42005 otherwise.
     */
    @Override
    public ArrayList eccSha1SignWithAlias(byte[] bytes, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList returnList = new ArrayList();
        // One-element array used as an out-parameter; the TA writes its result code into
        // errorCode[0].
        int[] errorCode = {0};
        returnList.add(pkiTAInterface.getInstance(certStore.context).eccSha1SignWithAlias(bytes, keyAlias, errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccSha1SignWithAlias: 42004", true);
            status = 42004;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("eccSha1SignWithAlias: ").append(errorCode[0]).toString(), true);
            status = 42005;
        }
        returnList.add(status);

        // The reported value is the raw TA code, not the mapped 42004 or 42005 status.
        TextUtil.reportEvent(new StringBuilder().append("eccSha1SignWithAlias: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return returnList;
    }

    /**
     * Verifies a signature with the key under keyAlias through the SHA-1 ECC routine; the two byte
     * arrays are passed to the TA in the order received. 30000 becomes 42006, any other code
     * 42007.
     */
    @Override
    public int eccSha1VerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).eccSha1VerifyWithAlias(sigByte, rsaSignature, keyAlias);

        if(status == 30000)
        {
            status = 42006;
            DiagnosticLogger.getInstance(certStore.context).log("eccSha1VerifyWithAlias: 42006", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccSha1VerifyWithAlias: "+status, true);
            status = 42007;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "eccSha1VerifyWithAlias: " + status, true);
        return status;
    }

    /**
     * Same flow as the SHA-1 variant but through the TA's SHA-256 routine; the list is [TA result,
     * 42004 or 42005]. The status codes are shared with the other sign methods, so they do not
     * show which routine ran.
     */
    @Override
    public ArrayList eccSha256SignWithAlias(byte[] bytes, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList returnList = new ArrayList();
        int[] errorCode = {0};
        returnList.add(pkiTAInterface.getInstance(certStore.context).eccSha256SignWithAlias(bytes, keyAlias, errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccSha256SignWithAlias: 42004", true);
            status = 42004;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("eccSha256SignWithAlias: ").append(errorCode[0]).toString(), true);
            status = 42005;
        }
        returnList.add(status);

        TextUtil.reportEvent(new StringBuilder().append("eccSha256SignWithAlias: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return returnList;
    }

    /**
     * SHA-256 counterpart of the verify call: 30000 becomes 42006, anything else 42007.
     */
    @Override
    public int eccSha256VerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).eccSha256VerifyWithAlias(sigByte, rsaSignature, keyAlias);

        if(status == 30000)
        {
            status = 42006;
            DiagnosticLogger.getInstance(certStore.context).log("eccSha256VerifyWithAlias: 42006", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccSha256VerifyWithAlias: "+status, true);
            status = 42007;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "eccSha256VerifyWithAlias: " + status, true);
        return status;
    }

    /**
     * Signs through the TA's plain ECC routine, with the same result list shape and the same
     * 42004/42005 statuses as the hashed variants.
     */
    @Override
    public ArrayList eccSignWithAlias(byte[] bytes, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList returnList = new ArrayList();
        int[] errorCode = {0};
        returnList.add(pkiTAInterface.getInstance(certStore.context).eccSignWithAlias(bytes, keyAlias, errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccSignWithAlias: 42004", true);
            status = 42004;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("eccSignWithAlias: ").append(errorCode[0]).toString(), true);
            status = 42005;
        }
        returnList.add(status);

        TextUtil.reportEvent(new StringBuilder().append("eccSignWithAlias: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return returnList;
    }

    /**
     * Plain ECC verify: 30000 becomes 42006, anything else 42007.
     */
    @Override
    public int eccVerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).eccVerifyWithAlias(sigByte, rsaSignature, keyAlias);

        if(status == 30000)
        {
            status = 42006;
            DiagnosticLogger.getInstance(certStore.context).log("eccVerifyWithAlias: 42006", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("eccVerifyWithAlias: "+status, true);
            status = 42007;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "eccVerifyWithAlias: " + status, true);
        return status;
    }

    /**
     * Generates a challenge-response OTP for the provisioned OTP token. The challenge must be 1 to
     * 40 decimal digits and is sent to the TA in hexadecimal. Returns [otp, expiry] on success,
     * [code, ""] for any checked failure, and null when no VM handle is available.
     */
    @Override
    public ArrayList generateCR(String challenge)
    {
        String tokenSerialNo = getTokenSerial();
        // Requires finished provisioning, a non-empty OTP serial and an OTP token type; otherwise
        // the method returns ["41013", ""].
        if (isProvisioningDone() && !tokenSerialNo.equalsIgnoreCase("")
                && getTokenType(tokenSerialNo) == TokenType.OTP)
        {
            // The challenge must be non-null, digits only and 1 to 40 characters long: "00123" is
            // accepted, while "12a" or a 41-digit string is not.
            if (null != challenge && !challenge.isEmpty() && challenge.length() != 0 && challenge.matches("[0-9]+") && challenge.length() <= 40)
            {
                OtpGenerator generator = new OtpGenerator(context);
                otpGenerator = generator;
                // otpLength is read once, so the length requested from the TA and the padding
                // width below stay equal for this call.
                int length = otpLength;
                // The handle comes from the generator's own VosWrapper rather than
                // ConfigurationManager.taWrapper. It is released straight after the TA call, so no
                // branch below holds it.
                long vmHandle = generator.vosWrapper.getVmHandle();
                if (vmHandle != 0L)
                {
                    int[] expiry = {0};
                    // BigInteger parses the decimal digits and re-encodes them in base 16, and the
                    // hex length goes to the TA as well. For "255" the TA gets "ff" and 2; leading
                    // zeros are lost, so "0012" becomes "c".
                    String hexChallenge = new BigInteger(challenge).toString(16);
                    int generateCR = vtapTAInterface.getInstance(generator.context).generateCR(vmHandle, hexChallenge, hexChallenge.length(), expiry, length);
                    generator.vosWrapper.releaseVmHandle();
                    ArrayList returnList = new ArrayList();
                    // Positive values are the OTP itself; zero and negative values are error
                    // codes.
                    if (generateCR > 0)
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : CR OTP generation success", true);
                        DebugLogger.info("TransactionManager      ", "OTP Flow ", "generateCR - CR OTP generation success ", true);
                        // Zero-pads the OTP to otpLength digits: with length 8, an OTP of 4521
                        // becomes "00004521".
                        returnList.add(String.format("%0" + length + "d", Integer.valueOf(generateCR)));
                        // The TA fills expiry[0] as an out-parameter, and it is returned as text.
                        returnList.add(String.valueOf(expiry[0]));
                        return returnList;
                    }
                    // The error mapping runs in a fixed order. A code that is in timeFailureCodes
                    // and also equals a later literal is reported as 41010, because that test
                    // comes first.
                    if (generateCR == -30404)
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                                + ") VTAP_TA_UNSUPPORTED_MSG_LEN :VTap Error: (41005) VTAP_CR_UNSUPPORTED_MSG_LENGTH", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateCR -  TA Error: " + generateCR + " VTap Error: 41005", true);
                        returnList.add("41005");
                        returnList.add("");
                        return returnList;
                    }
                    if (generateCR == -30406)
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                                + ") VTAP_TA_UNSUPPORTED_OTP_LEN :VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateCR -  TA Error: " + generateCR + " VTap Error: 41008", true);
                        returnList.add("41008");
                        returnList.add("");
                        return returnList;
                    }
                    if (ErrorCodes.timeFailureCodes.contains(generateCR))
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                                + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES :VTap Error: (41010) VTAP_TIME_FAILURE", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateCR -  TA Error: " + generateCR + " VTap Error: 41010", true);
                        returnList.add("41010");
                        returnList.add("");
                        return returnList;
                    }
                    if (generateCR == -30303)
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                                + ") VTAP_TA_ERR_TA_LOCKED :VTap Error: (40802) VTAP_VOS_LOCKED", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateCR -  TA Error: " + generateCR + " VTap Error: 40802", true);
                        returnList.add("40802");
                        returnList.add("");
                        return returnList;
                    }
                    if (generateCR == -30302)
                    {
                        DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                                + ") INCORRECT_API_CALL_SEQUENCE :VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateCR -  TA Error: " + generateCR + " VTap Error: 41009", true);
                        returnList.add("41009");
                        returnList.add("");
                        return returnList;
                    }
                    DiagnosticLogger.getInstance(generator.context).log("generateCR : TA Error: (" + generateCR
                            + ") : VTap Error: (41004) VTAP_GENERATE_CR_FAILED", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateCR -  TA Error: " + generateCR + " VTap Error: 41004", true);
                    returnList.add("41004");
                    returnList.add("");
                    return returnList;
                }
                DiagnosticLogger.getInstance(generator.context).log("generateCR : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("TransactionManager      ", "OTP Flow ", TextUtil.concatWithLong("generateCR - Invalid vmHandle: ", vmHandle), true);
                // A missing VM handle yields null rather than a two-item list, so callers must
                // check for null before indexing.
                return null;
            }
            // A malformed challenge is reported as 41005, the same code as the TA's unsupported
            // message length error.
            ArrayList returnList = new ArrayList();
            returnList.add("41005");
            returnList.add("");
            return returnList;
        }
        // Without a provisioned OTP token the result is ["41013", ""].
        ArrayList returnList = new ArrayList();
        returnList.add("41013");
        returnList.add("");
        return returnList;
    }

    /**
     * Starts registration of a PKI function: generateCsr has the TA produce an ECC CSR and sends
     * it to the server. Functions 0 and 2 need a six-digit PIN, function 1 needs the PIN "0", and
     * other IDs are rejected with 41011. Returns 41013 unless a provisioned PKI token exists and
     * the function is not registered yet.
     */
    @Override
    public int generateCsrAndSend(final int functionID, final DistinguishedName distinguishedName, String pin, boolean freshCSR)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI && !isPKIFunctionRegistered(functionID))
        {
            // pin must be non-null, because isEmpty is called without a null check.
            if (pin.isEmpty())
            {
                logCsrFailure("pin is empty");
                return 41011;
            }
            // Checked before the function ID, so the PIN "0" passes this test for function 1.
            if(!pin.matches("[0-9]+"))
            {
                logCsrFailure("pin not matches [0-9]+");
                return 41011;
            }
            // All distinguished name fields are validated before anything is generated; the rules
            // are in isValidDistinguishedName.
            if (!isValidDistinguishedName(distinguishedName))
            {
                logCsrFailure("DistinguishedName verify failed");
                return 41011;
            }
            // Either id may be null; generateCsr then falls back from the user id to the device id
            // to the token serial for the subject.
            String userId = getRegisteredUserId();
            String deviceId = getRegisteredDeviceId();

            if(functionID != 0 && functionID != 2)
            {
                // Function 1 requires the literal PIN "0"; "00" or "000000" are rejected.
                if(functionID == 1)
                {
                    if(!"0".equalsIgnoreCase(pin))
                    {
                        logCsrFailure("incorrect pin");
                        return 41011;
                    }
                    return generateCsr(functionID, userId, deviceId, tokenId, distinguishedName, pin, freshCSR);
                }
                logCsrFailure("result: 41011");
                return 41011;
            }
            // Functions 0 and 2 both need exactly six digits.
            if(pin.length() != 6)
            {
                logCsrFailure("incorrect pin length");
                return 41011;
            }
            return generateCsr(functionID, userId, deviceId, tokenId, distinguishedName, pin, freshCSR);
        }
        return 41013;
    }

    /**
     * Synchronous registration of a PKI function. A download left pending from an earlier attempt
     * is resumed first, and if it completes with 41112 the method returns 41100 without a new CSR.
     * Otherwise it validates input, generates and sends a CSR and runs the certificate download:
     * 41100 only when that download ends with 41112, else 41101. Invalid input gives 41011, an
     * unsuitable token 41013.
     */
    @Override
    public int generateCsrAndSendSync(int functionID, final DistinguishedName distinguishedName, String pin, boolean freshCSR)
    {
        String tokenId = getPKITokenSerial();
        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI && !isPKIFunctionRegistered(functionID))
        {
            int downloadCertResult;
            // Resuming runs only when the tracker marks the download as synced or a certificate
            // file already exists for this function; otherwise 41113 is set so the CSR path below
            // runs.
            if (!tracker.isDownloadSynced(tokenId, functionID) && !core.hasCertFile(tokenId, functionID))
            {
                downloadCertResult = 41113;
            }
            else
            {
                TextUtil.reportEvent(TextUtil.sendMessageThenReset("resume download sync function :", functionID, DiagnosticLogger.getInstance(context), true,
                        "generateCsrAndSendSync - resume download sync function: "), functionID, "VTapManager             ",
                        "PKI Flow ", true);
                downloadCertResult = downloadCertSync(tokenId, functionID);
            }
            int result;
            // Any result other than 41112 from the resume step falls through to a fresh CSR
            // attempt.
            if (downloadCertResult != 41112)
            {
                String userId = getRegisteredUserId();
                String deviceId = getRegisteredDeviceId();
                // Applies the same PIN rules as generateCsrAndSend in one expression. && binds
                // tighter than ||, so the request is rejected unless (0, six digits), (2, six
                // digits) or (1, "0") holds: function 2 with "123456" passes, function 1 with
                // "123456" is rejected.
                if (null == pin || pin.isEmpty()
                        || !pin.matches("[0-9]+")
                        || !isValidDistinguishedName(distinguishedName)
                        || (functionID != 0 || pin.length() != 6)
                        && (functionID != 2 || pin.length() != 6)
                        && (functionID != 1 || !"0".equalsIgnoreCase(pin)))
                {
                    return 41011;
                }
                int csrResult;
                // With core null no CSR is generated and csrResult is 41101, so the final result
                // is 41101.
                if (core != null)
                {
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("generate csr sync function :", functionID, DiagnosticLogger.getInstance(context), true,
                            "generateCsrAndSendSync - generate csr sync function: "), functionID, "VTapManager             ",
                            "PKI Flow ", true);
                    ConfigurationManager configuration = core;
                    long vmHandle = ConfigurationManager.taWrapper.getVmHandle();
                    // Fixed 2048-byte buffer that the TA fills with length-prefixed fields; the TA
                    // also receives 2048 as its capacity.
                    byte[] csrBuffer = new byte[2048];
                    if (vmHandle != 0L)
                    {
                        String dnString;
                        // Subject value: the user id if set, else the device id, else the token
                        // serial.
                        if (!VTapUtils.isNullOrEmpty(userId))
                        {
                            dnString = distinguishedName.toString(userId);
                        }
                        else if (!VTapUtils.isNullOrEmpty(deviceId))
                        {
                            dnString = distinguishedName.toString(deviceId);
                        }
                        else
                        {
                            dnString = distinguishedName.toString(tokenId);
                        }
                        DiagnosticLogger diagnosticLogger = DiagnosticLogger.getInstance(configuration.context);
                        String authCertChain = "";
                        DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                                TextUtil.sendPairThenReset("DistinguishedName : ", dnString, diagnosticLogger, true,
                                        "pkiGenerateCsrSync - DistinguishedName : ").append(dnString).toString(), true);
                        int generateCsrResult = pkiTAInterface.getInstance(configuration.context)
                                .pkiGenerateEccCsr(vmHandle, functionID, dnString, dnString.length(), pin, freshCSR, csrBuffer, 2048);
                        // Released right after generation, so the handle is not held during
                        // parsing or the network call.
                        ConfigurationManager.taWrapper.releaseVmHandle();
                        DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                                TextUtil.sendMessageThenReset("generateEccCsrResultSync : ", generateCsrResult, DiagnosticLogger.getInstance(configuration.context), true,
                                        "pkiGenerateCsrSync - generateEccCsrResultSync : ").append(generateCsrResult).toString(),
                                true);
                        // Trailing zero bytes are trimmed only to test for an empty result and for
                        // logging; the fields are parsed from the untrimmed buffer below.
                        String csr = new String(VTapUtils.trimTrailingZeros(csrBuffer));
                        DiagnosticLogger.getInstance(configuration.context).log("csr : " + csr + "\n csr length:" + csr.length(), true);
                        DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                                "pkiGenerateCsrSync - csr: " + csr + "csr length: " + csr.length(), true);
                        // Both are required: the TA code must be 30000 and the buffer must contain
                        // something other than zeros.
                        if (generateCsrResult == 30000 && !csr.isEmpty())
                        {
                            // buffer layout: [length][csr][length][signature][length][cert chain], lengths little-endian
                            byte[] lengthSpecifier1 = Arrays.copyOfRange(csrBuffer, 0, 4);
                            // Worked example of the layout: prefix bytes 10 00 00 00 read
                            // little-endian give 16, so csrEnd is 20. The CSR is then bytes 4–19,
                            // the signature length sits in bytes 20–23, and the signature starts
                            // at byte 24.
                            if (lengthSpecifier1.length == 4)
                            {
                                ByteBuffer buffer = ByteBuffer.wrap(lengthSpecifier1);
                                ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                                int csrEnd = buffer.order(order).getInt() + 4;
                                byte[] csrBytes = Arrays.copyOfRange(csrBuffer, 4, csrEnd);
                                String authCsr = new String(csrBytes);
                                int sigStart = csrEnd + 4;
                                byte[] lengthSpecifier2 = Arrays.copyOfRange(csrBuffer, csrEnd, sigStart);
                                if (lengthSpecifier2.length == 4)
                                {
                                    int sigEnd = ByteBuffer.wrap(lengthSpecifier2).order(order).getInt() + sigStart;
                                    // The signature bytes are Base64 encoded; trim drops the
                                    // trailing line break that Base64.DEFAULT adds.
                                    String authSig = Base64.encodeToString(Arrays.copyOfRange(csrBuffer, sigStart, sigEnd), Base64.DEFAULT).trim();
                                    int chainStart = sigEnd + 4;
                                    byte[] lengthSpecifier3 = Arrays.copyOfRange(csrBuffer, sigEnd, chainStart);
                                    if (lengthSpecifier3.length == 4)
                                    {
                                        int chainLength = ByteBuffer.wrap(lengthSpecifier3).order(order).getInt();
                                        // A zero or negative chain length leaves authCertChain as
                                        // "", and the CSR is still sent.
                                        if (chainLength > 0)
                                        {
                                            authCertChain = "-----BEGIN CERTIFICATE-----\n"
                                                    + Base64.encodeToString(Arrays.copyOfRange(csrBuffer, chainStart, chainLength + chainStart), Base64.DEFAULT)
                                                    .trim() + "-----END CERTIFICATE-----\n";
                                        }
                                    }
                                    // The server's code becomes csrResult; only 41100 leads on to
                                    // the download step.
                                    csrResult = new VTapServerRequestHandler(configuration.context)
                                            .pkiFunctionSendCsrSync(functionID, userId, deviceId, authCsr, authSig, authCertChain, tokenId);
                                }
                                else
                                {
                                    csrResult = 41101;
                                }
                            }
                            else
                            {
                                csrResult = 41101;
                            }
                        }
                        else
                        {
                            csrResult = 41101;
                        }
                    }
                    else
                    {
                        DiagnosticLogger.getInstance(configuration.context).log(" *** pkiGenerateCsr : Invalid vmHandle: " + vmHandle, true);
                        DebugLogger.error("ConfigurationManager    ", "PKI Flow ",
                                TextUtil.concatWithLong("pkiGenerateCsrSync - *** Invalid vmHandle: ", vmHandle), true);
                        csrResult = 41101;
                    }
                }
                else
                {
                    csrResult = 41101;
                }
                // Provisional success value; it is overwritten with 41101 below unless the
                // download ends with 41112.
                result = 41100;
                if (csrResult == 41100)
                {
                    // Download after a successful send; its outcome alone decides the final
                    // result.
                    downloadCertResult = downloadCertSync(tokenId, functionID);
                }
            }
            else
            {
                // Reached only when the resumed download returned 41112.
                result = 41100;
            }
            // A CSR failure leaves downloadCertResult at its earlier value, which is not 41112 on
            // this path, so any failure along the way ends as 41101.
            if (downloadCertResult != 41112)
            {
                result = 41101;
            }
            DebugLogger.info("VTapManager             ", "PKI Flow ", "generateCsrAndSendSync - Generate csr sync result: " + result, true);
            return result;
        }
        return 41013;
    }

    /**
     * Has the TA generate an ECC CSR under keyAlias for subjectName and returns a list. Success
     * with data gives [42000, csr, Base64 signature, PEM chain or ""]. Success with an all-zero
     * buffer gives [42000], and failure gives [42001].
     */
    @Override
    public ArrayList generateEccCsrWithAlias(String subjectName, int keyAlias)
    {
        certStore = new CertStore(context);

        ArrayList returnList = new ArrayList();
        int dataLen = 2048;
        byte[] returnedData = new byte[dataLen];

        int status = pkiTAInterface.getInstance(certStore.context).generateEccCsrWithAlias(subjectName, keyAlias,
                returnedData, dataLen);

        DebugLogger.info("PartnerCAManager        ", "PartnerCA",
                TextUtil.sendMessageThenReset("generateEccCsrWithAliasResult : ", status, DiagnosticLogger.getInstance(certStore.context), true,
                        "generateEccCsrWithAlias - Result: ").append(status).toString(), true);

        // Trimmed copy used only for the emptiness check; parsing below uses the untrimmed buffer.
        String csr = new String(VTapUtils.trimTrailingZeros(returnedData));
        Object lastItem;

        if(status == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("generateEccCsrWithAlias: 42000", true);
            DebugLogger.info("PartnerCAManager        ", "PartnerCA", "generateEccCsrWithAlias: 42000", true);
            returnList.add(Integer.valueOf(42000));

            // An all-zero buffer ends the method early, so the list holds only the status entry.
            boolean isCsrEmpty = csr.isEmpty();
            DiagnosticLogger.getInstance(certStore.context).log("isCsrEmpty:"+isCsrEmpty, true);
            if(isCsrEmpty)
            {
                return returnList;
            }

            // buffer layout: [length][csr][length][signature][length][cert chain], lengths little-endian
            byte[] lengthSpecifier = Arrays.copyOfRange(returnedData, 0, 4);

            String csrString = "";
            String signature = "";
            String certChain = "";

            if(lengthSpecifier.length == 4)
            {
                ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                // The little-endian length plus 4 gives the end of the CSR: a prefix of 200 means
                // CSR bytes 4–203, with the next prefix at 204–207.
                int csrEnd = ByteBuffer.wrap(lengthSpecifier).order(order).getInt() + 4;

                byte[] initCsrBytes = Arrays.copyOfRange(returnedData, 4, csrEnd);
                csrString = new String(initCsrBytes);

                int sigStart = csrEnd + 4;
                byte[] signatureLengthSpecifier = Arrays.copyOfRange(returnedData, csrEnd, sigStart);
                if(signatureLengthSpecifier.length == 4)
                {
                    int sigEnd = ByteBuffer.wrap(signatureLengthSpecifier).order(order).getInt() + sigStart;
                    // trim removes the line break that Base64.DEFAULT appends.
                    signature = Base64.encodeToString(Arrays.copyOfRange(returnedData, sigStart, sigEnd), Base64.DEFAULT).trim();

                    int chainStart = sigEnd + 4;
                    byte[] chainLengthSpecifier = Arrays.copyOfRange(returnedData, sigEnd, chainStart);
                    if(chainLengthSpecifier.length == 4)
                    {
                        int chainLength = ByteBuffer.wrap(chainLengthSpecifier).order(order).getInt();
                        // A chain length of 0 leaves certChain as "", so the list still has four
                        // items.
                        if(chainLength > 0)
                        {
                            certChain = "-----BEGIN CERTIFICATE-----\n"
                                    + Base64.encodeToString(Arrays.copyOfRange(returnedData, chainStart, chainLength + chainStart), Base64.DEFAULT).trim()
                                    + "-----END CERTIFICATE-----\n";
                        }
                    }
                }
            }

            returnList.add(csrString);
            returnList.add(signature);
            lastItem = certChain;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("generateEccCsrWithAlias: "+status, true);
            DebugLogger.info("PartnerCAManager        ", "PartnerCA", "generateEccCsrWithAlias: " + status, true);
            // Autoboxed to an Integer, so a failure yields [42001] with no empty placeholders.
            lastItem = 42001;
        }
        returnList.add(lastItem);

        return returnList;
    }

    /**
     * Generates a time-based OTP for the provisioned OTP token, passing timeStep and otpLength to
     * the TA. Returns [otp, expiry] on success, [code, ""] on checked failures, and null when no
     * VM handle is available.
     */
    @Override
    public ArrayList generateTOTP(int timeStep)
    {
        String tokenSerialNo = getTokenSerial();
        if (isProvisioningDone() && !tokenSerialNo.equalsIgnoreCase("")
                && getTokenType(tokenSerialNo) == TokenType.OTP)
        {
            OtpGenerator generator = new OtpGenerator(context);
            otpGenerator = generator;
            int length = otpLength;
            // The handle comes from the generator's VosWrapper and is released straight after the
            // TA call.
            long vmHandle = generator.vosWrapper.getVmHandle();
            if (vmHandle != 0L)
            {
                int[] expiry = {0};
                int generateTotp = vtapTAInterface.getInstance(generator.context).generateTotp(vmHandle, expiry, timeStep, length);
                generator.vosWrapper.releaseVmHandle();
                ArrayList returnList = new ArrayList();
                // Positive TA values are the OTP; they are zero-padded to otpLength digits, so 987
                // with length 6 becomes "000987".
                if (generateTotp > 0)
                {
                    DiagnosticLogger.getInstance(generator.context).log("generateTOTP : TOTP generation success", true);
                    DebugLogger.info("TransactionManager      ", "OTP Flow ", "generateTOTP - TOTP generation success:", true);
                    returnList.add(String.format("%0" + length + "d", Integer.valueOf(generateTotp)));
                    returnList.add(String.valueOf(expiry[0]));
                    return returnList;
                }
                // Mapping order: -30405 to 41003, -30406 to 41008, time failures to 41010, -30303
                // to 40802, -30302 to 41009, anything else to 41002.
                if (generateTotp == -30405)
                {
                    DiagnosticLogger.getInstance(generator.context).log("generateTOTP : TA Error: (" + generateTotp
                            + ") VTAP_TA_UNSUPPORTED_KEY_OPTION :VTap Error: (41003) VTAP_TOTP_UNSUPPORTED_KEY_OPTION", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 41003", true);
                    returnList.add("41003");
                    returnList.add("");
                    return returnList;
                }
                if (generateTotp == -30406)
                {
                    DiagnosticLogger.getInstance(generator.context).log("generateTOTP : TA Error: (" + generateTotp
                            + ") VTAP_TA_UNSUPPORTED_OTP_LEN :VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 41008", true);
                    returnList.add("41008");
                    returnList.add("");
                    return returnList;
                }
                if (ErrorCodes.timeFailureCodes.contains(generateTotp))
                {
                    DiagnosticLogger.getInstance(generator.context).log("generateTOTP : TA Error: (" + generateTotp
                            + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES :VTap Error: (41010) VTAP_TIME_FAILURE", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 41010", true);
                    returnList.add("41010");
                    returnList.add("");
                    return returnList;
                }
                if (generateTotp == -30303)
                {
                    DiagnosticLogger.getInstance(generator.context).log("generateTOTP : TA Error: (" + generateTotp
                            + ") VTAP_TA_ERR_TA_LOCKED :VTap Error: (40802) VTAP_VOS_LOCKED", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 40802", true);
                    returnList.add("40802");
                    returnList.add("");
                    return returnList;
                }
                // One logger lookup serves the last two branches.
                DiagnosticLogger diagnosticLogger = DiagnosticLogger.getInstance(generator.context);
                if (generateTotp == -30302)
                {
                    diagnosticLogger.log("generateTOTP : TA Error: (" + generateTotp
                            + ") INCORRECT_API_CALL_SEQUENCE :VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 41009", true);
                    returnList.add("41009");
                    returnList.add("");
                    return returnList;
                }
                diagnosticLogger.log("generateTOTP : TA Error: (" + generateTotp + ") : VTap Error: (41002) VTAP_GENERATE_TOTP_FAILED", true);
                DebugLogger.error("TransactionManager      ", "OTP Flow ",
                        "generateTOTP -  TA Error: " + generateTotp + " VTap Error: 41002", true);
                returnList.add("41002");
                returnList.add("");
                return returnList;
            }
            DiagnosticLogger.getInstance(generator.context).log("generateTOTP : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("TransactionManager      ", "OTP Flow ", TextUtil.concatWithLong("generateTOTP - Invalid vmHandle: ", vmHandle), true);
            // As in generateCR, a missing handle returns null instead of a list.
            return null;
        }
        // Without a provisioned OTP token the result is ["41013", ""].
        ArrayList returnList = new ArrayList();
        returnList.add("41013");
        returnList.add("");
        return returnList;
    }

    /**
     * Generates a transaction-signing OTP from a numeric message type and content. Both must be
     * digit strings and together at most 40 characters, and the joined text is sent to the TA in
     * hexadecimal. Returns [otp, expiry], [code, ""] for checked failures, or null when no VM
     * handle is available.
     */
    @Override
    public ArrayList generateTxS(String messageType, String messageContent)
    {
        String tokenSerialNo = getTokenSerial();
        if (isProvisioningDone() && !tokenSerialNo.equalsIgnoreCase("")
                && getTokenType(tokenSerialNo) == TokenType.OTP)
        {
            // Both parts must be non-null, non-empty and digits only; a failure here or in the
            // length check returns ["41007", ""].
            if (null != messageType && !messageType.isEmpty() && messageType.length() != 0
                    && null != messageContent && !messageContent.isEmpty() && messageContent.length() != 0
                    && messageType.matches("[0-9]+") && messageContent.matches("[0-9]+"))
            {
                int typeLength = messageType.length();
                // The limit applies to the sum of both lengths: 20 + 20 digits pass, 21 + 20 do
                // not.
                if (messageContent.length() + typeLength <= 40)
                {
                    OtpGenerator generator = new OtpGenerator(context);
                    otpGenerator = generator;
                    // The two parts are joined by TextUtil.concatTwo before the conversion.
                    String message = TextUtil.concatTwo(messageType, messageContent);
                    int length = otpLength;
                    long vmHandle = generator.vosWrapper.getVmHandle();
                    if (vmHandle != 0L)
                    {
                        int[] expiry = {0};
                        // Decimal to hex, as in generateCR: if the joined text is "01500",
                        // BigInteger gives 1500 and the TA receives "5dc" with length 3.
                        String hexMessage = new BigInteger(message).toString(16);
                        int generateTxs = vtapTAInterface.getInstance(generator.context)
                                .generateTxs(vmHandle, hexMessage, hexMessage.length(), expiry, length);
                        generator.vosWrapper.releaseVmHandle();
                        ArrayList returnList = new ArrayList();
                        if (generateTxs > 0)
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TxS OTP generation success", true);
                            DebugLogger.info("TransactionManager      ", "OTP Flow ", "generateTxs - TxS OTP generation success", true);
                            // Zero-padded to otpLength digits, like the other OTP methods.
                            returnList.add(String.format("%0" + length + "d", Integer.valueOf(generateTxs)));
                            returnList.add(String.valueOf(expiry[0]));
                            return returnList;
                        }
                        // TA error mapping: -30404 to 41007, -30406 to 41008, time failures to
                        // 41010, -30303 to 40802, -30302 to 41009, anything else to 41006.
                        if (generateTxs == -30404)
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                    + ") VTAP_TA_UNSUPPORTED_MSG_LEN : VTap Error: (41007) VTAP_TXS_UNSUPPORTED_MSG_LENGTH", true);
                            DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                    "generateTxs -  TA Error: " + generateTxs + " VTap Error: 41007", true);
                            returnList.add("41007");
                            returnList.add("");
                            return returnList;
                        }
                        if (generateTxs == -30406)
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                    + ") VTAP_TA_UNSUPPORTED_OTP_LEN : VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                            DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                    "generateTxs -  TA Error: " + generateTxs + " VTap Error: 41008", true);
                            returnList.add("41008");
                            returnList.add("");
                            return returnList;
                        }
                        if (ErrorCodes.timeFailureCodes.contains(generateTxs))
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                    + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES : VTap Error: (41010) VTAP_TIME_FAILURE", true);
                            DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                    "generateTxs -  TA Error: " + generateTxs + " VTap Error: 41010", true);
                            returnList.add("41010");
                            returnList.add("");
                            return returnList;
                        }
                        if (generateTxs == -30303)
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                    + ") VTAP_TA_ERR_TA_LOCKED : VTap Error: (40802) VTAP_VOS_LOCKED", true);
                            DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                    "generateTxs -  TA Error: " + generateTxs + " VTap Error: 40802", true);
                            returnList.add("40802");
                            returnList.add("");
                            return returnList;
                        }
                        if (generateTxs == -30302)
                        {
                            DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                    + ") INCORRECT_API_CALL_SEQUENCE : VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                            DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                    "generateTxs -  TA Error: " + generateTxs + " VTap Error: 41009", true);
                            returnList.add("41009");
                            returnList.add("");
                            return returnList;
                        }
                        DiagnosticLogger.getInstance(generator.context).log("generateTxs : TA Error: (" + generateTxs
                                + ") : VTap Error: (41006) VTAP_GENERATE_TXS_FAILED", true);
                        DebugLogger.error("TransactionManager      ", "OTP Flow ",
                                "generateTxs -  TA Error: " + generateTxs + " VTap Error: 41006", true);
                        returnList.add("41006");
                        returnList.add("");
                        return returnList;
                    }
                    DiagnosticLogger.getInstance(generator.context).log("generateTxs : Invalid vmHandle:" + vmHandle, true);
                    DebugLogger.error("TransactionManager      ", "OTP Flow ",
                            TextUtil.concatWithLong("generateTxs - Invalid vmHandle:", vmHandle), true);
                    return null;
                }
            }
            // Input failures share 41007 with the TA's unsupported message length error.
            ArrayList returnList = new ArrayList();
            returnList.add("41007");
            returnList.add("");
            return returnList;
        }
        ArrayList returnList = new ArrayList();
        returnList.add("41013");
        returnList.add("");
        return returnList;
    }

    /**
     * Reads the stored value for dataTag from SecureStorage under the key ConfigurationManager
     * derives; returns "" when core is null.
     */
    @Override
    public String getAdditionalData(AdditionDataType dataTag)
    {
        if (core != null)
        {
            String key = ConfigurationManager.getAdditionDataKey(dataTag);
            return new SecureStorage(core.context).get(key);
        }

        return "";
    }

    /**
     * Delegates to a new ProvisioningManager, which also replaces tokenProvisioner.
     */
    @Override
    public String[] getAllProvisionedTokens()
    {
        tokenProvisioner = new ProvisioningManager(context);
        return tokenProvisioner.getAllProvisionedTokens();
    }

    /**
     * Reads the PKI token's certificate file from a folder named after the token serial in the app
     * files directory. certType CERT_TYPE_ASP takes its file name from the stored authCertId
     * entry, every other type from vMessageCertId. Any IOException, including a missing file,
     * yields an empty array.
     */
    @Override
    public byte[] getCert(CertType certType)
    {
        String tokenId = getPKITokenSerial();
        SecureStorage storage = new SecureStorage(context);
        String certID = certType == CertType.CERT_TYPE_ASP ? "authCertId" : "vMessageCertId";
        // The file name is read from SecureStorage under "<serial>_authCertId" or
        // "<serial>_vMessageCertId".
        String certPath =
                context.getFilesDir() + "/" + tokenId + "/" + storage.get(tokenId + "_" + certID);
        File file = new File(certPath);

        try
        {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            // The file length, cast to int, sizes the array that a single read call fills.
            int fileLength = (int) file.length();
            byte[] bytesArray = new byte[fileLength];
            bufferedInputStream.read(bytesArray, 0, fileLength);
            bufferedInputStream.close();
            return bytesArray;
        }
        catch (IOException e)
        {
            DiagnosticLogger.getInstance(context).log("GetCertificateFile:" + e.getMessage(), true);
            DebugLogger.error("VTapManager             ", "Misc     ", "GetCertificateFile: " + e.getMessage(), true);
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Reads the list of certificate aliases from the TA and returns [TA result, status], with
     * 42016 when the out-parameter code is 30000 and 42017 otherwise.
     */
    @Override
    public ArrayList getCertAliases()
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList certAliases = new ArrayList();
        int[] errorCode = {0};

        certAliases.add(pkiTAInterface.getInstance(certStore.context).getCertAliases(errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("getCertAliases: 42016", true);
            status = 42016;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("getCertAliases: ").append(errorCode[0]).toString(), true);
            status = 42017;
        }

        certAliases.add(status);

        TextUtil.reportEvent(new StringBuilder().append("getCertAliases: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return certAliases;
    }

    /**
     * Reads the certificate stored under keyAlias and returns [TA result, status], with 42010 for
     * TA code 30000 and 42011 otherwise.
     */
    @Override
    public ArrayList getCertWithAlias(int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList certificateChain = new ArrayList();
        int[] errorCode = {0};

        certificateChain.add(pkiTAInterface.getInstance(certStore.context).getCertWithAlias(keyAlias, errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("getCertWithAlias: 42010", true);
            status = 42010;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("getCertWithAlias: ").append(errorCode[0]).toString(), true);
            status = 42011;
        }

        certificateChain.add(status);

        TextUtil.reportEvent(new StringBuilder().append("getCertWithAlias: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return certificateChain;
    }

    /**
     * Delegates to a new ProvisioningManager for the device fingerprint hash.
     */
    @Override
    public String getDFPHash()
    {
        tokenProvisioner = new ProvisioningManager(context);

        return tokenProvisioner.getDeviceFingerprintHash();
    }

    /**
     * Reads the key aliases from the TA and returns [TA result, status], with 42014 for 30000 and
     * 42015 otherwise.
     */
    @Override
    public ArrayList getKeyAliases()
    {
        int status = 0;
        certStore = new CertStore(context);

        ArrayList keyAliases = new ArrayList();
        int[] errorCode = {0};

        keyAliases.add(pkiTAInterface.getInstance(certStore.context).getKeyAliases(errorCode));

        if(errorCode[0] == 30000)
        {
            DiagnosticLogger.getInstance(certStore.context).log("getKeyAliases: 42014", true);
            status = 42014;
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log(TextUtil.startBuilder("getKeyAliases: ").append(errorCode[0]).toString(), true);
            status = 42015;
        }

        keyAliases.add(status);

        TextUtil.reportEvent(new StringBuilder().append("getKeyAliases: "), errorCode[0], "PartnerCAManager        ", "PartnerCA", true);
        return keyAliases;
    }

    /**
     * Same as the two-argument overload with bSendSMS false.
     */
    @Override
    public int getLoadAckTokenFirmware(ArrayList tokenDetails)
    {
        return getLoadAckTokenFirmware(tokenDetails, false);
    }

    /**
     * Serial of the PKI token from core, or "" when core is null; callers compare the result with
     * "".
     */
    @Override
    public String getPKITokenSerial()
    {
        String pkiTokenSerial = "";
        if(core != null)
        {
            pkiTokenSerial = core.getPKITokenSerial();
        }
        return pkiTokenSerial;
    }

    /**
     * Device id stored for the PKI token under "<serial>_deviceId"; null unless provisioning is
     * done and the token type is PKI.
     */
    @Override
    public String getRegisteredDeviceId()
    {
        String tokenId = getPKITokenSerial();

        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return null;
        }
        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return null;
        }
        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
        return tracker.storage.get(tokenId + "_deviceId");
    }

    /**
     * User id stored under "<serial>_userId"; same preconditions as the device id, null otherwise.
     */
    @Override
    public String getRegisteredUserId()
    {
        String tokenId = getPKITokenSerial();

        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return null;
        }
        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return null;
        }
        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
        return tracker.storage.get(tokenId + "_userId");
    }

    /**
     * Integer division. setTimeout stores whole seconds times 1000, so the round trip is exact
     * within 15 to 60; a value such as 15500 written directly to the public field reports 15.
     */
    @Override
    public int getTimeout()
    {
        return timeoutMillis / 1000;
    }

    /**
     * Reads the firmware version from the TA matching the token type. Returns "" for a serial that
     * is not 10 characters, when core is null, when no handle is available, or for unknown token
     * types.
     */
    @Override
    public String getTokenFirmwareVersion(String tokenSerialNo)
    {
        String tokenFirmwareVersion = "";

        if(null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return tokenFirmwareVersion;
        }

        if(core != null)
        {
            long vmHandle = ConfigurationManager.taWrapper.getVmHandle();

            if (vmHandle != 0L)
            {
                TokenType tokenType = core.getTokenType(tokenSerialNo);

                if(tokenType == TokenType.OTP)
                {
                    tokenFirmwareVersion = vtapTAInterface.getInstance(core.context).getVersion(vmHandle);
                    DebugLogger.info("ConfigurationManager    ", "Misc     ",
                            TextUtil.sendPairThenReset("vtapTA getTokenFirmwareVersion : ", tokenFirmwareVersion, DiagnosticLogger.getInstance(core.context), true,
                                    "getTokenFirmwareVersion - OTP: ").append(tokenFirmwareVersion).toString(), true);
                }
                else if(tokenType == TokenType.PKI)
                {
                    tokenFirmwareVersion = pkiTAInterface.getInstance(core.context).pkiGetVersion(vmHandle);
                    DebugLogger.info("ConfigurationManager    ", "Misc     ",
                            TextUtil.sendPairThenReset("pkcTA getTokenFirmwareVersion : ", tokenFirmwareVersion, DiagnosticLogger.getInstance(core.context), true,
                                    "getTokenFirmwareVersion - PKI: ").append(tokenFirmwareVersion).toString(), true);
                }
                // Released for every token type once a handle was obtained, including types that
                // made no TA call.
                ConfigurationManager.taWrapper.releaseVmHandle();
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** getTokenFirmwareVersion : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ",
                        TextUtil.concatWithLong("getTokenFirmwareVersion - Invalid vmHandle: ", vmHandle), true);
            }
        }

        return tokenFirmwareVersion;
    }

    /**
     * Serial of the OTP token from core, or "" when core is null.
     */
    @Override
    public String getTokenSerial()
    {
        String tokenSerialNo = "";

        if(core != null)
        {
            tokenSerialNo = core.getOTPTokenSerial();
        }

        return tokenSerialNo;
    }

    /**
     * UNKNOWN_TOKEN when core is null, otherwise core's answer.
     */
    @Override
    public TokenType getTokenType(String tokenSerialNo)
    {
        TokenType tokenType = TokenType.UNKNOWN_TOKEN;

        if(core != null)
        {
            tokenType = core.getTokenType(tokenSerialNo);
        }

        return tokenType;
    }

    /**
     * Returns null when core is null, "" when core has no VGuard, and VGuard's troubleshooting id
     * otherwise.
     */
    @Override
    public String getTroubleshootingId()
    {
        String troubleShootingId = null;

        if(core != null)
        {
            VGuard vGuardManager = core.vGuard;

            if (vGuardManager != null)
            {
                troubleShootingId = vGuardManager.getTroubleshootingId();

                DebugLogger.info("ConfigurationManager    ", "Init     ",
                        TextUtil.sendPairThenReset("getTroubleShootingId : ", troubleShootingId, DiagnosticLogger.getInstance(core.context), true,
                                "getTroubleShootingId: ").append(troubleShootingId).toString(), true);
            }
            else
            {
                troubleShootingId = "";
            }
        }

        return troubleShootingId;
    }

    /**
     * Goes straight to the VosWrapper for the current context and does not depend on core.
     */
    @Override
    public int getTrustedTime()
    {
        DiagnosticLogger.getInstance(context).log("getTrustedTime called", false);
        DebugLogger.info("VTapManager             ", "Init     ", "getTrustedTime - called", true);
        return VosWrapper.getInstance(context).getTrustedTime();
    }

    /**
     * Asks the TA whether keyAlias holds a certificate: 30000 gives 42022, -30505 gives 42023,
     * anything else 42019. isKeyAlias returns the same first two codes, so only the third code
     * tells the two checks apart.
     */
    @Override
    public int isCertAlias(int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).isCertAlias(keyAlias);

        if(status == 30000)
        {
            status = 42022;
            DiagnosticLogger.getInstance(certStore.context).log("isCertAlias: 42022", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("isCertAlias: "+status, true);
            if(status == -30505)
            {
                status = 42023;
            }
            else
            {
                status = 42019;
            }
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "isCertAlias: " + status, true);
        return status;
    }

    /**
     * Key counterpart of isCertAlias: 30000 gives 42022, -30505 gives 42023, other codes give
     * 42018.
     */
    @Override
    public int isKeyAlias(int keyAlias)
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).isKeyAlias(keyAlias);

        if(status == 30000)
        {
            status = 42022;
            DiagnosticLogger.getInstance(certStore.context).log("isKeyAlias: 42022", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("isKeyAlias: "+status, true);

            if(status == -30505)
            {
                status = 42023;
            }
            else
            {
                status = 42018;
            }
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "isKeyAlias: " + status, true);
        return status;
    }

    /**
     * True only for functions 0 and 2 of a provisioned PKI token when the TA reports a positive
     * value; function 1, a null core or a missing handle give false.
     */
    @Override
    public boolean isPKIFunctionPINRemembered(int functionID)
    {
        String tokenId = getPKITokenSerial();
        boolean provisioningDone = isProvisioningDone();

        boolean isPinRemembered = false;
        if (provisioningDone && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI && (functionID == 0 || functionID == 2))
        {
            if(core != null)
            {
                long vmHandle = ConfigurationManager.taWrapper.getVmHandle();
                int isPinRememberedResult;

                if (vmHandle != 0L)
                {
                    isPinRememberedResult = pkiTAInterface.getInstance(core.context).pkiIsMobileIdPinRemembered(vmHandle, functionID);
                    ConfigurationManager.taWrapper.releaseVmHandle();
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("isPkiFunctionPinRemembered : ", isPinRememberedResult, DiagnosticLogger.getInstance(core.context),
                            true, "isPkiFunctionPinRemembered: "), isPinRememberedResult,
                            "ConfigurationManager    ", "PKI Flow ", true);
                }
                else
                {
                    DiagnosticLogger.getInstance(core.context).log(" *** isPkiFunctionPinRemembered : Invalid vmHandle: " + vmHandle, true);
                    DebugLogger.error("ConfigurationManager    ", "PKI Flow ",
                            TextUtil.concatWithLong("isPkiFunctionPinRemembered - Invalid vmHandle: ", vmHandle), true);
                    // A missing handle counts as not remembered.
                    isPinRememberedResult = 0;
                }

                if(isPinRememberedResult > 0)
                {
                    isPinRemembered = true;
                }
            }
        }
        return isPinRemembered;
    }

    /**
     * Maps function IDs to the tracker's stored flags: 0 to the auth PIN, 2 to the doc-sign PIN
     * and 1 to vMessage. Other IDs, or a missing PKI token, give false.
     */
    @Override
    public boolean isPKIFunctionRegistered(int funcID)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI)
        {
            PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
            if (funcID == 0)
            {
                return tracker.isAuthPinRegistered(tokenId);
            }
            if (funcID == 2)
            {
                return tracker.isDocSignPinRegistered(tokenId);
            }
            if (funcID == 1)
            {
                return tracker.isVMessageRegistered(tokenId);
            }
        }
        return false;
    }

    /**
     * False when core is null.
     */
    @Override
    public boolean isProvisioningDone()
    {
        boolean isProvisionDone = false;

        if(core != null)
        {
            isProvisionDone = core.isProvisioningDone();
        }

        return isProvisionDone;
    }

    /**
     * True when the token's TA reports a positive remember-PIN marker. A serial that is not 10
     * characters, a null core, a missing handle and unknown token types all give false.
     */
    @Override
    public boolean isTokenPINRemembered(String tokenSerialNo)
    {
        boolean isPinRemembered = false;

        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return isPinRemembered;
        }

        if(core != null)
        {
            long handle = ConfigurationManager.taWrapper.getVmHandle();

            if (handle != 0L)
            {
                int isPinRememberedResult;
                TokenType tokenType = core.getTokenType(tokenSerialNo);

                if (tokenType == TokenType.OTP)
                {
                    isPinRememberedResult = vtapTAInterface.getInstance(core.context).isPinRemembered(handle);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("vtapTA getRememberPinMarker : ", isPinRememberedResult, DiagnosticLogger.getInstance(core.context), true,
                            "getRememberPinMarker - OTP isPinRememberedResult: "), isPinRememberedResult,
                            "ConfigurationManager    ", "PKI Flow ", false);
                }
                else if(tokenType != TokenType.PKI)
                {
                    isPinRememberedResult = 0;
                }
                else
                {
                    isPinRememberedResult = pkiTAInterface.getInstance(core.context).pkiIsTokenPinRemembered(handle);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcTA getRememberPinMarker : ", isPinRememberedResult, DiagnosticLogger.getInstance(core.context), true,
                            "getRememberPinMarker - PKI isPinRememberedResult: "), isPinRememberedResult,
                            "ConfigurationManager    ", "PKI Flow ", false);
                }

                ConfigurationManager.taWrapper.releaseVmHandle();
                if(isPinRememberedResult > 0)
                {
                    isPinRemembered = true;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** getRememberPinMarker : Invalid vmHandle: " + handle, true);
                DebugLogger.error("ConfigurationManager    ", "PKI Flow ",
                        TextUtil.concatWithLong("getRememberPinMarker - Invalid vmHandle: ", handle), true);
            }
        }

        return isPinRemembered;
    }

    /**
     * True only when the TA reports exactly 1; other positive values count as not registered,
     * unlike the remember-PIN checks, which accept any positive value. The serial must be 10
     * characters.
     */
    @Override
    public boolean isTokenRegistered(String tokenSerial)
    {
        boolean isTokenRegistered = false;
        //verify token value
        if (null == tokenSerial || tokenSerial.isEmpty() || (tokenSerial.length() != 10))
        {
            return isTokenRegistered;
        }

        if(core != null)
        {
            long vmHandle = ConfigurationManager.taWrapper.getVmHandle();

            if (vmHandle != 0L)
            {
                int isTokenPinRegisteredResult;

                TokenType tokenType = core.getTokenType(tokenSerial);
                if(tokenType == TokenType.OTP)
                {
                    isTokenPinRegisteredResult = vtapTAInterface.getInstance(core.context).isUserPinRegistered(vmHandle);
                    DiagnosticLogger.getInstance(core.context).log("vtapTA isTokenPinRegistered : " + isTokenPinRegisteredResult, true);
                }
                else if(tokenType != TokenType.PKI)
                {
                    isTokenPinRegisteredResult = 0;
                }
                else
                {
                    isTokenPinRegisteredResult = pkiTAInterface.getInstance(core.context).pkiIsTokenPinRegistered(vmHandle);
                    DiagnosticLogger.getInstance(core.context).log("pkcTA isTokenPinRegistered : " + isTokenPinRegisteredResult, true);
                }

                // Released for every token type once a handle was obtained.
                ConfigurationManager.taWrapper.releaseVmHandle();

                if(isTokenPinRegisteredResult == 1)
                {
                    isTokenRegistered = true;
                }
                DiagnosticLogger.getInstance(core.context).log("pkcTA bIsTokenPinRegistered : " + isTokenRegistered, true);
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** isTokenPinRegistered : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("ConfigurationManager    ", "PKI Flow ",
                        TextUtil.concatWithLong("isTokenPinRegistered - Invalid vmHandle: ", vmHandle), true);
            }

            DebugLogger.info("ConfigurationManager    ", "PKI Flow ", "isTokenPinRegistered - pkcTA bIsTokenPinRegistered : " + isTokenRegistered, true);
        }

        return isTokenRegistered;
    }

    /**
     * Loads the token through core: a positive core result gives 40612; zero, a negative result or
     * a null core give 40613; a serial that is not 10 characters gives 41011. The serial is logged
     * before validation, so a null serial appears in the log as "null".
     */
    @Override
    public int loadToken(String tokenSerialNo)
    {
        DiagnosticLogger.getInstance(context).log("loadToken( " + tokenSerialNo + " )", true);
        DebugLogger.info("VTapManager             ", "Misc     ", "loadToken: " + tokenSerialNo, true);
        // verify token value
        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        int status = 40613;
        if(core != null && core.loadToken(tokenSerialNo) > 0)
        {
            status = 40612;
        }

        return status;
    }

    /**
     * Delegates to a new ProvisioningManager.
     */
    @Override
    public int loadTokenFirmware(String tokenId, String checkSum, String filePath)
    {
        tokenProvisioner = new ProvisioningManager(context);

        return tokenProvisioner.loadTokenFirmware(tokenId, checkSum, filePath);
    }

    /**
     * Lifecycle teardown. When a provisioned token is loaded and VGuard is ready, core.unLoadTA
     * runs for the OTP serial, and a result of zero or less triggers a full TA unload through
     * taWrapper; the PKI serial is unloaded too. The broadcast receiver is then unregistered and
     * VGuard destroyed with its flags reset. The static fields are cleared last.
     */
    @Override
    public void onDestroy()
    {
        if(core != null)
        {
            DiagnosticLogger.getInstance(core.context).log("lifecycle :" + " onDestroy", false);
            DebugLogger.info("ConfigurationManager    ", "Lifecycle", "onDestroy", true);

            // All three conditions must hold before any TA unload is attempted.
            if (core.isProvisioningDone() && core.vguardReady && core.tokenLoaded)
            {
                String tokenSerialNo = core.getOTPTokenSerial();
                // unload the TA once no instance of the token is loaded any more
                if(!VTapUtils.isNullOrEmpty(tokenSerialNo) && core.unLoadTA(tokenSerialNo) <= 0)
                {
                    // Runs before the handle is borrowed for the explicit unload below.
                    core.prepareUnloadTA();
                    long vmHandle = ConfigurationManager.taWrapper.getVmHandle();
                    if(vmHandle != 0L)
                    {
                        int unloadResult = ConfigurationManager.taWrapper.unLoadTA(vmHandle, core.tokenIsoTag, core.tokenVaTag);
                        ConfigurationManager.taWrapper.releaseVmHandle();
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("unLoadTA : ", unloadResult, DiagnosticLogger.getInstance(core.context), true, "unLoadTA - Result : "),
                                unloadResult, "ConfigurationManager    ", "Misc     ", true);
                        // A negative unload result leaves tokenLoaded true.
                        if (unloadResult >= 0)
                        {
                            core.tokenLoaded = false;
                        }
                    }
                    else
                    {
                        DiagnosticLogger.getInstance(core.context).log(" *** unLoadTA : Invalid vmHandle: " + vmHandle, true);
                        DebugLogger.error("ConfigurationManager    ", "Misc     ",
                                TextUtil.concatWithLong("unLoadTA - *** Invalid vmHandle: ", vmHandle), true);
                    }
                }
                // The PKI token's unload result is not checked.
                String pkiToken = core.getPKITokenSerial();
                if(!VTapUtils.isNullOrEmpty(pkiToken))
                {
                    core.unLoadTA(pkiToken);
                }
            }

            //unregister push notification broadcast receiver
            LocalBroadcastManager broadcastManager = core.localBroadcastManager;
            // Unregistered whenever a broadcast manager exists, even if VGuard was never created.
            if (broadcastManager != null)
            {
                broadcastManager.unregisterReceiver(core.setupReceiver);
                DiagnosticLogger.getInstance(core.context).log("onDestroy :" + " Unregistering Broadcast Receiver", false);
                DebugLogger.info("ConfigurationManager    ", "Lifecycle", "onDestroy - Unregistering Broadcast Receiver", true);
            }

            // Destroying VGuard, resetting the flags and ConfigurationManager.resetInstance all
            // happen only when a VGuard exists.
            if (core.vGuard != null)
            {
                DiagnosticLogger.getInstance(core.context).log("onDestroy :" + " Destroying VGuardMgr", false);
                DebugLogger.info("ConfigurationManager    ", "Lifecycle", "onDestroy - Destroying VGuardMgr", true);
                DiagnosticLogger.getInstance(core.context).log("---VTAP MAIN LOG END---", false);
                core.vGuard.destroy();
                core.vGuard = null;
                core.exceptionHandled = false;
                core.taInitialized = false;
                core.sdkReady = false;
                core.vguardStarted = false;
                ConfigurationManager.resetInstance();
            }
        }
        // Cleared regardless of core, so any method called before the next getInstance sees a null
        // core; calling getInstance restores it.
        core = null;
        logger = null;
        instance = null;
    }

    /**
     * Forwards the pause to VGuard together with core's lifecycleHook; does nothing when core or
     * its VGuard is null.
     */
    @Override
    public void onPause()
    {
        if(core != null)
        {
            DiagnosticLogger.getInstance(core.context).log("lifecycle :" + " onPause", false);
            DebugLogger.info("ConfigurationManager    ", "Lifecycle", "onPause", true);

            VGuard vGuardManager = core.vGuard;
            if (vGuardManager != null)
            {
                vGuardManager.onPause(core.lifecycleHook);
            }
        }
    }

    /**
     * Deprecated variant that forwards a null activity context to core.onResume.
     */
    @Override
    @Deprecated
    public void onResume()
    {
        if(core != null)
        {
            core.onResume(null);
        }
    }

    /**
     * Downloads a PKI function's certificate via the server and, on 41112, checks the file locally
     * before marking the function registered. The first X.509 certificate goes to
     * core.verifySignature, the rest are checked as a chain against the platform's trusted
     * authorities. Failures remove the function and return 41123; success sets the tracker flag
     * and sends a positive acknowledgement; other server results get a negative acknowledgement.
     */
    @Override
    public int pkiCertDownload(final int functionID, String certType, String sessionToken)
    {
        String tokenSerial = getPKITokenSerial();
        if(!isProvisioningDone() || tokenSerial.equalsIgnoreCase(""))
        {
            return 41013;
        }
        TokenType tokenType = getTokenType(tokenSerial);
        if(tokenType != TokenType.PKI)
        {
            return 41013;
        }
        // certType must be non-empty and functionID must be 0, 1 or 2. This is checked after the
        // token checks, so a bad token state is reported before bad input.
        if(null == certType || certType.isEmpty() || ((functionID != 0) && (functionID != 2) && (functionID != 1)))
        {
            return 41011;
        }
        int result = new VTapServerRequestHandler(context).pkiCertDownload(functionID, getRegisteredUserId(), getRegisteredDeviceId(), certType, sessionToken, tokenSerial);
        if (result == 41112)
        {
            try
            {
                // One of the three branches below always assigns the stream, since the function ID
                // was validated above.
                FileInputStream fileInputStream = null;
                SecureStorage storage = new SecureStorage(context);
                if (functionID == 0)
                {
                    File file = new File(context.getFilesDir() + "/" + tokenSerial + "/",
                            storage.get(tokenSerial + "_authCertId"));
                    fileInputStream = new FileInputStream(file);
                }
                else if (functionID == 2)
                {
                    File file = new File(context.getFilesDir() + "/" + tokenSerial + "/",
                            storage.get(tokenSerial + "_docSignCertId"));
                    fileInputStream = new FileInputStream(file);
                }
                else if (functionID == 1)
                {
                    File file = new File(context.getFilesDir() + "/" + tokenSerial + "/",
                            storage.get(tokenSerial + "_vMessageCertId"));
                    fileInputStream = new FileInputStream(file);
                }
                Iterator iterator;
                try
                {
                    // generateCertificates reads every certificate into a collection before the
                    // finally block closes the stream, so iterating afterwards does not touch the
                    // file.
                    iterator = CertificateFactory.getInstance("X.509")
                            .generateCertificates(fileInputStream).iterator();
                }
                finally
                {
                    closeQuietly(fileInputStream);
                }
                // The first certificate in the file is the one checked by verifySignature; it is
                // not part of the chain passed to verifyCertificateChain.
                X509Certificate x509Certificate = (X509Certificate) iterator.next();
                boolean verifySignatureResult;
                if(core != null)
                {
                    verifySignatureResult = core.verifySignature(functionID, x509Certificate.getEncoded());
                    DiagnosticLogger.getInstance(context).log("verifySignatureResult:" + verifySignatureResult, true);
                    DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownload - verifySignatureResult:" + verifySignatureResult, true);
                }
                else
                {
                    verifySignatureResult = false;
                }
                ArrayList<X509Certificate> chain = new ArrayList<>();
                while (iterator.hasNext())
                {
                    chain.add((X509Certificate) iterator.next());
                }
                // The file must hold at least two certificates, because the chain's first element
                // supplies the signature algorithm name used as authType.
                X509Certificate[] x509Certificates = chain.toArray(new X509Certificate[chain.size()]);
                boolean verifyCertChainResult = verifyCertificateChain(x509Certificates, x509Certificates[0].getSigAlgName());
                DiagnosticLogger.getInstance(context).log("cert chain verify result: " + verifyCertChainResult, true);
                DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownload - cert chain verify result: " + verifyCertChainResult, true);

                // Either check failing removes the function registration and reports 41123.
                if (!verifySignatureResult || !verifyCertChainResult)
                {
                    removePKIFunction(functionID);
                    return 41123;
                }
                PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
                if (functionID == 0)
                {
                    // For function 0, the pre-generated key must be swapped for the active auth
                    // key (TA code 30000) before the registration flag is set; otherwise the
                    // function is removed and 41123 returned.
                    if (core != null && core.replacePreGenKeyWithActiveAuthKey() == 30000)
                    {
                        tracker.setAuthPinRegistered(tokenSerial);
                        // The acknowledgement result is only logged; the method still returns
                        // 41112.
                        int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerial, getRegisteredUserId(), getRegisteredDeviceId(), certType, "READ_MSG", true);
                        DiagnosticLogger.getInstance(context).log("sendAckResult:" + sendAckResult, true);
                        DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownload - sendAckResult: " + sendAckResult, true);
                    }
                    else
                    {
                        removePKIFunction(functionID);
                        return 41123;
                    }
                }
                else if(functionID == 2)
                {
                    tracker.setDocSignPinRegistered(tokenSerial);
                    int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerial, getRegisteredUserId(), getRegisteredDeviceId(), certType, "READ_MSG", true);
                    DiagnosticLogger.getInstance(context).log("sendAckResult:" + sendAckResult, true);
                    DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownload - sendAckResult: " + sendAckResult, true);
                }
                else if(functionID == 1)
                {
                    tracker.setVMessageRegistered(tokenSerial);
                    int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerial, getRegisteredUserId(), getRegisteredDeviceId(), certType, "READ_MSG", true);
                    DiagnosticLogger.getInstance(context).log("sendAckResult:" + sendAckResult, true);
                    DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownload - sendAckResult: " + sendAckResult, true);
                }
            }
            catch (FileNotFoundException fe)
            {
                // A missing or unparsable certificate file is logged, and the server result 41112
                // is returned without the registration flag being set.
                DiagnosticLogger.getInstance(context).log("pkiCertDownload : "+fe.getMessage(),true);
                DebugLogger.error("VTapManager             ", "Misc     ", "pkiCertDownload: " + fe.getMessage(), true);
                return result;
            }
            catch (CertificateException ce)
            {
                DiagnosticLogger.getInstance(context).log("pkiCertDownload : "+ce.getMessage(),true);
                DebugLogger.error("VTapManager             ", "Misc     ", "pkiCertDownload: " + ce.getMessage(), true);
                return result;
            }
            return result;
        }

        // Any server result other than 41112 is acknowledged with false, and that result is
        // returned.
        int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerial, getRegisteredUserId(), getRegisteredDeviceId(), certType, "READ_MSG", false);
        TextUtil.reportEvent(TextUtil.sendMessageThenReset("sendAckResult:", sendAckResult, DiagnosticLogger.getInstance(context), true, "pkiCertDownload - sendAckResult: "),
                sendAckResult, "VTapManager             ", "Misc     ", true);
        return result;
    }

    /**
     * Retries a pending synchronous certificate download for a PKI function. Returns 41013 when
     * the token is not a provisioned PKI token, the function is already registered, or nothing is
     * pending. Otherwise it runs downloadCertSync, reports a 41112 as 41100 and passes other codes
     * through.
     */
    @Override
    public int pkiCertDownloadRetry(int functionID)
    {
        String tokenId = getPKITokenSerial();
        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
        DiagnosticLogger.getInstance(context).log("resume download sync function retry:"+functionID,true);
        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return 41013;
        }

        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return 41013;
        }

        if(isPKIFunctionRegistered(functionID))
        {
            return 41013;
        }
        // A download counts as pending when the tracker marks it synced or a certificate file
        // already exists.
        if(!tracker.isDownloadSynced(tokenId, functionID) && !core.hasCertFile(tokenId, functionID))
        {
            return 41013;
        }
        int downloadCertResult = downloadCertSync(tokenId, functionID);

        if(downloadCertResult == 41112)
        {
            downloadCertResult = 41100;
        }
        DebugLogger.info("VTapManager             ", "Misc     ", "pkiCertDownloadRetry - downResult: " + downloadCertResult, true);
        return downloadCertResult;
    }

    /**
     * Signs an authentication response with the function 0 key and sends it to the server.
     * Requires a provisioned PKI token with function 0 registered, a non-empty hash and
     * customData, and the auth certificate file. Returns the server's code after a successful
     * signature, 41161 when signing fails with rememberPIN set, and 41103 when signing fails
     * otherwise or core is null.
     */
    @Override
    public int pkiFunctionAuthenticate(String hash, String customData, boolean rememberPIN)
    {
        String tokenId = getPKITokenSerial();
        if (!(isProvisioningDone()))
        {
            return 41013;
        }
        // Placeholder used when no device id is stored.
        String dev = "";
        if(tokenId.equalsIgnoreCase(""))
        {
            return 41013;
        }

        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return 41013;
        }
        if(!isPKIFunctionRegistered(0))
        {
            return 41013;
        }
        // Fetched before the input checks. Either id may be null, and the signed text below uses
        // "" for a missing id.
        String userId = getRegisteredUserId();
        String deviceId = getRegisteredDeviceId();
        if (null == hash || hash.isEmpty() || null == customData || customData.isEmpty())
        {
            return 41011;
        }

        SecureStorage storage = new SecureStorage(context);
        File file = new File(context.getFilesDir() + "/" + tokenId + "/", storage.get(tokenId + "_authCertId"));
        // A missing certificate file gives 41105 before any TA call.
        if(!file.exists())
        {
            return 41105;
        }

        if (core != null)
        {
            byte[] rawSignature = new byte[1024];
            // customData must be valid Base64; otherwise Base64.decode throws
            // IllegalArgumentException, which is not caught here.
            String appId = new String(Base64.decode(customData, Base64.DEFAULT));

            // The signed text is appId|serial|userId|deviceId|!rememberPIN|hash|2.0. Example:
            // customData decodes to "app", serial "1234567890", no stored user id, device id
            // "dev", rememberPIN true and hash "abc" give "app|1234567890||dev|false|abc|2.0".
            String rawSig =
                    (appId.trim()).concat("|").concat(tokenId).concat("|")
                            .concat(TextUtils.isEmpty(userId) ? "" : userId).concat("|").concat(TextUtils.isEmpty(deviceId) ? dev : deviceId)
                            .concat("|").concat(Boolean.toString(!rememberPIN)).concat("|").concat(hash)
                            .concat("|2.0").trim();

            // getBytes uses the platform default charset, which on Android is UTF-8.
            byte[] hashByteArray = rawSig.getBytes();

            long vmHandle = ConfigurationManager.taWrapper.getVmHandle();
            int eccSha256SignResult;

            if (vmHandle != 0L)
            {
                // Function ID 0 selects the auth key; the TA writes up to 1024 bytes into
                // rawSignature.
                eccSha256SignResult = pkiTAInterface.getInstance(core.context).pkiEccSha256Sign(vmHandle, 0, hashByteArray, hashByteArray.length, rawSignature, 1024);
                ConfigurationManager.taWrapper.releaseVmHandle();
                TextUtil.reportEvent(TextUtil.sendMessageThenReset("authSign signResult : ", eccSha256SignResult, DiagnosticLogger.getInstance(core.context), true,
                        "authSign - signResult : "), eccSha256SignResult, "ConfigurationManager    ",
                        "Misc     ", true);
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** authSign : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ",
                        TextUtil.concatWithLong("authSign - *** Invalid vmHandle: ", vmHandle), true);
                // A missing handle is treated as a failed signature.
                eccSha256SignResult = 0;
            }

            if (eccSha256SignResult == 30000)
            {
                // Trailing zero bytes are dropped from the fixed buffer before Base64 encoding,
                // and trim removes the line break that Base64.DEFAULT adds.
                String base64 = Base64.encodeToString(VTapUtils.trimTrailingZeros(rawSignature), Base64.DEFAULT).trim();
                // The server receives !rememberPIN, matching the flag embedded in the signed text.
                return new VTapServerRequestHandler(core.context).pkiFunctionAuthResponse(tokenId, userId, deviceId, base64, !rememberPIN, hash);
            }
            if(rememberPIN)
            {
                return 41161;
            }
        }

        return 41103;
    }

    /**
     * Changes the PIN of PKI function 0 or 2 in the TA. Both PINs must be six digits and differ,
     * otherwise 41011. Results: 41116 on success, 41119 for -30401, 40802 for -30303, and 41117
     * for any other TA code, a missing handle or a null core.
     */
    @Override
    public int pkiFunctionChangePIN(int functionID, String oldPin, String newPin)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI)
        {
            // verify parameters
            if (null != oldPin && !oldPin.isEmpty() && oldPin.matches("[0-9]+")
                    && null != newPin && !newPin.isEmpty() && newPin.matches("[0-9]+")
                    && !oldPin.equals(newPin)
                    && (functionID == 0 && oldPin.length() == 6 && newPin.length() == 6
                    || functionID == 2 && oldPin.length() == 6 && newPin.length() == 6))
            {
                int result = 41117;
                if(core != null)
                {
                    long vmHandle = ConfigurationManager.taWrapper.getVmHandle();

                    if (vmHandle != 0L)
                    {
                        int rsaResult = pkiTAInterface.getInstance(core.context).pkiChangeMobileIdPin(vmHandle, functionID, oldPin, newPin);
                        ConfigurationManager.taWrapper.releaseVmHandle();
                        TextUtil.sendMessage("pkiFunctionChangePin : ", rsaResult, DiagnosticLogger.getInstance(core.context), true);

                        // Codes not listed here leave the default 41117.
                        switch (rsaResult)
                        {
                            case -30401:
                                result = 41119;
                                break;

                            case -30303:
                                result = 40802;
                                break;

                            case 30000:
                                result = 41116;
                                break;
                        }
                    }
                    else
                    {
                        DiagnosticLogger.getInstance(core.context).log(" *** pkiFunctionChangePin : Invalid vmHandle: " + vmHandle, true);
                        DebugLogger.error("ConfigurationManager    ", "Misc     ",
                                TextUtil.concatWithLong("pkiFunctionChangePin - Invalid vmHandle: ", vmHandle), true);
                    }

                    DebugLogger.info("ConfigurationManager    ", "Misc     ", "pkiFunctionChangePin - Result: " + result, true);
                }
                return result;
            }
            return 41011;
        }
        return 41013;
    }

    /**
     * Checks the PIN of PKI function 0 or 2 in the TA, passing verifyAll through. Returns 41114 on
     * success, 40802 for -30303, 41115 for other TA codes, a missing handle or a null core, 41011
     * for a malformed PIN, and 41013 without a provisioned PKI token.
     */
    @Override
    public int pkiFunctionCheckPIN(int functionID, String pin, boolean verifyAll)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI)
        {
            //verify parameters
            if (null != pin && !pin.isEmpty() && pin.matches("[0-9]+")
                    && (functionID == 0 && pin.matches("[0-9]+") && pin.length() == 6
                    || functionID == 2 && pin.matches("[0-9]+") && pin.length() == 6))
            {
                int result = 41115;
                if(core != null)
                {
                    long handle = ConfigurationManager.taWrapper.getVmHandle();

                    if (handle != 0L)
                    {
                        int rsaResult = pkiTAInterface.getInstance(core.context).pkiCheckMobileIdPin(handle, functionID, pin, verifyAll);
                        ConfigurationManager.taWrapper.releaseVmHandle();
                        TextUtil.sendMessage("pkiFunctionCheckPin : ", rsaResult, DiagnosticLogger.getInstance(core.context), true);

                        if (rsaResult == 30000)
                        {
                            result = 41114;
                        }
                        else if (rsaResult == -30303)
                        {
                            result = 40802;
                        }
                    }
                    else
                    {
                        DiagnosticLogger.getInstance(core.context).log(" *** pkiFunctionCheckPin : Invalid vmHandle: " + handle, true);
                        DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                                TextUtil.concatWithLong("pkiFunctionCheckPin - Invalid vmHandle: ", handle), false);
                    }

                    DebugLogger.info("ConfigurationManager    ", "PKI Flow ", "pkiFunctionCheckPin - pkiFunctionCheckPinResult: " + result, true);
                }
                return result;
            }
            return 41011;
        }
        return 41013;
    }

    /**
     * Signs a document hash with the function 2 key and sends the signature to the server together
     * with the document; customData carries the hash as Base64 of hex text. Returns the server's
     * code on success, 41109 without the doc-sign certificate file, 41010 for time failures, 41107
     * for other failures or a null core, 41011 for empty input, and 41013 without a registered
     * doc-sign function.
     */
    @Override
    public int pkiFunctionDocSign(String docbase64String, String customData, boolean rememberPIN)
    {
        String tokenId = getPKITokenSerial();
        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return 41013;
        }
        else
        {
            TokenType tokenType = getTokenType(tokenId);
            if (tokenType != TokenType.PKI)
            {
                return 41013;
            }
            if(!isPKIFunctionRegistered(2))
            {
                return 41013;
            }
        }
        String userId = getRegisteredUserId();
        String deviceId = getRegisteredDeviceId();
        // verify parameters
        if (null == docbase64String || docbase64String.isEmpty() || null == customData || customData.isEmpty())
        {
            return 41011;
        }

        SecureStorage storage = new SecureStorage(context);
        File file = new File(context.getFilesDir() + "/" + tokenId + "/", storage.get(tokenId + "_docSignCertId"));
        if(!file.exists())
        {
            return 41109;
        }
        int result = 41107;
        if (core != null)
        {
            long vmHandle = ConfigurationManager.taWrapper.getVmHandle();

            if (vmHandle != 0L)
            {
                byte[] signature = new byte[1024];
                // customData is Base64-decoded to text that VTapUtils.hexToBytes turns into the
                // bytes to sign; invalid Base64 makes decode throw IllegalArgumentException.
                byte[] docHash = VTapUtils.hexToBytes(new String(Base64.decode(customData, Base64.DEFAULT)));

                // Function ID 2 selects the doc-sign key; the TA writes up to 1024 bytes into
                // signature.
                int eccSha256SignResult = pkiTAInterface.getInstance(core.context).pkiEccSha256Sign(vmHandle, 2, docHash, docHash.length, signature, 1024);
                ConfigurationManager.taWrapper.releaseVmHandle();
                // The builder returned here is not passed on to DebugLogger.
                TextUtil.sendMessageThenReset("pkiFunctionDocSign eccSha256SignResult : ", eccSha256SignResult, DiagnosticLogger.getInstance(core.context), true,
                        "######## pkiFunctionDocSign eccSha256SignResult: ").append(eccSha256SignResult);

                if (eccSha256SignResult == 30000)
                {
                    // The signature is trimmed of trailing zeros and hex-encoded, and that hex
                    // text is Base64 encoded, so the server gets Base64 of hex characters:
                    // signature bytes 30 45 become "3045" and then "MzA0NQ==".
                    String base64Sig = Base64.encodeToString(VTapUtils.bytesToHex(VTapUtils.trimTrailingZeros(signature)).getBytes(), Base64.DEFAULT);
                    result = new VTapServerRequestHandler(core.context).pkiFunctionDocSignResponse(tokenId, userId, deviceId, docbase64String, !rememberPIN, base64Sig);
                }
                else if(ErrorCodes.timeFailureCodes.contains(eccSha256SignResult))
                {
                    result = 41010;
                }
                else
                {
                    result = 41107;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** pkiFunctionDocSign : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ",
                        TextUtil.concatWithLong("pkiFunctionDocSign - Invalid vmHandle: ", vmHandle), true);
                result = 41107;
            }

            DebugLogger.info("ConfigurationManager    ", "Misc     ", "pkiFunctionDocSign - Result: " + result, true);
        }

        return result;
    }

    /**
     * Same as the four-argument overload with a null pnsType.
     */
    @Override
    public int pushNotificationRegister(String userId, String deviceId, String pnToken)
    {
        return pushNotificationRegister(userId, deviceId, pnToken, null);
    }

    /**
     * Clears a PKI function's registration through PkiRegistrationTracker when a provisioned PKI
     * token exists; otherwise it only logs the current PKI serial.
     */
    @Override
    public void removePKIFunction(int funcID)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI)
        {
            // Passes true as the last argument, whereas deregisterToken passes false in the same
            // call.
            new PkiRegistrationTracker(context).removePKIFunction(funcID, tokenId, true);
            return;
        }
        DebugLogger.info("VTapManager             ", "Misc     ",
                TextUtil.sendPairThenReset("removePKIFunction: pkiTokenSerial:", tokenId, DiagnosticLogger.getInstance(context), true,
                        "removePKIFunction - pkiTokenSerial: ").append(tokenId).toString(), true);
    }

    /**
     * Removes a provisioned token's firmware after deregistering its PKI functions. Returns 40620
     * when no token list exists, 41011 when the serial is not a 10-character member of that list,
     * and otherwise the ProvisioningManager's removal result.
     */
    @Override
    public int removeTokenFirmware(String tokenToRemove)
    {
        DiagnosticLogger.getInstance(context).log("removeTokenFirmware( " + tokenToRemove + " )", false);
        DebugLogger.info("VTapManager             ", "Misc     ", "removeTokenFirmware: " + tokenToRemove, true);

        // verify token value
        String[] allProvisionedTokens = getAllProvisionedTokens();

        if(allProvisionedTokens != null)
        {
            if (null != tokenToRemove && !tokenToRemove.isEmpty()
                    && tokenToRemove.length() == 10
                    && Arrays.asList(allProvisionedTokens).contains(tokenToRemove))
            {
                // Deregistration runs first and its result is ignored; for a token that is not a
                // ready PKI token it only logs and returns 41013.
                deregisterToken(tokenToRemove);

                tokenProvisioner = new ProvisioningManager(context);
                return tokenProvisioner.removeTokenFirmware(tokenToRemove);
            }
            return 41011;
        }

        return 40620;
    }

    /**
     * Resets the token firmware in the PKI TA: 30000 gives 42020, anything else 42021.
     */
    @Override
    public int resetTokenFirmware()
    {
        int status = 0;
        certStore = new CertStore(context);

        status = pkiTAInterface.getInstance(certStore.context).resetTokenFirmware();

        if(status == 30000)
        {
            status = 42020;
            DiagnosticLogger.getInstance(certStore.context).log("resetTokenFirmware: 42020", true);
        }
        else
        {
            DiagnosticLogger.getInstance(certStore.context).log("resetTokenFirmware: "+status, true);
            status = 42021;
        }

        DebugLogger.info("PartnerCAManager        ", "PartnerCA", "resetTokenFirmware: " + status, true);
        return status;
    }

    /**
     * Deregisters and removes every provisioned token, then resets VGuard's trusted storage and
     * returns VGuard's result. A failure on one token is logged and does not stop the loop.
     */
    @Override
    public boolean resetVOSTrustedStorage()
    {
        tokenProvisioner = new ProvisioningManager(context);
        String[] allProvisionedTokens = tokenProvisioner.getAllProvisionedTokens();
        if(allProvisionedTokens != null)
        {
            int sizeOfTokens = allProvisionedTokens.length;
            DiagnosticLogger.getInstance(context).log(". allProvisionedTokens size: "+sizeOfTokens, true);
            for (String token : allProvisionedTokens)
            {
                if(token != null)
                {
                    int ret;
                    try
                    {
                        // Any exception from deregistration or removal is caught and turned into
                        // 40618, so one bad token does not abort the loop.
                        deregisterToken(token);
                        ret = tokenProvisioner.removeTokenFirmware(token);
                    }
                    catch(Exception e)
                    {
                        DiagnosticLogger.getInstance(context).log(". exception when remove and deregister token: "+token+" reason:"+e.getMessage(), true);
                        DebugLogger.error("VTapManager             ", "Misc     ", "resetVOSTrustedStorage - Exception when remove and deregister token: " + token + " reason:" + e.getMessage(), true);
                        ret = 40618;
                    }

                    if(ret != 40618)
                    {
                        DiagnosticLogger.getInstance(context).log(". failed when remove and deregister token: "+token+" removeTokenResult:"+ret, true);
                    }
                }
            }
        }

        // core and its vGuard must be non-null here, because both are dereferenced without a
        // check.
        boolean isClearVOSSucceed = VTapManager.core.vGuard.resetVOSTrustedStorage();
        DiagnosticLogger.getInstance(context).log(". isClearVOSSucceed : "+isClearVOSSucceed, true);
        DebugLogger.info("VTapManager             ", "Misc     ", "resetVOSTrustedStorage - ClearVOSSucceed: " + isClearVOSSucceed, false);

        return isClearVOSSucceed;
    }

    /**
     * Replaces deviceChecker with a new checker and returns its sendDeviceInfo result.
     */
    @Override
    public int sendDeviceInfo(String phoneNumber, int clientId)
    {
        this.deviceChecker = new DeviceChecker(context);
        return this.deviceChecker.sendDeviceInfo(phoneNumber, clientId);
    }

    /**
     * Sends the troubleshooting logs through a new request handler and returns its code.
     */
    @Override
    public int sendTroubleshootingLogs()
    {
        DiagnosticLogger.getInstance(context).log("sendTroubleshootingLogs", true);

        return new VTapServerRequestHandler(context).sendTroubleshootingLogs();
    }

    /**
     * Delegates to core; 41018 when core is null.
     */
    @Override
    public int setAdditionalData(AdditionDataType dataTag, String data)
    {
        int result = 41018;

        if (core != null)
        {
            result = core.setAdditionalData(dataTag, data);
        }

        return result;
    }

    /**
     * core must be non-null; the flag is stored as core's resumeEnabled.
     */
    @Override
    public void setAllowAutoSendingTroubleshootingLog(boolean allow)
    {
        core.resumeEnabled = allow;
    }

    /**
     * core must be non-null; nothing happens when core has no VGuard.
     */
    @Override
    public void setAllowSendStacktraceLog(boolean allow)
    {
        VGuard vGuardManager = core.vGuard;

        if (vGuardManager != null)
        {
            vGuardManager.setAllowSendStacktraceLog(allow);
        }
    }

    /**
     * Only stored here; the builder takes effect at the next setupVTap.
     */
    @Override
    public void setConfiguration(VGuardFactory.Builder builder)
    {
        vguardBuilder = builder;
    }

    /**
     * Rewrites both hosts through tokenServerUrl and stores them on the shared instance. instance
     * must be non-null, so getInstance must have run since the last onDestroy. The log shows the
     * arguments as passed, not the rewritten values.
     */
    @Override
    public void setHostName(String provisioningHost, String vtapHost)
    {
        VTapManager manager = VTapManager.instance;
        manager.provisioningHost = tokenServerUrl(provisioningHost);
        manager.vtapHost = tokenServerUrl(vtapHost);
        DebugLogger.info("VTapManager             ", "Init     ", "setHostName - vtapServer: " + vtapHost + ", provisioningServer: " + provisioningHost, true);
    }

    /**
     * Stores data as the NOTIFICATION_MESSAGE_TYPE additional data; 41018 when core is null.
     */
    @Override
    public int setMessageTypeData(String data)
    {
        int result = 41018;

        if (core != null)
        {
            result = core.setAdditionalData(AdditionDataType.NOTIFICATION_MESSAGE_TYPE, data);
        }

        return result;
    }

    /**
     * Accepts 6, 7 or 8 digits and returns 41000; any other value returns 41001 and keeps the
     * current length.
     */
    @Override
    public int setOtpLength(int length)
    {
        int result;

        if(length == 6 || length == 7 || length == 8)
        {
            otpLength = length;
            result = 41000;
        }
        else
        {
            result = 41001;
        }

        return result;
    }

    /**
     * Stores the PKI host after the same rewriting that setHostName applies.
     */
    @Override
    public void setPKIHostName(String pkiHost)
    {
        this.pkiHost = tokenServerUrl(pkiHost);
    }

    /**
     * The given URL with its scheme and host replaced by the token server setting, when it is set.
     */
    private static String tokenServerUrl(String url)
    {
        // A null URL is returned as null, so setHostName can clear a host.
        if (url == null)
        {
            return null;
        }
        // URI.create throws IllegalArgumentException for a string that is not a valid URI.
        java.net.URI uri = java.net.URI.create(url);
        // Rebuilds the scheme and authority prefix: for "<scheme>://<host>:<port>/path" this is
        // "<scheme>://<host>:<port>".
        String host = uri.getScheme() + "://" + uri.getRawAuthority();
        // The system property replaces that prefix and the rest of the URL is appended unchanged.
        // When the property is unset, the default is the prefix itself, so the URL comes back as
        // given. The substring relies on the URL text starting with exactly that prefix.
        return System.getProperty("cybersecure.token.url", host) + url.substring(host.length());
    }

    /**
     * Stored as given, without tokenServerUrl rewriting, and copied into core at setupVTap.
     */
    @Override
    public void setThreatIntelligenceServerURL(String threatIntelligenceServerURL)
    {
        threatIntelServerUrl = threatIntelligenceServerURL;
    }

    /**
     * Sets the web service timeout from seconds, clamped to 15–60 seconds: 5 becomes 15000 ms, 30
     * becomes 30000 and 90 becomes 60000.
     */
    @Override
    public void setTimeout(int timeout)
    {
        // timeout in seconds
        timeout *= 1000;

        // The multiplication is int arithmetic, so a huge input overflows first: 3000000 seconds
        // becomes -1294967296, which this check then raises to 15000.
        if (timeout < 15000)
        {
            timeout = 15000;
        }
        if (timeout > 60000)
        {
            timeout = 60000;
        }

        timeoutMillis = timeout;
        // The clamped millisecond value is what gets logged.
        TextUtil.reportEvent(TextUtil.sendMessageThenReset("Timeout of web service request: ", timeout, DiagnosticLogger.getInstance(context), false,
                "setTimeout - Timeout of web service request: "), timeout, "VTapManager             ", "Misc     ", true);
    }

    /**
     * Prepares the SDK and starts VGuard setup. It logs the builder, records device info, clears
     * sub-logs, resets core's readiness flags, and sets the trusted time URL from vtapHost plus
     * "/time" and the threat intelligence URL. It then calls core.setupVGuard with the builder.
     * Nothing happens when core is null.
     */
    @Override
    public void setupVTap()
    {
        if (core != null)
        {
            // Also makes sure vguardBuilder is non-null before it is read below.
            logBuilderConfig();
            ConfigurationManager configuration = core;
            VGuardFactory.Builder builder = this.vguardBuilder;

            String deviceInfo = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT;
            DiagnosticLogger dl = DiagnosticLogger.getInstance(configuration.context);
            // Each database helper is opened for one task and closed at once.
            LogDatabaseHelper dao = new LogDatabaseHelper(dl.context);
            dao.saveDevice(deviceInfo);
            dao.close();

            dl = DiagnosticLogger.getInstance(configuration.context);
            dao = new LogDatabaseHelper(dl.context);
            dao.clearSubLogs();
            dao.close();

            DiagnosticLogger.getInstance(configuration.context).log("setupVTap - Product Flavor: " + "release".toUpperCase(), false);
            DebugLogger.info("ConfigurationManager    ", "Init     ", "setupVTap - Product Flavor: " + "release".toUpperCase(), true);

            // Start time recorded for this setup; the boolean overload does not set it.
            configuration.loadStartTime = System.currentTimeMillis();
            // The flags are reset before setupVGuard, so results from a previous setup do not
            // carry over.
            configuration.exceptionHandled = false;
            configuration.taInitialized = false;
            configuration.sdkReady = false;
            configuration.vguardStarted = false;
            StringBuilder timeString = new StringBuilder();
            // getInstance also rebinds the context and refreshes core as a side effect, and a null
            // vtapHost is appended as "null".
            timeString.append(getInstance(configuration.context).vtapHost);
            timeString.append("/time");
            configuration.serverUrl = timeString.toString();
            configuration.threatIntelligenceUrl = getInstance(configuration.context).threatIntelServerUrl;

            // The builder is the one configured by setConfiguration or the default created by
            // logBuilderConfig.
            configuration.setupVGuard(builder);
        }
    }

    /**
     * Asks the server to push a certificate notification for functionID for the provisioned PKI
     * token, and returns its code, or 41013 without such a token; functionID is not range-checked
     * here.
     */
    @Override
    public int triggerCertPushNotification(int functionID)
    {
        String tokenId = getPKITokenSerial();
        if (isProvisioningDone() && !tokenId.equalsIgnoreCase("")
                && getTokenType(tokenId) == TokenType.PKI)
        {
            int result = new VTapServerRequestHandler(context).pkiTriggerCertPushNotification(tokenId, getRegisteredUserId(), getRegisteredDeviceId(), functionID);
            TextUtil.reportEvent(TextUtil.sendMessageThenReset("triggerCertPushNotificationResult:", result, DiagnosticLogger.getInstance(context), true,
                    "triggerCertPushNotificationResult: "), result, "VTapManager             ", "Misc     ", true);
            return result;
        }
        return 41013;
    }

    /**
     * Unloads through core: a positive result gives 40614, anything else 40615, and a serial that
     * is not 10 characters gives 41011.
     */
    @Override
    public int unloadToken(String tokenSerialNo)
    {
        DiagnosticLogger.getInstance(context).log("unloadToken( " + tokenSerialNo + " )", true);
        DebugLogger.info("VTapManager             ", "Misc     ", "unloadToken: " + tokenSerialNo, true);

        //verify token value
        if (null == tokenSerialNo || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        int status = 40615;

        if(core != null && core.unLoadTA(tokenSerialNo) > 0)
        {
            status = 40614;
        }

        return status;
    }

    /**
     * Acknowledges a vMessage push with the type "READ_PN" and true. Returns the server's code,
     * 41011 for an empty id, or 41013 without a provisioned PKI token.
     */
    @Override
    public int vMessageAck(String messageId)
    {
        String tokenId = getPKITokenSerial();

        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return 41013;
        }

        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return 41013;
        }

        if(null == messageId || messageId.isEmpty())
        {
            return 41011;
        }

        return new VTapServerRequestHandler(context).pkiSendAck(tokenId, getRegisteredUserId(), getRegisteredDeviceId(), messageId, "READ_PN", true);
    }

    /**
     * Decrypts a vMessage through core, with error codes returned as strings. "41013" means there
     * is no provisioned PKI token with function 1 registered, "41121" that the vMessage
     * certificate file is missing, and "41125" that core is null.
     */
    @Override
    public String vMessageDecrypt(byte[] encryptedMessageBytes)
    {
        String tokenId = getPKITokenSerial();

        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return "41013";
        }

        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return "41013";
        }

        if(!isPKIFunctionRegistered(1))
        {
            return "41013";
        }

        SecureStorage storage = new SecureStorage(context);
        File file = new File(context.getFilesDir() + "/" + tokenId + "/", storage.get(tokenId + "_vMessageCertId"));
        if(!file.exists())
        {
            return "41121";
        }

        return core != null ? core.decryptVMessage(encryptedMessageBytes) : "41125";
    }

    /**
     * Downloads a vMessage and acknowledges it. Errors before the request are one-element arrays.
     * After the request, 41111 is acknowledged with false, 41132 returns ["41132"] without
     * acknowledgement, and any other outcome, including null, is acknowledged with true; the
     * handler's array is returned as received.
     */
    @Override
    public String[] vMessageDownload(String messageId, String requestType, String requestData)
    {
        String tokenId = getPKITokenSerial();

        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return new String[]{"41013"};
        }

        TokenType tokenType = getTokenType(tokenId);
        if (tokenType != TokenType.PKI)
        {
            return new String[]{"41013"};
        }

        if(null == messageId || messageId.isEmpty() || null == requestType || requestType.isEmpty() || null == requestData || requestData.isEmpty())
        {
            return new String[]{"41011"};
        }

        String userIdVal = getRegisteredUserId();
        String deviceIdVal = getRegisteredDeviceId();

        String[] downloadResult = new VTapServerRequestHandler(context).pkiMessageDownload(tokenId, userIdVal, deviceIdVal, messageId, requestType, requestData);
        // The null test comes first, so downloadResult[0] is read only from a non-null array.
        if(downloadResult != null && downloadResult[0].equalsIgnoreCase("41111"))
        {
            int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenId, userIdVal, deviceIdVal, messageId, "READ_MSG", false);

            TextUtil.reportEvent(TextUtil.sendMessageThenReset("sendAckResult:", sendAckResult, DiagnosticLogger.getInstance(context), true, "vMessageDownload - sendAckResult: "),
                    sendAckResult, "VTapManager             ", "PKI Flow ", true);
        }
        else
        {
            if(downloadResult != null && downloadResult[0].equalsIgnoreCase("41132"))
            {
                return new String[]{"41132"};
            }
            int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenId, userIdVal, deviceIdVal, messageId, "READ_MSG", true);

            TextUtil.reportEvent(TextUtil.sendMessageThenReset("sendAckResult:", sendAckResult, DiagnosticLogger.getInstance(context), true, "vMessageDownload - sendAckResult: "),
                    sendAckResult, "VTapManager             ", "PKI Flow ", true);
        }

        return downloadResult;
    }

    @Override
    public boolean validateCheckSum(ArrayList tokenDetails)
    {
        tokenProvisioner = new ProvisioningManager(context);
        return tokenProvisioner.validateCheckSum(tokenDetails);
    }

    /**
     * Downloads, loads and acknowledges firmware for a new token; tokenDetails must be exactly two
     * non-null strings, [serial, checksum], and a token already in the stored "tokens" list is
     * only loaded. Status: 40600 on success or for a provisioned token, 40601 bad list, 40602 bad
     * serial, 40603 bad checksum length, 40604 load or acknowledgement failure, else the download
     * result.
     */
    @Override
    public int getLoadAckTokenFirmware(ArrayList tokenDetails, boolean bSendSMS)
    {
        ProvisioningManager provisioner = new ProvisioningManager(context);
        tokenProvisioner = provisioner;
        DiagnosticLogger.getInstance(provisioner.context).log("getLoadAckTokenFirmware", true);
        long startTime = System.currentTimeMillis();
        int status = 40600;
        if (tokenDetails != null && !tokenDetails.isEmpty() && tokenDetails.size() == 2 && tokenDetails.get(0) != null && tokenDetails.get(1) != null)
        {
            // Items are cast to String and trimmed, so surrounding spaces do not count towards the
            // 10-character serial.
            String tokenSerial = ((String) tokenDetails.get(0)).trim();
            String checkSum = ((String) tokenDetails.get(1)).trim();
            if (!tokenSerial.isEmpty() && tokenSerial.length() == 10)
            {
                String storedTokens = new SecureStorage(provisioner.context).get("tokens");
                String[] tokens = null;
                if (storedTokens != null)
                {
                    // The stored list is split on commas without trimming: "1234567890,0987654321"
                    // yields two entries, and a space after a comma would prevent a match.
                    tokens = storedTokens.split(",");
                }
                if (tokens == null || !Arrays.asList(tokens).contains(tokenSerial))
                {
                    // The serial is recorded on the provisioner before the checksum check, so it
                    // is set even when 40603 is returned.
                    provisioner.ackTokenSerial = tokenSerial;
                    // Accepted checksum lengths are 16, 46, 128 and 160 characters.
                    if (!checkSum.isEmpty()
                            && (checkSum.length() == 16 || checkSum.length() == 46 || checkSum.length() == 128 || checkSum.length() == 160))
                    {
                        int downloadResult = new VTapServerRequestHandler(provisioner.context).getTokenFirmware(tokenSerial);
                        TextUtil.sendMessageThenReset("getLoadAckTokenFirmware : Download Token Firmware Result:", downloadResult, DiagnosticLogger.getInstance(provisioner.context), true,
                                "@@@@@     Download Total Time Taken:")
                                .append(System.currentTimeMillis() - startTime).append(" milliseconds");
                        // 40699 triggers a failure acknowledgement. If the server answers 610 the
                        // download is retried once; otherwise the result becomes 40604.
                        if (downloadResult == 40699)
                        {
                            int ackResult = new VTapServerRequestHandler(provisioner.context).ackTokenFirmware("Failure", tokenSerial, bSendSMS);
                            TextUtil.sendMessage("getLoadAckTokenFirmware for 423 case sendAck:", ackResult, DiagnosticLogger.getInstance(provisioner.context), true);
                            if (ackResult != 610)
                            {
                                DiagnosticLogger.getInstance(provisioner.context).log("getLoadAckTokenFirmware  failed for 423 case", true);
                                DebugLogger.info("ProvisioningManager     ", "Provision",
                                        "getLoadAckTokenFirmware - failed for 423 case", true);
                                downloadResult = 40604;
                            }
                            else
                            {
                                DiagnosticLogger.getInstance(provisioner.context).log("getLoadAckTokenFirmware  succeeded for 423 case", true);
                                DebugLogger.info("ProvisioningManager     ", "Provision",
                                        "getLoadAckTokenFirmware - succeeded for 423 case", true);
                                downloadResult = new VTapServerRequestHandler(provisioner.context).getTokenFirmware(tokenSerial);
                                TextUtil.reportEvent(TextUtil.sendMessageThenReset("getLoadAckTokenFirmware  for 423 case getTokenFirmwareResult:",
                                        downloadResult, DiagnosticLogger.getInstance(provisioner.context), true,
                                        "getLoadAckTokenFirmware - 423 case getTokenFirmwareResult: "), downloadResult,
                                        "ProvisioningManager     ", "Provision", true);
                            }
                        }
                        // Only a 40600 download goes on to loading from the "download" file in the
                        // files directory.
                        if (downloadResult == 40600)
                        {
                            provisioner.downloadFilePath = new File(provisioner.context.getFilesDir(), "download").getAbsolutePath();
                            int loadResult = provisioner.loadTokenFirmware(tokenSerial, checkSum, provisioner.downloadFilePath);
                            TextUtil.reportEvent(TextUtil.sendMessageThenReset("getLoadAckTokenFirmware : Load Token Firmware Result:", loadResult,
                                    DiagnosticLogger.getInstance(provisioner.context), true, "getLoadAckTokenFirmware - Load Token Firmware Result: "), loadResult,
                                    "ProvisioningManager     ", "Provision", true);
                            // 40608 is the load success code. After it, an acknowledgement other
                            // than 610 resets the token state and reports 40604.
                            if (loadResult == 40608)
                            {
                                int ackResult = new VTapServerRequestHandler(provisioner.context).ackTokenFirmware("Success", tokenSerial, bSendSMS);
                                if (ackResult == 610)
                                {
                                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("getLoadAckTokenFirmware : Ack Token Firmware Result:", ackResult,
                                            DiagnosticLogger.getInstance(provisioner.context), true, "getLoadAckTokenFirmware - Ack Token Firmware Result: "), ackResult,
                                            "ProvisioningManager     ", "Provision", true);
                                }
                                else
                                {
                                    provisioner.updateTokenState(false, tokenSerial);
                                    status = 40604;
                                }
                            }
                            else
                            {
                                new VTapServerRequestHandler(provisioner.context).ackTokenFirmware("Failure", tokenSerial, bSendSMS);
                                status = 40604;
                            }
                        }
                        else
                        {
                            // Download failures other than 40607 and 41012 are acknowledged as
                            // failures, and the download code itself becomes the status.
                            if (downloadResult != 40607 && downloadResult != 41012)
                            {
                                new VTapServerRequestHandler(provisioner.context).ackTokenFirmware("Failure", tokenSerial, bSendSMS);
                            }
                            status = downloadResult;
                        }
                    }
                    else
                    {
                        status = 40603;
                    }
                }
                else
                {
                    DiagnosticLogger.getInstance(provisioner.context).log("getLoadAckTokenFirmware : Token already provisioned:" + tokenSerial, true);
                    // For an already provisioned token the load result is only logged, and the
                    // status stays 40600.
                    int loadTokenResult = ConfigurationManager.getInstance(provisioner.context).loadToken(tokenSerial);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("getLoadAckTokenFirmware : loadTokenResult:", loadTokenResult,
                            DiagnosticLogger.getInstance(provisioner.context), true, "getLoadAckTokenFirmware - loadTokenResult: "), loadTokenResult,
                            "ProvisioningManager     ", "Provision", true);
                }
            }
            else
            {
                status = 40602;
            }
        }
        else
        {
            status = 40601;
        }
        DebugLogger.info("VTapManager             ", "Provision", "getLoadAckTokenFirmware - Result: " + status, true);
        return status;
    }

    /**
     * Registers a push token for the provisioned PKI token. The tracker's user and device ids are
     * set to null first and saved only when the server returns 41014, and only for non-null
     * arguments. Returns 41011 for an empty pnToken, 41013 without a PKI token, 41015 when core is
     * null, and the server's code otherwise.
     */
    @Override
    public int pushNotificationRegister(String userId, String deviceId, String pnToken, PNSType pnsType)
    {
        if(pnToken == null || pnToken.isEmpty())
        {
            return 41011;
        }
        // Empty ids are normalised to null, so they are neither sent as empty text nor saved.
        if(userId == null || userId.isEmpty())
        {
            userId = null;
        }
        if(deviceId == null || deviceId.isEmpty())
        {
            deviceId = null;
        }

        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);

        // These null assignments run before the provisioning check, so they take effect even when
        // the method returns 41013.
        tracker.setUserId(null);
        tracker.setDeviceId(null);

        int result = 41015;
        String tokenId = getPKITokenSerial();
        if (!(isProvisioningDone()) || tokenId.equalsIgnoreCase(""))
        {
            return 41013;
        }
        TokenType tokenType = getTokenType(tokenId);

        if (tokenType != TokenType.PKI)
        {
            return 41013;
        }
        if (core != null)
        {
            result = new VTapServerRequestHandler(core.context).pushNotificationRegister(userId, deviceId, pnToken, tokenId, pnsType);
            // The ids are saved only on 41014; on any other result the null values set earlier
            // remain.
            if(result == 41014 && userId != null)
            {
                PkiRegistrationTracker pkiRegistrationTracker = new PkiRegistrationTracker(core.context);
                pkiRegistrationTracker.setUserId(userId);
            }
            if(result == 41014 && deviceId != null)
            {
                PkiRegistrationTracker pkiRegistrationTracker2 = new PkiRegistrationTracker(core.context);
                pkiRegistrationTracker2.setDeviceId(deviceId);
            }
        }

        return result;
    }

    /**
     * Forwards the activity context to core.onResume; nothing happens when core is null.
     */
    @Override
    public void onResume(Context activityContext)
    {
        if(core != null)
        {
            core.onResume(activityContext);
        }
    }

    /**
     * Variant of checkTokenPIN with a checkType. OTP tokens use the TA's checkPinSeed with
     * checkType, while PKI tokens use pkiCheckTokenPin, which does not take it. Results map as in
     * the three-argument version: 40800, 40802, 40801, 41011, or an unmapped TA code.
     */
    @Override
    public int checkTokenPIN(String pin, boolean verifyAll, String tokenSerialNo, int checkType)
    {
        //verify token value
        if (null == tokenSerialNo  || tokenSerialNo.isEmpty() || tokenSerialNo.length() != 10)
        {
            return 41011;
        }

        int status = 40801;

        if(core != null)
        {
            int checkPinResult = 41011;
            //verify pin length/format
            if (6 == pin.length() && pin.matches("[0-9]+"))
            {
                long handle = ConfigurationManager.taWrapper.getVmHandle();

                if (handle != 0L)
                {
                    TokenType tokenType = core.getTokenType(tokenSerialNo);
                    if (tokenType == TokenType.OTP)
                    {
                        checkPinResult = vtapTAInterface.getInstance(core.context).checkPinSeed(handle, pin, verifyAll, checkType);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("vtapTA checkPin : ", checkPinResult, DiagnosticLogger.getInstance(core.context), true, "checkPin - OTP: "), checkPinResult, "ConfigurationManager    ", "Misc     ", true);
                    }
                    else if (tokenType != TokenType.PKI)
                    {
                        checkPinResult = 40801;
                    }
                    else
                    {
                        checkPinResult = pkiTAInterface.getInstance(core.context).pkiCheckTokenPin(handle, pin, verifyAll);
                        TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcTA checkPin : ", checkPinResult, DiagnosticLogger.getInstance(core.context), true, "checkPin - PKI: "), checkPinResult, "ConfigurationManager    ", "Misc     ", true);
                    }

                    switch (checkPinResult)
                    {
                        case -30402:
                        case -30401:
                            checkPinResult = 40801;
                            break;
                        case -30303:
                            checkPinResult = 40802;
                            break;
                        case -30301:
                            checkPinResult = 40801;
                            break;
                        case 30000:
                            checkPinResult = 40800;
                            break;
                    }

                    // Released after the mapping, when the TA call is long finished.
                    ConfigurationManager.taWrapper.releaseVmHandle();
                    TextUtil.sendMessage("*** checkPin : checkPinResult", checkPinResult, DiagnosticLogger.getInstance(core.context), true);
                }
                else
                {
                    DiagnosticLogger.getInstance(core.context).log(" *** checkPin : Invalid vmHandle: " + handle, true);
                    DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong("checkPin - Invalid vmHandle: ", handle), true);
                    checkPinResult = 40801;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** checkPin : Invalid input", true);
                DebugLogger.error("ConfigurationManager    ", "Misc     ", "checkPin - Invalid input", true);
            }

            DebugLogger.info("ConfigurationManager    ", "Misc     ", "checkPin - Result: " + checkPinResult, true);
            status = checkPinResult;
        }

        return status;
    }

    /**
     * Setup that first asks whether the VOS is already running, which is the case when
     * VosWrapper.execute(null) returns 1. With isVKeyExisting true it requires a running VOS (else
     * 40209), reuses it, configures trusted time, loads the TA and reports one status through
     * respondToCaller. With isVKeyExisting false, a running VOS gives 40210; otherwise full VGuard
     * setup starts, as in setupVTap().
     */
    @Override
    public void setupVTap(boolean isVKeyExisting)
    {
        if (core != null)
        {
            logBuilderConfig();
            ConfigurationManager configuration = core;
            VGuardFactory.Builder builder = this.vguardBuilder;

            // SetupSession wraps the configuration; its config is used for all flags and callbacks
            // below.
            SetupSession setupSession = new SetupSession(configuration);

            setupSession.log("isVKeyExisting:", " " + isVKeyExisting);

            String deviceInfo = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT;
            DiagnosticLogger dl = DiagnosticLogger.getInstance(setupSession.context);
            LogDatabaseHelper dao = new LogDatabaseHelper(dl.context);
            dao.saveDevice(deviceInfo);
            dao.close();

            dl = DiagnosticLogger.getInstance(setupSession.context);
            dao = new LogDatabaseHelper(dl.context);
            dao.clearSubLogs();
            dao.close();

            DiagnosticLogger.getInstance(setupSession.context).log("setupVTap - Product Flavor: " + "release".toUpperCase(), false);

            setupSession.config.exceptionHandled = false;
            setupSession.config.taInitialized = false;
            setupSession.config.sdkReady = false;
            setupSession.config.vguardStarted = false;
            StringBuilder timeString = new StringBuilder();
            timeString.append(getInstance(setupSession.context).vtapHost);
            timeString.append("/time");
            setupSession.config.serverUrl = timeString.toString();
            setupSession.config.threatIntelligenceUrl = getInstance(setupSession.context).threatIntelServerUrl;

            // Any value other than 1 counts as not running.
            int vosStatus = VosWrapper.getInstance(setupSession.context).execute(null);
            boolean isVosRunning = false;
            if(vosStatus == 1)
            {
                isVosRunning = true;
            }

            setupSession.log("isVosRunning:", " " + isVosRunning);

            if (isVKeyExisting)
            {
                if(!isVosRunning)
                {
                    setupSession.config.respondToCaller(40209);
                    return;
                }

                // The existing VGuard is treated as ready without starting a new one.
                setupSession.config.vguardReady = true;

                setupSession.config.cleanUpTokens();

                boolean isTrustedTimeValid = false;
                // Trusted time is configured only when the server URL is non-empty; otherwise
                // isTrustedTimeValid stays false and the setup cannot report 40200.
                if(!VTapUtils.isNullOrEmpty(setupSession.config.serverUrl))
                {
                    int setTrustedTimeServerUrlResult = VosWrapper.getInstance(setupSession.context).setTrustedTimeServerUrl(setupSession.config.serverUrl);

                    // The trusted time value is only logged; validity depends only on the result
                    // of setting the URL.
                    int getTrustedTimeResult = VosWrapper.getInstance(setupSession.context).getTrustedTime();

                    // logTrustedTime is called before and after the validity check, with false and
                    // then true as its last argument.
                    setupSession.logTrustedTime(setTrustedTimeServerUrlResult, getTrustedTimeResult, false);

                    // -1109 is also accepted as a valid trusted time server setup
                    if(setTrustedTimeServerUrlResult >= 0 || setTrustedTimeServerUrlResult == -1109)
                    {
                        isTrustedTimeValid = true;
                    }

                    setupSession.logTrustedTime(setTrustedTimeServerUrlResult, getTrustedTimeResult, true);
                }

                // Its boolean result is also stored as tokenLoaded, which onDestroy reads before
                // unloading.
                boolean isTaLoaded = setupSession.config.setupVTapTA();

                setupSession.config.tokenLoaded = isTaLoaded;

                int result;

                boolean isVguardLoaded = setupSession.config.vguardReady;

                // Status order: all three ready gives 40200. Otherwise, a false sdkReady gives
                // 40207 when VGuard was started, else 40203. Then come 40202 for VGuard, 40204 for
                // the TA, and 40205 when only trusted time failed. sdkReady was set false above,
                // so the later codes need one of the setup calls in between to set it.
                if (isVguardLoaded && isTaLoaded && isTrustedTimeValid)
                {
                    result = 40200;
                }
                else if (!setupSession.config.sdkReady)
                {
                    if (setupSession.config.vguardStarted)
                    {
                        result = 40207;
                    }
                    else
                    {
                        result = 40203;
                    }
                }
                else if (!isVguardLoaded)
                {
                    result = 40202;
                }
                else if (!isTaLoaded)
                {
                    result = 40204;
                }
                else
                {
                    result = 40205;
                }

                setupSession.logSetupEnd();

                // The existing-VOS path ends here, and setupVGuard is not called.
                setupSession.config.respondToCaller(result);
                return;
            }

            if(isVosRunning)
            {
                setupSession.config.respondToCaller(40210);
                return;
            }

            // With neither the flag nor a running VOS, a full VGuard setup starts with the
            // configured builder.
            setupSession.config.setupVGuard(builder);
        }
    }

    /**
     * Logs the VGuard builder settings to the diagnostic log and, as a side effect, installs a
     * default builder when none was configured.
     */
    private void logBuilderConfig()
    {
        if(vguardBuilder == null)
        {
            vguardBuilder = new VGuardFactory.Builder();
        }
        Enum memoryConfiguration = vguardBuilder.getMemoryConfiguration();
        String memoryConfigurationString = memoryConfiguration == null? "null" : memoryConfiguration.toString();
        // Only whether an exception handler is set is logged, not the handler itself.
        String exceptionHandlerString = vguardBuilder.getVgExceptionHandler() == null? "null" : "!=null";
        DiagnosticLogger.getInstance(context).log("VGuard builder: "+" MemoryConfig "+memoryConfigurationString+" setupRetriesWaitTime "+vguardBuilder.getRetriesWaitTime()+" setupRetriesTime "+vguardBuilder.getRetriesTime()+" NetworkRetry "+vguardBuilder.getNetworkRetry()+" allowsArbitraryNetworking "+vguardBuilder.isAllowsArbitraryNetworking()+" getVgExceptionHandler "+exceptionHandlerString, false);
    }

    /**
     * Deregisters a PKI token's functions. Each registered function's local flag is removed, the
     * server is told for the auth and vMessage functions, and the stored user and device ids are
     * cleared. Returns 41013 for an unsuitable token, otherwise the last server result, or 41017
     * when neither server call ran.
     */
    private int deregisterToken(String tokenSerialNo)
    {
        if (!isPkiTokenReady(tokenSerialNo))
        {
            logDeregister("41013");
            return 41013;
        }
        PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
        // The ids are read before they are cleared below, because the server calls need them.
        String userId = tracker.storage.get(tokenSerialNo + "_userId");
        String deviceId = tracker.storage.get(tokenSerialNo + "_deviceId");
        int stoppedReason = 41017;
        // Flags are removed with false as the last argument, unlike the manager's own
        // removePKIFunction.
        if(tracker.isAuthPinRegistered(tokenSerialNo))
        {
            tracker.removePKIFunction(0, tokenSerialNo, false);
            stoppedReason = new VTapServerRequestHandler(context).aspDeRegister(userId, deviceId, null, tokenSerialNo);

            logDeregister("aspDeRegister is called, result: " + stoppedReason);
        }
        // The doc-sign function has no server deregistration call, so it does not change
        // stoppedReason.
        if(tracker.isDocSignPinRegistered(tokenSerialNo))
        {
            tracker.removePKIFunction(2, tokenSerialNo, false);
        }
        if(tracker.isVMessageRegistered(tokenSerialNo))
        {
            tracker.removePKIFunction(1, tokenSerialNo, false);
            // When both auth and vMessage were registered, this result replaces the auth result.
            stoppedReason = new VTapServerRequestHandler(context).smpDeRegister(userId, deviceId, tokenSerialNo);

            logDeregister("smpDeRegister is called, result: " + stoppedReason);
        }
        SecureStorage storage = new SecureStorage(context);
        String userIdKey = TextUtil.concatTwo(tokenSerialNo, "_userId");
        try
        {
            // The stored ids are overwritten with null; a VGException is logged and the method
            // carries on.
            storage.store.put(userIdKey, null);
        }
        catch (VGException vge)
        {
            storage.logError("PUT", vge);
        }
        String deviceIdKey = TextUtil.concatTwo(tokenSerialNo, "_deviceId");
        try
        {
            storage.store.put(deviceIdKey, null);
        }
        catch (VGException vge)
        {
            storage.logError("PUT", vge);
        }
        return stoppedReason;
    }

    /**
     * Generates a CSR for functionID in the PKI TA and sends it with pkiFunctionSendCsr. Returns
     * the server's code when the TA succeeds and the buffer parses, 41010 for time failures, and
     * 41101 otherwise, including a null core or a missing handle.
     */
    private static int generateCsr(int functionID, String userId, String deviceId, final String pkiTokenSerial, final DistinguishedName dn, final String pin, boolean isFreshCSR)
    {
        int result;
        if(core != null)
        {
            long vmHandle = ConfigurationManager.taWrapper.getVmHandle();
            byte[] csrBuffer = new byte[2048];

            if (vmHandle != 0L)
            {
                String dnString;
                // Subject value: the user id if set, else the device id, else the token serial.
                if(!VTapUtils.isNullOrEmpty(userId))
                {
                    dnString = dn.toString(userId);
                }
                else if(!VTapUtils.isNullOrEmpty(deviceId))
                {
                    dnString = dn.toString(deviceId);
                }
                else
                {
                    dnString = dn.toString(pkiTokenSerial);
                }

                DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                        TextUtil.sendPairThenReset("DistinguishedName : ", dnString, DiagnosticLogger.getInstance(core.context), true, "pkiGenerateCsr - DistinguishedName: ")
                                .append(dnString).toString(), true);

                // pin and isFreshCSR go straight to the TA; the caller has already checked the PIN
                // rules.
                int generateCsrResult = pkiTAInterface.getInstance(core.context).pkiGenerateEccCsr(vmHandle, functionID, dnString, dnString.length(), pin, isFreshCSR, csrBuffer, 2048);
                ConfigurationManager.taWrapper.releaseVmHandle();

                DebugLogger.info("ConfigurationManager    ", "PKI Flow ",
                        TextUtil.sendMessageThenReset("generateEccCsrResult : ", generateCsrResult, DiagnosticLogger.getInstance(core.context), true,
                                "pkiGenerateCsr - generateEccCsrResult : ").append(generateCsrResult).toString(), true);

                // The trimmed text only decides emptiness and feeds the log; the fields are parsed
                // from the full buffer.
                String csr = new String(VTapUtils.trimTrailingZeros(csrBuffer));
                DiagnosticLogger.getInstance(core.context).log("csr : " + csr + "\n csr length:" + csr.length(), true);
                DebugLogger.info("ConfigurationManager    ", "PKI Flow ", "pkiGenerateCsr - csr length: " + csr.length(), true);

                if (generateCsrResult == 30000)
                {
                    if (!csr.isEmpty())
                    {
                        // buffer layout: [length][csr][length][signature][length][cert chain], lengths little-endian
                        byte[] lengthSpecifier1 = Arrays.copyOfRange(csrBuffer, 0, 4);
                        if(lengthSpecifier1.length == 4)
                        {
                            ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                            // The little-endian length plus the 4 prefix bytes gives the CSR end:
                            // prefix bytes 00 01 00 00 read as 256, so the CSR is bytes 4–259 and
                            // the signature length sits at 260–263.
                            int csrEnd = ByteBuffer.wrap(lengthSpecifier1).order(order).getInt() + 4;

                            byte[] csrByte = Arrays.copyOfRange(csrBuffer, 4, csrEnd);
                            String authCsr = new String(csrByte);

                            int sigStart = csrEnd + 4;
                            byte[] lengthSpecifier2 = Arrays.copyOfRange(csrBuffer, csrEnd, sigStart);

                            if(lengthSpecifier2.length == 4)
                            {
                                int sigEnd = ByteBuffer.wrap(lengthSpecifier2).order(order).getInt() + sigStart;

                                // Base64.DEFAULT ends its output with a line break, which trim
                                // removes.
                                String authSig = Base64.encodeToString(
                                        Arrays.copyOfRange(csrBuffer, sigStart, sigEnd), Base64.DEFAULT).trim();

                                int chainStart = sigEnd + 4;
                                byte[] lengthSpecifier3 = Arrays.copyOfRange(csrBuffer, sigEnd, chainStart);

                                int chainLength;
                                String authCertChain;
                                // chainLength is assigned inside the condition, so it is read only
                                // when the prefix has four bytes; a zero or negative length sends
                                // an empty chain.
                                if(lengthSpecifier3.length == 4 && (chainLength = ByteBuffer.wrap(lengthSpecifier3).order(order).getInt()) > 0)
                                {
                                    authCertChain = "-----BEGIN CERTIFICATE-----\n"
                                            + Base64.encodeToString(Arrays.copyOfRange(csrBuffer, chainStart, chainLength + chainStart), Base64.DEFAULT).trim()
                                            + "-----END CERTIFICATE-----\n";
                                }
                                else
                                {
                                    authCertChain = "";
                                }

                                result = new VTapServerRequestHandler(core.context).pkiFunctionSendCsr(functionID, userId, deviceId, authCsr, authSig, authCertChain, pkiTokenSerial);
                            }
                            else
                            {
                                result = 41101;
                            }
                        }
                        else
                        {
                            result = 41101;
                        }
                    }
                    else
                    {
                        result = 41101;
                    }
                }
                else if(ErrorCodes.timeFailureCodes.contains(generateCsrResult))
                {
                    // TA time failures map to 41010; other TA failures map to 41101.
                    result = 41010;
                }
                else
                {
                    result = 41101;
                }
            }
            else
            {
                DiagnosticLogger.getInstance(core.context).log(" *** pkiGenerateCsr : Invalid vmHandle: " + vmHandle, true);
                DebugLogger.error("ConfigurationManager    ", "PKI Flow ",
                        TextUtil.concatWithLong("pkiGenerateCsr - ***  Invalid vmHandle: ", vmHandle), true);
                result = 41101;
            }
            DebugLogger.info("ConfigurationManager    ", "PKI Flow ", "pkiGenerateCsr - pkiGenerateCsrResult : " + result, true);
        }
        else
        {
            result = 41101;
        }
        return result;
    }

    /**
     * Checks the distinguished name fields in order and stops at the first failure. Country must
     * be exactly two letters A–Z; state and locality letters only, 1 to 128; organization and unit
     * 1 to 64 of any characters; email must match Patterns.EMAIL_ADDRESS, at most 255. dn must be
     * non-null. "SG" passes, "Sg" fails, and a state "New York" fails on its space.
     */
    private static boolean isValidDistinguishedName(final DistinguishedName dn)
    {
        boolean valid = true;

        if (TextUtils.isEmpty(dn.getCountry()) ||
                !dn.getCountry().matches("[A-Z]+") ||
                dn.getCountry().length() != 2)
        { valid = false; }

        else if (TextUtils.isEmpty(dn.getStateName()) ||
                !dn.getStateName().matches("[a-zA-Z]+") ||
                dn.getStateName().length() <= 0 ||
                dn.getStateName().length() > 128)
        { valid = false; }

        else if (TextUtils.isEmpty(dn.getLocalityName()) ||
                !dn.getLocalityName().matches("[a-zA-Z]+") ||
                dn.getLocalityName().length() <= 0 ||
                dn.getLocalityName().length() > 128)
        { valid = false; }

        else if (TextUtils.isEmpty(dn.getOrganizationName()) ||
                dn.getOrganizationName().length() <= 0 ||
                dn.getOrganizationName().length() > 64)
        { valid = false; }

        else if (TextUtils.isEmpty(dn.getOrganizationUnit()) ||
                dn.getOrganizationUnit().length() <= 0 ||
                dn.getOrganizationUnit().length() > 64)
        { valid = false; }

        else if (TextUtils.isEmpty(dn.getEmailAddress()) ||
                !Patterns.EMAIL_ADDRESS.matcher(dn.getEmailAddress()).matches() ||
                dn.getEmailAddress().length() <= 0 ||
                dn.getEmailAddress().length() > 255)
        { valid = false; }

        return valid;
    }

    /**
     * Checks certChain against the first trust manager offered by the platform's default factory.
     * Returns true when checkServerTrusted accepts the chain, and false when one of the caught
     * exceptions is thrown or no trust manager exists.
     */
    private boolean verifyCertificateChain(X509Certificate[] certChain, String authType)
    {
        try
        {
            X509TrustManager x509TrustManager = null;
            TrustManagerFactory
                    trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The platform's trusted authorities, not the chain's own certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] tm = trustManagerFactory.getTrustManagers();
            if(tm.length > 0)
            {
                x509TrustManager = (X509TrustManager)tm[0];
            }

            if(x509TrustManager != null)
            {
                // checkServerTrusted signals rejection by throwing CertificateException, which is
                // caught below, so reaching the next line means the chain was accepted.
                x509TrustManager.checkServerTrusted(certChain, authType);
                DiagnosticLogger.getInstance(context).log("verifyCertificateChain : true", true);
                DebugLogger.info("VTapManager             ", "Misc     ", "verifyCertificateChain: true", true);
                return true;
            }
        }
        catch (KeyStoreException e)
        {
            DiagnosticLogger.getInstance(context).log(" *** CertValidator Exception: "+e.getMessage(), true);
            DebugLogger.error("VTapManager             ", "Misc     ", "verifyCertificateChain - *** KeyStoreException: " + e.getMessage(), true);
        }
        catch (NoSuchAlgorithmException e)
        {
            DiagnosticLogger.getInstance(context).log(" *** CertValidator Exception: "+e.getMessage(), true);
            DebugLogger.error("VTapManager             ", "Misc     ", "verifyCertificateChain - *** NoSuchAlgorithmException: " + e.getMessage(), true);
        }
        catch (CertificateException e)
        {
            DiagnosticLogger.getInstance(context).log(" *** CertValidator Exception: "+e.getMessage(), true);
            DebugLogger.error("VTapManager             ", "Misc     ", "verifyCertificateChain - *** CertificateException: " + e.getMessage(), true);
        }
        return false;
    }

    /**
     * Completes a certificate download for the current PKI token, which tokenId must equal (else
     * 41013). A certificate id already stored for the function counts as downloaded (41112);
     * otherwise the server download runs. After 41112 the certificate is verified and activated,
     * and any activation code other than 41124 replaces 41112. A failed download sends a negative
     * activation status.
     */
    private int downloadCertSync(String tokenId, int functionID)
    {
        String smpTokenId = getPKITokenSerial();
        if (isProvisioningDone() && smpTokenId.equalsIgnoreCase(tokenId)
                && getTokenType(smpTokenId) == TokenType.PKI)
        {
            new SecureStorage(context);
            if (functionID != 0 && functionID != 2 && functionID != 1)
            {
                return 41011;
            }
            // core must be non-null here.
            String certId = core.getCertId(smpTokenId, functionID);
            int result;
            if (TextUtils.isEmpty(certId))
            {
                result = new VTapServerRequestHandler(context).pkiCertDownloadSync(smpTokenId, functionID, getRegisteredUserId(), getRegisteredDeviceId());
            }
            else
            {
                result = 41112;
            }
            if (result == 41112)
            {
                // The id is read again because the download may just have stored it.
                String downloadedCertId = core.getCertId(smpTokenId, functionID);
                int activationResult = replaceAuthKeyAndSendActivation(functionID, new File(context.getFilesDir() + "/" + smpTokenId + "/", downloadedCertId), smpTokenId, downloadedCertId);
                // 41124 means activation succeeded, so the download result 41112 is kept; failures
                // surface as the activation code.
                if (activationResult != 41124)
                {
                    result = activationResult;
                }
            }
            else
            {
                // The negative status is sent with the certificate id read before the download
                // attempt, which may be empty.
                int sendAckResult = new VTapServerRequestHandler(context)
                        .pkiSendCertActivationStatus(smpTokenId, functionID, getRegisteredUserId(), getRegisteredDeviceId(), certId, "READ_MSG", false);
                TextUtil.reportEvent(TextUtil.sendMessageThenReset("sendCertActivationStatusResult:", sendAckResult, DiagnosticLogger.getInstance(context), true,
                        "pkiCertDownloadSync - sendCertActivationStatusResult: "), sendAckResult, "VTapManager             ",
                        "PKI Flow ", true);
            }
            return result;
        }
        return 41013;
    }

    /**
     * Verifies a downloaded certificate file and activates the function. The first certificate
     * must pass core.verifySignature and the others the platform chain check; for function 0 the
     * pre-generated key is then swapped for the active auth key. The flag is set and an activation
     * status sent: 41130 returns 41124, other answers remove the flag and are returned. Failed
     * checks remove the function, returning 41123.
     */
    private int replaceAuthKeyAndSendActivation(int functionID, File certFile, String tokenId, String certId)
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream(certFile);
            Iterator iterator;
            try
            {
                iterator = CertificateFactory.getInstance("X.509").generateCertificates(fileInputStream).iterator();
            }
            finally
            {
                closeQuietly(fileInputStream);
            }
            // The first certificate in the file is checked with verifySignature; the rest make up
            // the chain.
            X509Certificate x509Certificate = (X509Certificate) iterator.next();
            boolean verifySignatureResult;
            if(core != null)
            {
                verifySignatureResult = core.verifySignature(functionID, x509Certificate.getEncoded());
                DiagnosticLogger.getInstance(context).log("verifySignatureResult:" + verifySignatureResult, true);
                DebugLogger.info("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - verifySignatureResult: " + verifySignatureResult, true);
            }
            else
            {
                verifySignatureResult = false;
            }

            ArrayList<X509Certificate> chain = new ArrayList<>();
            while(iterator.hasNext())
            {
                chain.add((X509Certificate) iterator.next());
            }
            X509Certificate[] x509Certificates = chain.toArray(new X509Certificate[chain.size()]);
            // The file must contain at least two certificates, because the chain's first entry
            // supplies the authType.
            boolean verifyCertChainResult = verifyCertificateChain(x509Certificates, x509Certificates[0].getSigAlgName());
            DiagnosticLogger.getInstance(context).log("cert chain verify result: "+verifyCertChainResult, true);
            DebugLogger.info("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - Cert chain verify result: " + verifyCertChainResult, true);

            // Both checks must pass; otherwise the function is removed and 41123 returned.
            if(verifySignatureResult && verifyCertChainResult)
            {
                PkiRegistrationTracker tracker = new PkiRegistrationTracker(context);
                SecureStorage storage = new SecureStorage(context);
                if(functionID == 0)
                {
                    ConfigurationManager configuration = core;
                    if (configuration == null)
                    {
                        removePKIFunction(functionID);
                        return 41123;
                    }
                    if (configuration.replacePreGenKeyWithActiveAuthKey() != 30000)
                    {
                        removePKIFunction(functionID);
                        return 41123;
                    }
                    tracker.setAuthPinRegistered(tokenId);
                    int result = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenId, functionID, getRegisteredUserId(), getRegisteredDeviceId(), certId, "READ_MSG", true);
                    DiagnosticLogger.getInstance(context).log("sendCertActivationStatusResult:" + result, true);
                    DebugLogger.info("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - SendCertActivationStatusResult:" + result, true);
                    // 41130 is the success answer. For any other answer the flag just set is
                    // deleted again, so a later retry sees the function as not registered.
                    if(result != 41130)
                    {
                        // Each function has its own flag key after the serial:
                        // "_authPINRegistered", "_docSignPINRegistered" or "_VMessageRegistered".
                        String aliasFileKey = tokenId + "_authPINRegistered";
                        try
                        {
                            storage.store.remove(aliasFileKey);
                        }
                        catch (VGException vge)
                        {
                            storage.logError("REMOVE", vge);
                        }
                        return result;
                    }
                }
                else if(functionID == 2)
                {
                    tracker.setDocSignPinRegistered(tokenId);
                    int result = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenId, functionID, getRegisteredUserId(), getRegisteredDeviceId(), certId, "READ_MSG", true);
                    DiagnosticLogger.getInstance(context).log("sendCertActivationStatusResult:" + result, true);
                    DebugLogger.info("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - SendCertActivationStatusResult:" + result, true);
                    if(result != 41130)
                    {
                        String aliasFileKey = tokenId + "_docSignPINRegistered";
                        try
                        {
                            storage.store.remove(aliasFileKey);
                        }
                        catch (VGException vge)
                        {
                            storage.logError("REMOVE", vge);
                        }
                        return result;
                    }
                }
                else if(functionID == 1)
                {
                    tracker.setVMessageRegistered(tokenId);
                    int result = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenId, functionID, getRegisteredUserId(), getRegisteredDeviceId(), certId, "READ_MSG", true);
                    DiagnosticLogger.getInstance(context).log("sendCertActivationStatusResult:" + result, true);
                    DebugLogger.info("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - SendCertActivationStatusResult: " + result, true);
                    if(result != 41130)
                    {
                        String aliasFileKey = tokenId + "_VMessageRegistered";
                        try
                        {
                            storage.store.remove(aliasFileKey);
                        }
                        catch (VGException vge)
                        {
                            storage.logError("REMOVE", vge);
                        }
                        return result;
                    }
                }
                // Also reached for function IDs other than 0, 1 and 2, which set no flag.
                return 41124;
            }
            // Verification failed, so the registration is removed before 41123 is returned.
            removePKIFunction(functionID);
        }
        catch (FileNotFoundException | CertificateException e)
        {
            // File and parsing errors are logged and give 41123 without removing the registration.
            DiagnosticLogger.getInstance(context).log("pkiCertDownloadSync : "+e.getMessage(),true);
            DebugLogger.error("VTapManager             ", "PKI Flow ", "replaceAuthKeyAndSendCertActivation - pkiCertDownloadSync : " + e.getMessage(), true);
        }

        return 41123;
    }

    /**
     * Closes the stream, ignoring null and any IOException, so a failed close in a finally block
     * cannot replace an exception that is already propagating.
     */
    private static void closeQuietly(FileInputStream stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Fixed version text, matching the SmartTokenVersion that getInstance logs, followed by a
     * build identifier in parentheses.
     */
    @Override
    public String sdkVersion()
    {
        return "4.9.1.8(b9e3357b)";
    }
}
