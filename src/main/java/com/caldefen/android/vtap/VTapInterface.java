package com.caldefen.android.vtap;

import android.content.Context;

import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vtap.pki.DistinguishedName;

import java.util.ArrayList;

/**
 * What the smart token SDK offers its caller (implemented by VTapManager).
 */
public interface VTapInterface
{
    enum TokenType
    {
        UNKNOWN_TOKEN(0), OTP(1), PKI(2);

        private final int value;

        TokenType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    enum AdditionDataType
    {
        REGISTRATION_ID, ASP_CERTIFICATE, SMP_MESSAGE, ASP_CERTIFICATE_RENEW, ASP_CERTIFICATE_EXPIRED,
        ASP_DOC_CERTIFICATE, ASP_DOC_CERTIFICATE_RENEW, ASP_DOC_CERTIFICATE_EXPIRED, AUTH_CERT_ID, DOCSIGN_CERT_ID,
        SMP_CERTIFICATE, SMP_CERTIFICATE_RENEW, SMP_CERTIFICATE_EXPIRED, NOTIFICATION_MESSAGE_TYPE
    }

    int addCertWithAlias(ArrayList certificateChain, int keyAlias);
    int changeTokenPIN(String oldPin, String newPin, String tokenSerialNo);
    int checkDeviceCompatibility();
    int checkTokenPIN(String pin, boolean verifyAll, String tokenSerialNo);
    boolean clearVOSTrustedStorage();
    int createTokenPIN(String pin, String tokenSerialNo);
    int deleteCertWithAlias(int keyAlias);
    int deleteEccKeyWithAlias(int keyAlias);
    int disableAdditionalData(AdditionDataType dataTag);
    ArrayList eccSha1SignWithAlias(byte[] bytes, int keyAlias);
    int eccSha1VerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias);
    ArrayList eccSha256SignWithAlias(byte[] bytes, int keyAlias);
    int eccSha256VerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias);
    ArrayList eccSignWithAlias(byte[] bytes, int keyAlias);
    int eccVerifyWithAlias(byte[] sigByte, byte[] rsaSignature, int keyAlias);
    ArrayList generateCR(String challenge);
    int generateCsrAndSend(int functionID, DistinguishedName distinguishedName, String pin, boolean freshCSR);
    int generateCsrAndSendSync(int functionID, DistinguishedName distinguishedName, String pin, boolean freshCSR);
    ArrayList generateEccCsrWithAlias(String subjectName, int keyAlias);
    ArrayList generateTOTP(int timeStep);
    ArrayList generateTxS(String messageType, String messageContent);
    String getAdditionalData(AdditionDataType dataTag);
    String[] getAllProvisionedTokens();
    byte[] getCert(CertType certType);
    ArrayList getCertAliases();
    ArrayList getCertWithAlias(int keyAlias);
    String getDFPHash();
    ArrayList getKeyAliases();
    int getLoadAckTokenFirmware(ArrayList tokenDetails);
    String getPKITokenSerial();
    String getRegisteredDeviceId();
    String getRegisteredUserId();
    int getTimeout();
    String getTokenFirmwareVersion(String tokenSerialNo);
    String getTokenSerial();
    TokenType getTokenType(String tokenSerialNo);
    String getTroubleshootingId();
    int getTrustedTime();
    int isCertAlias(int keyAlias);
    int isKeyAlias(int keyAlias);
    boolean isPKIFunctionPINRemembered(int functionID);
    boolean isPKIFunctionRegistered(int funcID);
    boolean isProvisioningDone();
    boolean isTokenPINRemembered(String tokenSerialNo);
    boolean isTokenRegistered(String tokenSerial);
    int loadToken(String tokenSerialNo);
    int loadTokenFirmware(String tokenId, String checkSum, String filePath);
    void onDestroy();
    void onPause();
    @Deprecated
    void onResume();
    int pkiCertDownload(int functionID, String certType, String sessionToken);
    int pkiCertDownloadRetry(int functionID);
    int pkiFunctionAuthenticate(String hash, String customData, boolean rememberPIN);
    int pkiFunctionChangePIN(int functionID, String oldPin, String newPin);
    int pkiFunctionCheckPIN(int functionID, String pin, boolean verifyAll);
    int pkiFunctionDocSign(String docbase64String, String customData, boolean rememberPIN);
    int pushNotificationRegister(String userId, String deviceId, String pnToken);
    void removePKIFunction(int funcID);
    int removeTokenFirmware(String tokenToRemove);
    int resetTokenFirmware();
    boolean resetVOSTrustedStorage();
    int sendDeviceInfo(String phoneNumber, int clientId);
    int sendTroubleshootingLogs();
    int setAdditionalData(AdditionDataType dataTag, String data);
    void setAllowAutoSendingTroubleshootingLog(boolean allow);
    void setAllowSendStacktraceLog(boolean allow);
    void setConfiguration(VGuardFactory.Builder builder);
    void setHostName(String provisioningHost, String vtapHost);
    int setMessageTypeData(String data);
    int setOtpLength(int length);
    void setPKIHostName(String pkiHost);
    void setThreatIntelligenceServerURL(String threatIntelligenceServerURL);
    void setTimeout(int timeout);
    void setupVTap();
    int triggerCertPushNotification(int functionID);
    int unloadToken(String tokenSerialNo);
    int vMessageAck(String messageId);
    String vMessageDecrypt(byte[] encryptedMessageBytes);
    String[] vMessageDownload(String messageId, String requestType, String requestData);
    boolean validateCheckSum(ArrayList tokenDetails);
    int getLoadAckTokenFirmware(ArrayList tokenDetails, boolean bSendSMS);
    int pushNotificationRegister(String userId, String deviceId, String pnToken, PNSType pnsType);
    void onResume(Context activityContext);
    int checkTokenPIN(String pin, boolean verifyAll, String tokenSerialNo, int checkType);
    void setupVTap(boolean isVKeyExisting);
    String sdkVersion();
}
