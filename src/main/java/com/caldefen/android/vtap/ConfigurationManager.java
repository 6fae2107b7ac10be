/*
 * Starts a protection agent and loads OTP and PKI token trusted applications (TAs) into a VM
 * reached through a shared wrapper. getInstance returns one shared manager and refreshes its
 * context and the static logger and TA wrapper on every call. setupVGuard registers a broadcast
 * receiver and builds the agent; handleException maps agent error strings to status codes, which
 * respondToCaller broadcasts. setupVTapTA reloads the default tokens kept in secure storage
 * through loadToken, which picks tags from the token type, loads the TA binary from the token's
 * folder and records the token as default on success. TA calls get a VM handle, treat zero as
 * invalid, call the TA, then release the handle.
 */
package com.caldefen.android.vtap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.TextUtil;

import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGException;
import com.caldefen.android.vguard.VGExceptionHandler;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vtap.VTapInterface.TokenType;

import java.io.File;

import vkey.android.pki.pkiTAInterface;
import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapper;
import vkey.android.vtap.LoadTaWrapper;
import vkey.android.vtap.vtapTAInterface;

/**
 * Implementing the exception handler lets setupVGuard install this object on the builder, so agent
 * failures reach handleException and are turned into a broadcast status.
 */
public class ConfigurationManager implements VGExceptionHandler
{
    private final static String logTag = "vtapSDK.V-OS.debug:" + ConfigurationManager.class.getName();
    public Context context;
    public VGuard vGuard;
    public ActivityLifecycleHook lifecycleHook;
    public LocalBroadcastManager localBroadcastManager;
    public boolean vguardReady;
    public static LoadTaWrapper taWrapper;
    public static DebugLogger logger;
    public boolean retryEnabled = false;
    public boolean tokenLoaded;
    public boolean taInitialized = false;
    public boolean sdkReady = false;
    public boolean vguardStarted = false;
    /**
     * The ISO and VA tags always hold the same value. loadToken and unLoadTA overwrite both from
     * the token type before each TA load or unload, and prepareUnloadTA sets both to the OTP
     * value.
     */
    public int tokenIsoTag = 2;
    public int tokenVaTag = 2;
    /**
     * Once set, later exceptions are logged but broadcast nothing. Only markExceptionHandled can
     * clear it.
     */
    public boolean exceptionHandled = false;
    public boolean resumeEnabled = true;
    public ConfigReceiver setupReceiver = new ConfigReceiver(this, (Activity) context);
    public String threatIntelligenceUrl;
    public String serverUrl;
    /**
     * Set in setupVGuard just before the receivers are registered, and read through
     * getRegistrationTime.
     */
    private long registrationTime;
    public long loadStartTime;
    /**
     * Lazily created by getInstance and dropped by resetInstance. It is not tied to any particular
     * context.
     */
    private static ConfigurationManager instance;

    private ConfigurationManager()
    {
    }

    /**
     * Each call overwrites the stored context with the argument, even when the instance already
     * exists, so the last caller's context is used by every method. The shared wrappers are
     * fetched again on each call.
     */
    public static ConfigurationManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ConfigurationManager();
        }
        instance.context = context;
        // The debug logger is created only once, but its wrapper reference is reassigned from the
        // current context every time.
        if(DebugLogger.instance == null) {
        	DebugLogger.instance = new DebugLogger();
        }
        DebugLogger.vosWrapper = VosWrapper.getInstance(context);
        logger = DebugLogger.instance;
        taWrapper = LoadTaWrapper.getInstance(context);
        return instance;
    }

    /**
     * handleException - Handle all VGuard Exception
     *
     * @param vgException
     */
    @Override
    public void handleException(Exception vgException)
    {
        // The exception message is used as the error code, so an exception with no message gives a
        // null code.
        String errorCode = vgException.getMessage();
        DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.sendPairThenReset(
                " *** VGuard Exception : ", errorCode,
                DiagnosticLogger.getInstance(context), false, "handleException - *** VGuard Exception: ")
                .append(errorCode).toString(), true);

        // The flag is set before responding, so an exception raised while broadcasting cannot
        // produce a second status.
        if (exceptionHandled == false)
        {
            exceptionHandled = true;

            // Switching on a null String throws NullPointerException, so null is mapped to "",
            // which falls to the default status.
            switch (errorCode == null ? "" : errorCode)
            {
                // Several agent codes can share one status. For example, "20050" gives 40208,
                // "20033" gives 40203, and an unlisted "12345" or a null message gives 40202.
                case "-1039":
                case "20050":
                    respondToCaller(40208);
                    break;
                case "20000":
                case "20001":
                case "20030":
                case "20031":
                case "20032":
                case "20033":
                case "20034":
                    respondToCaller(40203);
                    break;
                case "20035":
                    respondToCaller(40207);
                    break;
                case "20051":
                    respondToCaller(40206);
                    break;
                default:
                    respondToCaller(40202);
                    break;
            }
        }
    }

    /**
     * setupVGuard - register the VGuard broadcasts and build the VGuard agent
     *
     */
    public final void setupVGuard(VGuardFactory.Builder builder)
    {

        //Register BroadcastReceiver
        registrationTime = System.currentTimeMillis();
        // The receivers are registered before the agent is built, so profile, ready and scan
        // events raised during the build reach setupReceiver. All four actions go to the same
        // receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(setupReceiver, new IntentFilter("vkey.android.vguard.PROFILE_LOADED"));
        localBroadcastManager.registerReceiver(setupReceiver, new IntentFilter("vkey.android.vguard.VOS_READY"));
        localBroadcastManager.registerReceiver(setupReceiver, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        localBroadcastManager.registerReceiver(setupReceiver, new IntentFilter("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS"));

        try {
            //Build VGuard
            if (vGuard == null) {
                // A null builder is replaced by a default one so the build can still run.
                if (builder == null) {
                    builder = new VGuardFactory.Builder();
                }
                // A handler already set by the caller is kept. Only a builder without one gets
                // this manager as its handler.
                if (builder.getVgExceptionHandler() == null) {
                    builder.setVGExceptionHandler(this);
                }
                new VGuardFactory().getVGuard(context, builder);
            }

        } catch (Exception vgException){
            DiagnosticLogger.getInstance(context).log("*** Exception : SetupVGuard:" + vgException.getMessage(), false);
            DebugLogger.error("ConfigurationManager    ", "Init     ",
                    "setupVGuard - *** Exception: " + vgException.getMessage(), true);

            // Build failures take the same path as agent-reported exceptions, so the first one
            // broadcasts a status, and only if no earlier exception was handled.
            handleException(vgException);
        }
    }

    /**
     * setupVTapTA - call loadOTPToken and loadPKIToken
     *
     * @return true/false
     */
    public final boolean setupVTapTA()
    {
        // Returns true when provisioning is not done, because there is nothing to load in that
        // case.
        boolean loadResult = true;
        if (isProvisioningDone())
        {
            // Each slot starts at 1, so a missing default token counts as success for that slot.
            int loadOTPTokenResult = 1;
            String defaultOTPToken = getDefaultOTPToken();
            DebugLogger.info("ConfigurationManager    ", "PKI Flow ", TextUtil.sendPairThenReset( "setupVTapTA: getDefaultOTPToken(): ",
                    defaultOTPToken, DiagnosticLogger.getInstance(context), true, "setupVTapTA - getDefaultOTPToken: ")
                    .append(defaultOTPToken).toString(), true);
            if (defaultOTPToken != null) {
                loadOTPTokenResult = loadToken(defaultOTPToken);
                TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                        "setupVTapTA: loadOTPTokenResult= ",loadOTPTokenResult, DiagnosticLogger.getInstance(context), true, "setupVTapTA - loadOTPTokenResult: "),
                        loadOTPTokenResult, "ConfigurationManager    ", "PKI Flow ", true);
                // loadToken returns 1 on success and zero or a negative code on failure. The clamp
                // turns each slot into 0 or 1.
                if (loadOTPTokenResult <= 0)
                    loadOTPTokenResult = 0;
                else
                    loadOTPTokenResult = 1;
            }

            int loadPKITokenResult = 1;
            String defaultPKIToken = getDefaultPKIToken();
            DebugLogger.info("ConfigurationManager    ", "PKI Flow ", TextUtil.sendPairThenReset( "setupVTapTA: getDefaultPKIToken(): ",
                    defaultPKIToken, DiagnosticLogger.getInstance(context), true, "setupVTapTA - getDefaultPKIToken: ")
                    .append(defaultPKIToken).toString(), true);
            if (defaultPKIToken != null) {
                loadPKITokenResult = loadToken(defaultPKIToken);
                TextUtil.reportEvent(TextUtil.sendMessageThenReset( "setupVTapTA: loadPKITokenResult= ",
                        loadPKITokenResult, DiagnosticLogger.getInstance(context), true, "setupVTapTA - loadPKITokenResult: "),
                        loadPKITokenResult, "ConfigurationManager    ", "PKI Flow ", true);
                if (loadPKITokenResult <= 0)
                    loadPKITokenResult = 0;
                else
                    loadPKITokenResult = 1;
            }

            // Only a sum of 2 passes. For example, OTP loaded (1) with no PKI default (1) gives
            // true, while OTP returning -1 (0) with PKI loaded (1) gives 1 and so false.
            switch (loadOTPTokenResult + loadPKITokenResult) {
                case 2:
                    loadResult = true;
                    break;
                default:
                    loadResult = false;
                    break;
            }
        }
        DiagnosticLogger.getInstance(context).log("setupVTapTA :" + loadResult, true);
        DebugLogger.info("ConfigurationManager    ", "Init     ", "setupVTapTA: " + loadResult, true);
        return loadResult;
    }

    /**
     * boolean isProvisioningDone
     * return boolean with the states of isProvisioningDone
     */
    public final boolean isProvisioningDone()
    {

        //Retrieve from secure storage
        boolean status;
        // Three sources are checked in order: a stored tokens list, then a status flag in secure
        // storage, then the plain "VTAP_SETTINGS" shared preferences. The first one that says yes
        // wins.
        SecureStorage pref = new SecureStorage(context);

        // Any stored tokens value counts as provisioned, even an empty one. addTokenToPref writes
        // this key.
        String value = pref.getString("tokens");
        if (value != null) {
            status = true;
        }else{
            // Boolean.parseBoolean gives false for null and for any text other than "true" in any
            // letter case.
            status = Boolean.parseBoolean(pref.getString("PROVISIONING_STATUS"));
            if (!status) {
                SharedPreferences settings = context.getSharedPreferences("VTAP_SETTINGS",
                        Context.MODE_PRIVATE);
                status = settings.getBoolean("PROVISIONING_STATUS", false);
                DiagnosticLogger.getInstance(context).log("3.x isProvisioningDone :" + status, false);

                // A yes found only in the plain preferences is copied into secure storage, so
                // later calls stop at the secure check. If that write fails, the error is logged
                // and the method still returns true.
                if (status)
                    try {
                        DiagnosticLogger.getInstance(context).log("Store 3.x isProvisioningDone : true in SecurePreferences.", false);
                        pref.preferences.put("PROVISIONING_STATUS", "true");
                    } catch (VGException e) {
                        pref.logError("PUT", e);
                    }
            }
        }
        DiagnosticLogger.getInstance(context).log("isProvisioningDone :" + status, false);
        return status;
    }

    /**
     * vtapTAInterface.getInstance(context).loadToken -depending on token type being load into one of the vtap TA, the correct TA's isoTag needs to set
     * in order to call loadToken.
     *
     * @param token
     * @return Load TA wrapper success/ fail code
     */
    public final int loadToken(String token)
    {

        DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " loadToken()", true);
        int result = 0;
        // An unknown token type leaves existingToken null, so the equality check below fails and
        // loading goes ahead with the unknown type's tag value.
        TokenType tokenType = getTokenType(token);
        String existingToken = null;
        if (tokenType == TokenType.PKI)
            existingToken = getPKITokenSerial();
        else if (tokenType == TokenType.OTP)
            existingToken = getOTPTokenSerial();

        DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " loadToken() existingToken: " + existingToken, true);

        // A token equal to the serial the TA already reports returns 1 without loading anything.
        // token must not be null, or equals throws NullPointerException.
        if (token.equals(existingToken)) {
            result = 1;
            DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " loadToken() return 1", true);
            DebugLogger.info("ConfigurationManager    ", "Provision", "loadToken - token already loaded", true);
            return result;
        }

        //Get full file path
        String taBinFile = "/vtapta.bin";
        // File treats the child string as relative even with its leading slash. For example, token
        // "ABC" gives <filesDir>/ABC/vtapta.bin.
        String taFilePath = new File(context.getFilesDir() + "/" + token, taBinFile).getAbsolutePath();

        DebugLogger.info("ConfigurationManager    ", "Provision", TextUtil.sendPairThenReset(
                "taFilePath: ", taFilePath, DiagnosticLogger.getInstance(context), true, "loadToken - TA File Path: ")
                .append(taFilePath).toString(), true);

        // A zero handle means no VM is available. Nothing is loaded and result stays 0.
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            // The tag comes from the token type and is stored in the shared fields, which the
            // error-recovery unload below also uses.
            tokenIsoTag = tokenType.getValue();
            tokenVaTag = tokenIsoTag;
            DiagnosticLogger.getInstance(context).log("Loading TA" + " taIsoTag : " + tokenIsoTag + " taVaTag : " + tokenVaTag, true);
            TextUtil.reportEvent(new StringBuilder("loadToken - taIsoTag: ").append(tokenIsoTag).append(" taVaTag: "),
                    tokenVaTag, "ConfigurationManager    ", "Provision", true);

            result = taWrapper.loadTA(vmHandle, taFilePath, tokenIsoTag, tokenVaTag);
            DiagnosticLogger.getInstance(context).log("ConfigurationManager loadToken Load TA result : " + result, true);
            // VM_ERR_ISO_ENTRY_ALREADY_EXIST
            if (result == -10105)
            {
                DiagnosticLogger.getInstance(context).log("ConfigurationManager loadToken VM_ERR_ISO_ENTRY_ALREADY_EXIST", true);
                DebugLogger.info("ConfigurationManager    ", "Provision", "loadToken - Token already exist: " + result, true);
                if (!token.equals(existingToken))
                {
                    // When an entry already exists at this tag, it is unloaded and the load is
                    // tried exactly once more. The second load result then decides everything that
                    // follows.
                    int unload_result = taWrapper.unLoadTA(vmHandle, tokenIsoTag, tokenVaTag);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                            "unLoadTA : ", unload_result, DiagnosticLogger.getInstance(context), true, "loadToken - unLoadTA : "),
                            unload_result, "ConfigurationManager    ", "Provision", true);
                    result = taWrapper.loadTA(vmHandle, taFilePath, tokenIsoTag, tokenVaTag);
                    DiagnosticLogger.getInstance(context).log("Load TA result : " + result, true);
                }
            }

            DebugLogger.info("ConfigurationManager    ", "Provision", "loadToken - Load TA result : " + result, true);

            // Token loading inside the TA only runs after a positive TA load. A zero or negative
            // load result is returned unchanged, for example -10105 if the retry also collides.
            if (result > 0) {
                if (tokenType == TokenType.OTP) {
                    //Load Token
                    result = vtapTAInterface.getInstance(context).loadToken(vmHandle, token);

                    TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                            "vtapTA loadToken result: ", result, DiagnosticLogger.getInstance(context), true , "loadToken - OTP TA API loadToken result: "),
                            result, "ConfigurationManager    ", "Provision", true);
                    // On -999 from the OTP TA, the VA default path is pointed at the token's
                    // folder, with a trailing slash, and the TA is initialized. Success gives 1
                    // and a failed initialize gives -1; a non-zero path error is returned as is.
                    if (result == -999) {
                        VosError vosErr = new VosError();
                        VosWrapper.getInstance(context).setVADefaultPath(tokenVaTag, context.getFilesDir() + "/" + token + "/", vosErr);
                        result = vosErr.getErrorCode();  //Should be success
                        DiagnosticLogger.getInstance(context).log("setVADefaultPath result: " + result, true);
                        if (result == 0)
                        {
                            if (initializeTA())
                                result = 1;
                            else
                                result = -1;
                        }
                    }
                } else if (tokenType == TokenType.PKI) {
                    // The VA tag is set before the PKI token is loaded. The tag result is only
                    // reported, and pkiLoadToken runs whatever it returns.
                    int setVATagResult = pkiTAInterface.getInstance(context).pkiSetVATag(vmHandle, tokenVaTag);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                            "pkcTA setVATag result: ", setVATagResult, DiagnosticLogger.getInstance(context), true, "loadToken - pkcTA setVATag result: "),
                            setVATagResult, "ConfigurationManager    ", "Provision", true);
                    result = pkiTAInterface.getInstance(context).pkiLoadToken(vmHandle, token);
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                            "pkcTA loadToken result: ", result, DiagnosticLogger.getInstance(context), true, "loadToken - PKI TA API loadToken result: "),
                            result, "ConfigurationManager    ", "Provision", true);
                }

                DiagnosticLogger.getInstance(context).log("ConfigurationManager loadToken/pkiLoadToken result: " + result, true);

                // Any non-negative TA result is normalized to 1, and the token becomes the default
                // for its type so the next setupVTapTA reloads it. An unknown-type token succeeds
                // without being saved anywhere.
                if (result >= 0) //success
                {
                    if (tokenType == TokenType.OTP)
                        saveDefaultOTPToken(token);
                    else if (tokenType == TokenType.PKI)
                        saveDefaultPKIToken(token);
                    tokenLoaded = true;
                    result = 1;
                } else {
                    // The two integrity codes are only logged under their own labels. The negative
                    // result itself is returned unchanged.
                    if (result == -30304)
                        DiagnosticLogger.getInstance(context).log("loadToken Result: VTAP_TA_INTEGRITY_CHECK_FAILED : " + result, true);
                    else if (result == -502)
                        DiagnosticLogger.getInstance(context).log("loadToken Result: VTAP_VOS_MODULE_INTEGRITY_TEST_FAILED : " + result, true);
                    else
                        DiagnosticLogger.getInstance(context).log("loadToken Failed: " + result, true);
                }
            }
            // The handle is released on both the success and failure paths after a load attempt.
            // initializeTA gets and releases its own handle while this one is still held.
            taWrapper.releaseVmHandle();
        } else {
            DiagnosticLogger.getInstance(context).log(" *** loadToken : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "Provision", TextUtil.concatWithLong(
                    "loadToken - *** Invalid vmHandle: ", vmHandle), true);
        }

        DebugLogger.info("ConfigurationManager    ", "Provision", "loadToken - Result: " + " " + result, true);
        return result;
    }

    /**
     * Initialize the VTap TA
     *
     * @return true/false
     */
    private boolean initializeTA()
    {
        // Any non-negative initialize result is mapped to 1 and returns true. Every other value is
        // logged by category and returns false.
        DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " initializeTA()", true);
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            int initializeResult = vtapTAInterface.getInstance(context).initialize(vmHandle);
            // The handle is released right after the call, before any logging or branching.
            taWrapper.releaseVmHandle();
            TextUtil.reportEvent(TextUtil.sendMessageThenReset("ConfigurationManager initializeTA() initializeTA : ", initializeResult,
                    DiagnosticLogger.getInstance(context), true, "initializeTA : "), initializeResult,
                    "ConfigurationManager    ", "Misc     ", true);
            if (initializeResult >= 0) // success
                initializeResult = 1;

            switch (initializeResult) {
                case 1: {
                    DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " initializeTA return true", true);
                    return true;
                }
                case -30304:
                    DiagnosticLogger.getInstance(context).log("Initialize VTap TA Result: VTAP_TA_INTEGRITY_CHECK_FAILED : " + initializeResult, true);
                    break;
                case -502:
                    DiagnosticLogger.getInstance(context).log("Initialize VTap TA Result: VTAP_VOS_MODULE_INTEGRITY_TEST_FAILED : " + initializeResult, true);
                    break;
                default:
                    DiagnosticLogger.getInstance(context).log("Initialize VTap TA Failed: " + initializeResult, true);
                    break;
            }
        } else {
            DiagnosticLogger.getInstance(context).log(" *** initializeTA : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong(
                    "initializeTA - *** Invalid vmHandle: ", vmHandle), true);
        }
        return false;
    }

    /**
     * Call vtapTAInterface.getInstance(context).unInitialize if it's successful it returns true else
     * false.
     *
     * @return true/false
     */
   public boolean unInitializeTA()
   {
       // Returns true only for a non-negative TA result. A failure or a missing handle gives
       // false.
       DiagnosticLogger.getInstance(context).log("ConfigurationManager" + " unInitializeTA()", true);
       long vmHandle = taWrapper.getVmHandle();
       if (vmHandle != 0) {
           int unInitResult = vtapTAInterface.getInstance(context).uninitialize(vmHandle);
           taWrapper.releaseVmHandle();
           TextUtil.reportEvent(TextUtil.sendMessageThenReset("unInitializeTA : ", unInitResult,
                   DiagnosticLogger.getInstance(context), true, "unInitializeTA: "), unInitResult,
                   "ConfigurationManager    ", "Misc     ", true);
           if (unInitResult >= 0) {
              return true;
           }
       } else {
           DiagnosticLogger.getInstance(context).log(" *** unInitializeTA : Invalid vmHandle: " + vmHandle, true);
           DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong(
                   "unInitializeTA - *** Invalid vmHandle: ", vmHandle), true);
       }
       return false;
   }
    /**
     * Unload the token and its TA; 1 is returned when the TA was unloaded.
     *
     * @param token
     * @return 1/error code
     */
    public final int unLoadTA(String token)
    {
        // The token type selects which TA unloads the token, and then the TA itself is unloaded at
        // the type's tags. The returned value comes from that final unload, not from the token
        // unload.
        int result = 0;
        TokenType tokenType = getTokenType(token);
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            tokenIsoTag = tokenType.getValue();
            tokenVaTag = tokenIsoTag;
            DiagnosticLogger.getInstance(context).log("UnLoading TA"+" taIsoTag : " + tokenIsoTag + " taVaTag : " + tokenVaTag, true);
            TextUtil.reportEvent(new StringBuilder("unloadToken - UnLoading TA taIsoTag: ").append(tokenIsoTag).append(" taVaTag: "),
                    tokenVaTag, "ConfigurationManager    ", "Misc     ", true);
            if (tokenType == TokenType.OTP) {
                result = vtapTAInterface.getInstance(context).unloadToken(vmHandle);
                DiagnosticLogger.getInstance(context).log("vtapTA unloadToken result: " + result, true);
                // This mirrors the -999 handling in loadToken, but uninitializes instead. result
                // becomes 1 only if both the path call and the uninitialize succeed.
                if (result == -999) {
                    VosError vosErr = new VosError();
                    VosWrapper.getInstance(context).setVADefaultPath(tokenVaTag, context.getFilesDir() + "/" + token + "/", vosErr);
                    result = vosErr.getErrorCode();  //Should be success
                    DiagnosticLogger.getInstance(context).log("setVADefaultPath result: " + result, true);
                    if (result == 0) {
                        if (unInitializeTA())
                            result = 1;
                    }
                }
                DebugLogger.info("ConfigurationManager    ", "Misc     ", "unloadToken - OTP result: " + result, true);
            } else if (tokenType == TokenType.PKI) {
                result = pkiTAInterface.getInstance(context).pkiUnloadToken(vmHandle);
                TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                        "pkcTA unloadToken result: ", result, DiagnosticLogger.getInstance(context), true, "unloadToken - PKI result: "),
                        result, "ConfigurationManager    ", "Misc     ", true);
            }
            // This overwrites the token-unload result. A non-negative value becomes 1 and clears
            // tokenLoaded; a negative code is returned as is, and a missing handle returns 0.
            result = taWrapper.unLoadTA(vmHandle, tokenIsoTag, tokenVaTag);
            TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                    "unLoadTA result: ", result, DiagnosticLogger.getInstance(context), true, "unLoadTA - Result: "),
                    result, "ConfigurationManager    ", "Misc     ", true);
            if (result >= 0)
            {
                result = 1;
                tokenLoaded = false;
            }
            taWrapper.releaseVmHandle();
        } else {
            DiagnosticLogger.getInstance(context).log(" *** unLoadTA : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong(
                    "unLoadTA - Invalid vmHandle: ", vmHandle), true);
        }

        return result;
    }

    /**
     * @return OTP or PKI or Unknown Token
     */
    public final TokenType getTokenType(String token)
    {

        TokenType tokenType; //Type of token: OTP, PKI or Unknown Token
        // The OTP format is tested first, so a string that matches both formats is treated as OTP.
        // Anything matching neither is UNKNOWN_TOKEN.
        ProvisioningManager pm = new ProvisioningManager(context);
        if (pm.isOtpSerialFormat(token))
            tokenType = TokenType.OTP;
        else if (pm.isPkiSerialFormat(token))
            tokenType = TokenType.PKI;
        else
            tokenType = TokenType.UNKNOWN_TOKEN;
        return tokenType;
    }

    /**
     * Depends on pkiTAInterface.getInstance(context).pkiGetTokenSerial return value, empty string or token serial will get return
     *
     * @return Empty string/token serial
     */
    public final String getPKITokenSerial()
    {
        String tokenSerial = "";
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            // The TA fills an 11-byte buffer. Trailing zero bytes are trimmed before the bytes are
            // decoded with the platform charset, and the TA's return code is not checked.
            byte[] retTokenSerial = new byte[11];
            pkiTAInterface.getInstance(context).pkiGetTokenSerial(vmHandle, retTokenSerial);
            tokenSerial = new String(VTapUtils.trimTrailingZeros(retTokenSerial));
            DiagnosticLogger.getInstance(context).log("pkcTA getTokenSerial : " + tokenSerial, true);
            taWrapper.releaseVmHandle();
        } else {
            DiagnosticLogger.getInstance(context).log(" *** getTokenSerial : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "getPKITokenSerial", TextUtil.concatWithLong(
                    "*** Invalid vmHandle: ", vmHandle), true);
        }
        return tokenSerial;
    }

    /**
     * This function used to retrieve the OTP serial number
     */
    public final String getOTPTokenSerial()
    {
        // Returns "" when no VM handle can be obtained. Otherwise it returns whatever the OTP TA
        // reports.
        long vmHandle = taWrapper.getVmHandle();
        String tokenSerial = "";
        if (vmHandle != 0) {
            tokenSerial = vtapTAInterface.getInstance(context).getTokenSerial(vmHandle);
            DiagnosticLogger.getInstance(context).log("vtapTA getOTPTokenSerial : " + tokenSerial, true);
            taWrapper.releaseVmHandle();
        } else {
            DiagnosticLogger.getInstance(context).log(" *** getOTPTokenSerial : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong(
                    "getOTPTokenSerial - Invalid vmHandle: ", vmHandle), true);
        }
        return tokenSerial;
    }

    /**
     * Replace the pre-generated PKI key with the active authentication key
     *
     * @return TA result, 0 when no VM handle is available
     */
    public final int replacePreGenKeyWithActiveAuthKey()
    {
        // A missing VM handle returns 0. Otherwise the PKI TA's own result is returned unchanged
        // after the handle is released.
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            int result = pkiTAInterface.getInstance(context).pkiReplacePreGenKeyWithActiveAuthKey(vmHandle);
            taWrapper.releaseVmHandle();
            TextUtil.reportEvent(TextUtil.sendMessageThenReset("pkcReplacePreGenKeyWithActiveAuthKey result: ",
                    result, DiagnosticLogger.getInstance(context), true, "replacePreGenKey - Result: "),
                    result, "ConfigurationManager    ", "Misc     ", true);
            return result;
        }
        return 0;
    }

    /**
     * Add token to SecureStorage
     *
     * @param token
     * @return true
     */
    public final boolean addTokenToPref(String token)
    {
        // Tokens form one comma-separated list with no duplicate check. For example, stored "A"
        // plus token "B" gives "A,B", and adding "A" again gives "A,B,A".
        SecureStorage pref = new SecureStorage(context);
        String oldString = pref.getString("tokens");
        String newString = oldString != null ? TextUtil.concatThree(oldString, ",", token) : token;

        DebugLogger.info("ConfigurationManager    ", "Misc     ", TextUtil.sendPairThenReset(
                "addTokenToPref : new tokens: ", newString, DiagnosticLogger.getInstance(context), true, "addTokenToPref - new tokens: ")
                .append(newString).toString(), true);

        try {
            pref.preferences.put("tokens", newString);
        } catch (VGException e) {
            pref.logError("PUT", e);
        }
        // Returns true even when the write fails, because the error is only logged.
        return true;
    }

    /**
     * Get Certificate Id from SecureStorage
     *
     * @param tokenSerial
     * @param type
     * @return certificate id
     */
    public final String getCertId(String tokenSerial, int type)
    {
        SecureStorage pref = new SecureStorage(context);

        // Type 0 reads the auth certificate ID, 1 the vMessage one and 2 the docSign one, each
        // keyed by serial plus suffix; for example, serial "S1" with type 2 reads
        // "S1_docSignCertId". Any other type returns "".
        String certId = "";
        switch (type) {
            case 0:
                certId = pref.getString(tokenSerial + "_authCertId");
                break;
            case 1:
                certId = pref.getString(tokenSerial + "_vMessageCertId");
                break;
            case 2:
                certId = pref.getString(tokenSerial + "_docSignCertId");
                break;
        }
        return certId;
    }

    /**
     * Check have certificate file in hard disk or not
     *
     * @param tokenSerial
     * @param type
     * @return true / false
     */
    public final boolean hasCertFile(String tokenSerial, int type)
    {
        String certId;
        File certFile = null;
        // The PKI serial is read first, so a VM handle is taken even when the provisioning check
        // then returns false.
        String existingTokenSerial = getPKITokenSerial();

        //If no provisioning- no have certificate
        if (!isProvisioningDone())
            return false;

        //If invalid tokenSerial/no match with existing token or type- return false
        if (tokenSerial.equalsIgnoreCase("") || !tokenSerial.equalsIgnoreCase(existingTokenSerial)
                || !(type == 0
                || type == 1
                || type == 2))
            return false;

        //Check have certificate file in hard disk or not
        File workPath = context.getFilesDir();
        SecureStorage certificateStorage = new SecureStorage(context);
        switch (type) {
            case 0: {
                certId = certificateStorage.getString(existingTokenSerial + "_authCertId");
                // TextUtils.isEmpty is true for both null and "", so a missing ID leaves certFile
                // null and the method returns false. The file checked is
                // <filesDir>/<serial>/<certId>.
                if (!TextUtils.isEmpty(certId))
                    certFile = new File(workPath + "/" + existingTokenSerial + "/", certId);
                break;
            }
            case 1: {
                certId = certificateStorage.getString(existingTokenSerial + "_vMessageCertId");
                if (!TextUtils.isEmpty(certId))
                    certFile = new File(workPath + "/" + existingTokenSerial + "/", certId);
                break;
            }
            case 2: {
                certId = certificateStorage.getString(existingTokenSerial + "_docSignCertId");
                if (!TextUtils.isEmpty(certId))
                    certFile = new File(workPath + "/" + existingTokenSerial + "/", certId);
                break;
            }
        }

        if (certFile != null && certFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Save default Token in SecureStorage
     *
     * @param token
     */
    private void saveDefaultPKIToken(String token)
    {
        // Only one PKI default is kept, and each successful PKI load overwrites it.
        SecureStorage prefsPrivate = new SecureStorage(context);
        try {
            prefsPrivate.preferences.put("defaultPKIToken", token);
        } catch (VGException e) {
            prefsPrivate.logError("PUT", e);
        }
    }

    /**
     * Return default PKI Token from SecureStorage
     *
     * @return default PKI token
     */
    private String getDefaultPKIToken()
    {
        // Callers treat a null result as "no PKI default" and skip loading or unloading it.
        SecureStorage prefsPrivate = new SecureStorage(context);
        String defaultPKIToken = prefsPrivate.getString("defaultPKIToken");
        DebugLogger.info("ConfigurationManager    ", "PKI Flow ", TextUtil.sendPairThenReset(
                "getDefaultPKIToken: ", defaultPKIToken, DiagnosticLogger.getInstance(context), true, "getDefaultPKIToken: ")+ defaultPKIToken, true);
        return defaultPKIToken;
    }

    /**
     * Save default OTP Token in SecureStorage
     *
     * @param token
     */
    private void saveDefaultOTPToken(String token)
    {
        //Save to secure storage
        SecureStorage prefsPrivate = new SecureStorage(context);
        try {
            prefsPrivate.preferences.put("defaultOTPToken", token);
        } catch (VGException e) {
            prefsPrivate.logError("PUT", e);
        }
    }

    /**
     * Return default OTP Token from SecureStorage
     *
     * @return default OTP token
     */
    private String getDefaultOTPToken()
    {
        // setupVTapTA and cleanUpTokens skip the OTP step when this returns null.
        SecureStorage prefsPrivate = new SecureStorage(context);
        String defaultOTPToken = prefsPrivate.getString("defaultOTPToken");
        DebugLogger.info("ConfigurationManager    ", "OTP Flow ", TextUtil.sendPairThenReset(
                "getDefaultOTPToken: ", defaultOTPToken, DiagnosticLogger.getInstance(context), true, "getDefaultOTPToken: ")+ defaultOTPToken, true);
        return defaultOTPToken;
    }

    /**
     * Store additional data under the key of its type
     *
     * @param type
     * @param strValue
     * @return 41020
     */
    public final int setAdditionalData(VTapInterface.AdditionDataType type, String strValue)
    {
        // Types without a mapping get the key "", so their values all share that one entry.
        String key = getAdditionDataKey(type);
        SecureStorage secureStorage = new SecureStorage(context);
        try {
            secureStorage.preferences.put(key, strValue);
        }catch(VGException e){
            secureStorage.logError("PUT", e);
        }

        // The same code is returned whether or not the write succeeded, because write errors are
        // only logged.
        return 41020;
    }


    /**
     * return the storage key for an additional data type
     *
     * @param type
     * @return storage key, empty for unknown types
     */
    public static String getAdditionDataKey(VTapInterface.AdditionDataType type)
    {
        // Every listed type maps to a fixed key. A null type makes the enum switch throw
        // NullPointerException.
        switch (type)
        {
            case REGISTRATION_ID:
                return "PUSH_NOTIFICATION_REGISTER";
            case ASP_CERTIFICATE:
                return "ASP_CERT";
            case SMP_MESSAGE:
                return "SMP_MSG";
            case ASP_CERTIFICATE_RENEW:
                return "ASP_CERT_RENEW";
            case ASP_CERTIFICATE_EXPIRED:
                return "ASP_CERT_EXPIRED";
            case ASP_DOC_CERTIFICATE:
                return "ASP_DOC_CERT";
            case ASP_DOC_CERTIFICATE_RENEW:
                return "ASP_DOC_CERT_RENEW";
            case ASP_DOC_CERTIFICATE_EXPIRED:
                return "ASP_DOC_CERT_EXPIRED";
            case AUTH_CERT_ID:
                return "AUTH";
            case DOCSIGN_CERT_ID:
                return "DOCSIGN";
            case SMP_CERTIFICATE:
                return "SMP_CERT";
            case SMP_CERTIFICATE_RENEW:
                return "SMP_CERT_RENEW";
            case SMP_CERTIFICATE_EXPIRED:
                return "SMP_CERT_EXPIRED";
            case NOTIFICATION_MESSAGE_TYPE:
                return "MESSAGE_TYPE";
        }
        return "";
    }

    /**
     * return verifySignature base on public key index and data signature
     *
     * @param pubKeyIdx
     * @param dataBuf
     * @return true when the TA returns 30000
     */
    public final boolean verifySignature(int pubKeyIdx, byte[] dataBuf)
    {
        // dataBuf must not be null, because its length is passed to the TA. Only a result of
        // exactly 30000 counts as verified; any other value or a missing handle gives false.
        boolean isSuccess = false;
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            int verifySignatureResult = pkiTAInterface.getInstance(context).pkiVerifySignature(vmHandle, pubKeyIdx, dataBuf, dataBuf.length);

            taWrapper.releaseVmHandle();
            TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                    "verifySignature verifySignatureResult : ", verifySignatureResult, DiagnosticLogger.getInstance(context), true,
                    "verifySignature - verifySignatureResult: ")
                    , verifySignatureResult, "ConfigurationManager    ", "Misc     ", true);

            if (verifySignatureResult == 30000)
                isSuccess = true;
        } else {
            DiagnosticLogger.getInstance(context).log(" *** verifySignature : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "Misc     ", TextUtil.concatWithLong(
                    "verifySignature - *** Invalid vmHandle: ", vmHandle), true);
        }
        return isSuccess;
    }

    /**
     * return the decrypted message, or error code 41125 on failure
     *
     * @param dataBuf
     */
    public final String decryptVMessage(byte[] dataBuf)
    {
        String strMsg;
        long vmHandle = taWrapper.getVmHandle();
        if (vmHandle != 0) {
            /*
            Preparing output buffer data length
            */
            byte[] outDec = new byte[dataBuf.length];

            /*
            Run the TA decryption
            */
            int decryptionResult = pkiTAInterface.getInstance(context).pkiDecryptMsg(vmHandle, 1, dataBuf, dataBuf.length, outDec, outDec.length);

            taWrapper.releaseVmHandle();
            TextUtil.reportEvent(TextUtil.sendMessageThenReset(
                    "pkiVMessageDecrypt decryptionResult : ", decryptionResult, DiagnosticLogger.getInstance(context), true,
                    "pkiVMessageDecrypt - DecryptionResult: "), decryptionResult, "ConfigurationManager    ", "PKI Flow ", true);

            // Both a result other than 30000 and a missing handle return the text "41125" instead
            // of a message.
            if (decryptionResult == 30000) {
                strMsg = new String(VTapUtils.trimTrailingZeros(outDec));
            } else {
                strMsg = "41125";
            }
        } else {
            strMsg = "41125";
            DiagnosticLogger.getInstance(context).log(" *** pkiVMessageDecrypt : Invalid vmHandle: " + vmHandle, true);
            DebugLogger.error("ConfigurationManager    ", "PKI Flow ", TextUtil.concatWithLong(
                    "pkiVMessageDecrypt - Invalid vmHandle: ", vmHandle), true);
        }
        return strMsg;
    }

    /**
     * respondToCaller broadcasts the setup status to the caller
     */
    public final void respondToCaller(int vTapStatus)
    {
        // Sends the status as an int extra on a local broadcast, using the manager's current
        // context. handleException is one caller.
        DebugLogger.info("ConfigurationManager    ", "Init     ", TextUtil.sendMessageThenReset(
                "vTapStatus: ", vTapStatus, DiagnosticLogger.getInstance(context), false, "respondToCaller - vTapStatus: ")
                .append(vTapStatus).toString(), true);
        Intent authorizeResultIntent = new Intent("vkey.android.vtap.VTAP_SETUP");
        authorizeResultIntent.putExtra("vkey.android.vtap.VTAP_SETUP_STATUS", vTapStatus);
        LocalBroadcastManager.getInstance(context).sendBroadcast(authorizeResultIntent);
    }

    /*
    * Clear the shared logger and TA wrapper references
    */
    public static void release()
    {
        // Clears the static references only. The next getInstance call sets them again, and TA
        // methods called before that will dereference a null wrapper.
        logger = null;
        taWrapper = null;
    }

    /**
     * resume VGuard with this lifecycle hook and context
     * @param context
     */
    public final void onResume(Context context)
    {
        // A null argument keeps the previous context. Without an agent, this only logs.
        if (context != null)
        this.context = context;
        DiagnosticLogger.getInstance(this.context).log("lifecycle : onResume", false);
        DebugLogger.info("ConfigurationManager    ", "Lifecycle", "onResume", true);
        //Resume VGuard
        if (vGuard != null)
            vGuard.onResume(lifecycleHook, this.context);
    }

    /**
     * Initialize VGuard
     */
    public final void initVGuard()
    {
        //Initialize VGuard
        if (vGuard == null)
        {
            // Only the first call creates the agent and its lifecycle hook. The
            // threat-intelligence URL must be set before that call to be applied here.
            vGuard = VGuardFactory.getInstance();

            if (threatIntelligenceUrl != null)
                vGuard.setThreatIntelligenceServerURL(threatIntelligenceUrl);

            lifecycleHook = new ActivityLifecycleHook(vGuard);
        }
    }

    /**
     * Drop the shared instance; the next getInstance builds a fresh one.
     */
    public static void resetInstance()
    {
        // The static logger and TA wrapper are left as they are. The next getInstance call builds
        // a manager with default field values.
        instance = null;
    }

    /**
     * Set the TA tags to the OTP TA's before the TA itself is unloaded.
     */
    public final void prepareUnloadTA()
    {
        // Sets the shared tags only and makes no TA call. It does not change which token is
        // recorded as default.
        tokenIsoTag = TokenType.OTP.getValue();
        tokenVaTag = tokenIsoTag;
    }

    /**
     * Unload the default tokens left loaded in a running V-OS, so setupVTapTA loads them afresh.
     */
    public final void cleanUpTokens()
    {
        // OTP is unloaded before PKI, and both results are ignored. The stored defaults are kept,
        // so setupVTapTA loads them again later.
        String defaultOTPToken = getDefaultOTPToken();
        if (defaultOTPToken != null)
            unLoadTA(defaultOTPToken);
        String defaultPKIToken = getDefaultPKIToken();
        if (defaultPKIToken != null)
            unLoadTA(defaultPKIToken);
    }

    public static String getLogTag()
    {
        return logTag;
    }

    /**
     * These static accessors take the manager explicitly and do not check it for null.
     */
    public static void markTaInitialized(ConfigurationManager manager, boolean initialized)
    {
        manager.taInitialized = initialized;
    }

    public static boolean isTaInitialized(ConfigurationManager manager)
    {
        return manager.taInitialized;
    }

    /**
     * Setting this back to false lets the next exception broadcast a status again.
     */
    public static void markExceptionHandled(ConfigurationManager manager, boolean handled)
    {
        manager.exceptionHandled = handled;
    }

    public static boolean isExceptionHandled(ConfigurationManager manager)
    {
        return manager.exceptionHandled;
    }

    /**
     * Returns zero until setupVGuard has run on this manager.
     */
    public static long getRegistrationTime(ConfigurationManager manager)
    {
        return manager.registrationTime;
    }

    /**
     * loadStartTime is public and is never set in this class, so it stays zero unless another
     * class writes it.
     */
    public static long getLoadStartTime(ConfigurationManager manager)
    {
        return manager.loadStartTime;
    }
}
