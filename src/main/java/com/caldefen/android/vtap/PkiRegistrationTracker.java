/*
 * Tracks which PKI functions a user has registered and removes them again, keeping flags and
 * certificate ids in SecureStorage under keys made from the user id plus a fixed suffix. The set
 * methods write "true" flags and the is methods read them back. removePKIFunction uses those flags
 * to decide whether there is anything to remove. Removal deletes the ECC key pair through a VM
 * handle from LoadTaWrapper, then the flag, the certificate file and the certificate id. Storage
 * errors go to storage.handleError instead of being thrown.
 */
package com.caldefen.android.vtap;

import android.content.Context;

import com.caldefen.android.vguard.VGException;

import java.io.File;

import app.util.TextUtil;
import vkey.android.pki.pkiTAInterface;
import vkey.android.vos.VosWrapper;
import vkey.android.vtap.LoadTaWrapper;

public final class PkiRegistrationTracker {
    /**
     * Never null after construction. It is used to reach ConfigurationManager and as the base for
     * the per-user certificate directory.
     */
    private Context context;
    public SecureStorage storage;
    private DebugLogger logger;
    /**
     * Source of the VM handle needed to remove a key pair.
     */
    private LoadTaWrapper loadTaWrapper;

    /*
		 * constructors
		 */
    public PkiRegistrationTracker(Context context) {
        // Null is rejected before any shared logger state is touched.
        if (context != null) {
            this.context = context;
        } else {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // The DebugLogger singleton is created lazily and shared, and each new tracker also
        // replaces its static vosWrapper.
        if (DebugLogger.instance == null) {
            DebugLogger.instance = new DebugLogger();
        }
        DebugLogger.vosWrapper = VosWrapper.getInstance(context);
        logger = DebugLogger.instance;
        loadTaWrapper = LoadTaWrapper.getInstance(context);
        storage = new SecureStorage(context);
    }

    /*
		 * setters
		 */
    public final void setUserId(String userId) {
        // The key is prefixed with the current PKI token serial, so the stored user id belongs to
        // that token.
        String PKITokenSerial = ConfigurationManager.getInstance(context).getPKITokenSerial();
        try {
            storage.secureStore.put(TextUtil.concatTwo(PKITokenSerial, "_userId"), userId);
        } catch (VGException e) {
            storage.handleError("PUT", e);
        }
    }

    public final void setDeviceId(String deviceId) {
        // Keyed like setUserId, by the token serial plus "_deviceId".
        String PKITokenSerial = ConfigurationManager.getInstance(context).getPKITokenSerial();
        try {
            storage.secureStore.put(TextUtil.concatTwo(PKITokenSerial, "_deviceId"), deviceId);
        } catch (VGException e) {
            storage.handleError("PUT", e);
        }
    }

    public final void setAuthPinRegistered(String userId) {
        try {
            // Stores the string "true", which isAuthPinRegistered accepts in any letter case.
            storage.secureStore.put(TextUtil.concatTwo(userId, "_authPINRegistered"), "true");
        } catch (VGException e) {
            storage.handleError("PUT", e);
        }
    }

    public final boolean isAuthPinRegistered(String userId) {
        // A missing key gives null and so false, and any value other than "true" (ignoring case)
        // also gives false.
        String value = storage.get(userId + "_authPINRegistered");
        if (value != null && "true".equalsIgnoreCase(value)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setDocSignPinRegistered(String userId) {
        try {
            // Written as "true", matching the check in isDocSignPinRegistered.
            storage.secureStore.put(TextUtil.concatTwo(userId, "_docSignPINRegistered"), "true");
        } catch (VGException e) {
            storage.handleError("PUT", e);
        }
    }

    public final boolean isDocSignPinRegistered(String userId) {
        // Same rule as isAuthPinRegistered, applied to the document signing flag.
        String value = storage.get(userId + "_docSignPINRegistered");
        if (value != null && "true".equalsIgnoreCase(value)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setVMessageRegistered(String userId) {
        try {
            // Written as "true", matching the check in isVMessageRegistered.
            storage.secureStore.put(TextUtil.concatTwo(userId, "_VMessageRegistered"), "true");
        } catch (VGException e) {
            storage.handleError("PUT", e);
        }
    }

    public final boolean isVMessageRegistered(String userId) {
        // Same rule as isAuthPinRegistered, applied to the VMessage flag.
        String value = storage.get(userId + "_VMessageRegistered");
        if (value != null && "true".equalsIgnoreCase(value)) {
            return true;
        } else {
            return false;
        }
    }

    public final void removePKIFunction(int functionId, String userId, boolean removeKeyPair) {
        // Function 0 maps to the auth keys, 2 to document signing and 1 to VMessage. Any other id,
        // or an id whose flag is not set, does nothing after this log line.
        TextUtil.sendMessage("removePKIFunction functionId: ", functionId, DiagnosticLogger.getInstance(context), true);
        if (functionId == 0 && isAuthPinRegistered(userId)) {
            if(removeKeyPair){
                // A handle of 0 means none was obtained. The key pair is then kept, but the stored
                // records below are still cleared.
                long vmHandle = loadTaWrapper.getVmHandle();
                if (vmHandle != 0) {
                    pkiTAInterface pkiInterface = pkiTAInterface.getInstance(context);
                    // The function id is passed as the key pair slot, and the handle is released
                    // right after the call whatever the result.
                    int result = pkiInterface.pkiRemoveEccKeyPair(vmHandle, 0);
                    loadTaWrapper.releaseVmHandle();
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("AUTH pkcRemoveEccKeyPair result: ", result, DiagnosticLogger.getInstance(context), true, "removePKIFunction - AUTH pkcRemoveEccKeyPair result: "), result, "PKIRegistrationTracker  ", "Misc     ", true);
                }
            }
            try {
                // The flag is removed first, so the function reads as unregistered even if the
                // steps after it fail.
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_authPINRegistered"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
            // The certificate id must be read before its key is removed below. For example, userId
            // u1 with certId c1 deletes filesDir/u1/c1.
            String certificateFilename = storage.get(userId + "_authCertId");
            File authCertificateFile = certificateFilename == null ? null : new File(context.getFilesDir() + "/" + userId + "/", certificateFilename);
            if (authCertificateFile != null && authCertificateFile.exists()) {
                boolean result = authCertificateFile.delete();
                DiagnosticLogger.getInstance(context).log("authCertificateFile delete result: " + result, true);
                DebugLogger.log("PKIRegistrationTracker  ", "Misc     ", "removePKIFunction - authCertificateFile delete result: " + result, true);
            }
            // Removed even when no file existed, so a stale id does not stay behind.
            try {
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_authCertId"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
        } else if (functionId == 2 && isDocSignPinRegistered(userId)) {
            if(removeKeyPair){
                long vmHandle = loadTaWrapper.getVmHandle();
                if (vmHandle != 0) {
                    pkiTAInterface pkiInterface = pkiTAInterface.getInstance(context);
                    // Same steps as the auth branch, using slot 2.
                    int result = pkiInterface.pkiRemoveEccKeyPair(vmHandle, 2);
                    loadTaWrapper.releaseVmHandle();
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("DOC SIGN pkcRemoveEccKeyPair result: ", result, DiagnosticLogger.getInstance(context), true, "removePKIFunction - DOC SIGN pkcRemoveEccKeyPair result: "), result, "PKIRegistrationTracker  ", "Misc     ", true);
                }
            }
            try {
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_docSignPINRegistered"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
            // Document signing certificates sit in the same per-user directory as the auth
            // certificate.
            String certificateFilename = storage.get(userId + "_docSignCertId");
            File docSignCertificateFile = certificateFilename == null ? null : new File(context.getFilesDir() + "/" + userId + "/", certificateFilename);
            if (docSignCertificateFile != null && docSignCertificateFile.exists()) {
                boolean result = docSignCertificateFile.delete();
                DiagnosticLogger.getInstance(context).log("docSignCertificateFile delete result: " + result, true);
                DebugLogger.log("PKIRegistrationTracker  ", "Misc     ", "removePKIFunction - docSignCertificateFile delete result: " + result, true);
            }
            try {
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_docSignCertId"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
        } else if (functionId == 1 && isVMessageRegistered(userId)) {
            if(removeKeyPair){
                long vmHandle = loadTaWrapper.getVmHandle();
                if (vmHandle != 0) {
                    pkiTAInterface pkiInterface = pkiTAInterface.getInstance(context);
                    // Same steps as the auth branch, using slot 1.
                    int result = pkiInterface.pkiRemoveEccKeyPair(vmHandle, 1);
                    loadTaWrapper.releaseVmHandle();
                    TextUtil.reportEvent(TextUtil.sendMessageThenReset("VMESSAGE pkcRemoveEccKeyPair result: ", result, DiagnosticLogger.getInstance(context), true, "removePKIFunction - VMESSAGE pkcRemoveEccKeyPair result: "), result, "PKIRegistrationTracker  ", "Misc     ", true);
                }
            }
            try {
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_VMessageRegistered"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
            // This certificate id key starts with a lowercase v, unlike the flag key, so each
            // spelling must stay as written.
            String certificateFilename = storage.get(userId + "_vMessageCertId");
            File vMessageCertificateFile = certificateFilename == null ? null : new File(context.getFilesDir() + "/" + userId + "/", certificateFilename);
            if (vMessageCertificateFile != null && vMessageCertificateFile.exists()) {
                boolean result = vMessageCertificateFile.delete();
                DiagnosticLogger.getInstance(context).log("vMessageCertificateFile delete result: " + result, true);
                DebugLogger.log("PKIRegistrationTracker  ", "Misc     ", "removePKIFunction - vMessageCertificateFile delete result: " + result, true);
            }
            try {
                storage.secureStore.remove(TextUtil.concatTwo(userId, "_vMessageCertId"));
            } catch (VGException e) {
                storage.handleError("REMOVE", e);
            }
        }
    }

    /**
     * Removes the marker that isDownloadSynced checks, for one user and one function.
     */
    public final void clearDownloadSync(String userId, int functionId) {
        try {
            storage.secureStore.remove("DOWNLOAD_SYNC_" + userId + "_" + functionId);
        } catch (VGException e) {
            storage.handleError("REMOVE", e);
        }
    }

    public final boolean isDownloadSynced(String userId, int functionId) {
        // For example, userId u1 and functionId 2 read DOWNLOAD_SYNC_u1_2, which counts as synced
        // only if it holds functionId_2 in any letter case.
        String storedData = storage.get("DOWNLOAD_SYNC_" + userId + "_" + functionId);
        return storedData != null && storedData.equalsIgnoreCase("functionId_" + functionId);
    }
}
