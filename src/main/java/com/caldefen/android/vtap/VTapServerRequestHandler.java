package com.caldefen.android.vtap;

import android.content.Context;
import android.util.Base64;

import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.vguard.VGuard;

import app.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vkey.android.vos.VosWrapper;

/**
 * <p>
 * The class to handle all the vtap module server API call related functions 
 */
public class VTapServerRequestHandler {
	/** The class specific log tag. */
	private final static String logTag = "vtapSDK.V-OS.debug:" + VTapServerRequestHandler.class.getName();
	/**
	 * Static and reassigned by every constructor to the shared DebugLogger instance, so all
	 * handlers log through the same object.
	 */
	private static DebugLogger logger;
	/**
	 * These paths end in "?" so query parameters can be appended directly.
	 */
	private static String devicesPath = "/devices?";
	private static String firmwarePath = "/firmware?";
	private static String devicePath = "/device?";
	private static String troubleshootingPath = "/troubleshooting";
	private Context context;
	private SecureHttpUrlConnection connection;
	/**
	 * responseCode, deviceList and results are per-handler scratch fields that the worker task
	 * writes back into. Two requests running at once on one handler would overwrite each other's
	 * result, so issue one request at a time per handler.
	 */
	private int responseCode = 0;
	private String deviceList = null;
	/**
	 * Used by pkiMessageDownload: slot 0 holds the response code and the task fills the others.
	 * The same array is returned on every call, so a caller keeping an earlier result sees later
	 * writes, and slots the task leaves alone keep values from an earlier call.
	 */
	private String[] results = new String[3];
	private String customerId;
	private String troubleshootingId;

	/**
	 * The Constructor.
	 *
	 * @param context the context
	 */
	public VTapServerRequestHandler(Context context) {
		this.context = context;
		VGuard vGuard = ConfigurationManager.getInstance(context)
						.vGuard;
		connection = new SecureHttpUrlConnection();
		// The shared logger is created once and reused by later handlers. The VosWrapper is
		// reassigned on every construction.
		if (DebugLogger.instance == null) {
			DebugLogger.instance = new DebugLogger();
		}
		DebugLogger.vosWrapper = VosWrapper.getInstance(context);
		logger = DebugLogger.instance;
		// Without a VGuard, customerId and troubleshootingId stay null, and requests built from
		// them carry the text "null".
		if (vGuard != null) {
			customerId = Integer.toString(vGuard.getCustomerId());
			troubleshootingId = vGuard.getTroubleshootingId();
		}
	}

	/**
	 * The static accessors take the handler explicitly so the task classes in this package can
	 * read and write its private state. The setters return the value they store.
	 */
	public static int setResponseCode(VTapServerRequestHandler handler, int responseCode) {
		handler.responseCode = responseCode;
		return responseCode;
	}

	public static String getCustomerId(VTapServerRequestHandler handler) {
		return handler.customerId;
	}

	public static SecureHttpUrlConnection getConnection(VTapServerRequestHandler handler) {
		return handler.connection;
	}

	public static DebugLogger getLogger() {
		return logger;
	}

	public static String getFirmwarePath() {
		return firmwarePath;
	}

	public static String getDevicePath() {
		return devicePath;
	}

	public static String getTroubleshootingPath() {
		return troubleshootingPath;
	}

	public static String getLogTag() {
		return logTag;
	}

	public static Context getContext(VTapServerRequestHandler handler) {
		return handler.context;
	}

	public static String getDevicesPath() {
		return devicesPath;
	}

	public static String getTroubleshootingId(VTapServerRequestHandler handler) {
		return handler.troubleshootingId;
	}

	public static String[] getResults(VTapServerRequestHandler handler) {
		return handler.results;
	}

	public static String setDeviceList(VTapServerRequestHandler handler, String deviceList) {
		handler.deviceList = deviceList;
		return deviceList;
	}

	/**
	 * This method will query the web service for a list of supported device
	 * models.
	 *
	 * @return Server Response Code or device list
	 */
	public final String getDeviceList() {
		// Default result. The task replaces it with the response body on HTTP 200, or with "41132"
		// for one specific VGException. The return value is therefore either a code or the device
		// list itself, and callers must tell them apart.
		deviceList = "40303";
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new DeviceListTask(this));
				t.start();
				// join() makes the call synchronous: the method returns only after the task has
				// finished and stored its result through setDeviceList. join() also guarantees
				// this thread then sees that write. Without it the default would usually be
				// returned.
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: getDeviceList:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "Init     ","getDeviceList - *** InterruptedException: " + e.getMessage(), true);
			}
			return deviceList;
		}
		// When offline this returns 41012 without starting a task or logging.
		return "41012";
	}

	/**
	 * This method will send a device code to query for the latest firmware
	 * release of the specified token.
	 *
	 * @param deviceCode            The device code of the token's model
	 * @return Server Response Code.
	 */
	public final int getTokenFirmware(String deviceCode) {
		// Default code, kept unless the task stores another one. This includes the case where the
		// task thread dies with an uncaught exception, since join() still returns normally.
		responseCode = 40604;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new TokenFirmwareTask(this, deviceCode));
				t.start();
				t.join();
			} catch (Exception e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: getTokenFirmware:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "Provision","getTokenFirmware - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("getTokenFirmware : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("getTokenFirmware - Response:"), responseCode, "VTapServerRequestHandler", "Provision", true);
		return responseCode;
	}

	/**
	 * This method will acknowledge the token firmware to the server.
	 *
	 * @param deviceCode            The device code of the token's model
	 * @param firmwareId            The firmware identifier
	 * @param success               The acknowledgement status
	 * @return Server Response Code.
	 */
	public final int ackTokenFirmware(String deviceCode, String firmwareId, boolean success) {
		responseCode = 609;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new AckTokenFirmwareTask(this, deviceCode, firmwareId, success));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: ackTokenFirmware:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "Provision","ackTokenFirmware - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("ackTokenFirmware : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("ackTokenFirmware - Response: "), responseCode, "VTapServerRequestHandler", "Provision", true);
		return responseCode;
	}

	/**
	 * This method will used for sending customer token id.
	 *
	 * @param deviceId             mobile device id
	 * @param customerTokenId customer token id
	 * @param certType             certificate key type identifier.
	 * @return Server Response Code.
	 */
	public final int sendDeviceInfo(String deviceId,String customerTokenId,int certType){
		// When offline this returns 41012 directly and skips the log and report lines below.
		responseCode = 40401;
		if (VTapUtils.isNetworkAvailable(context)) {
		   try{
			Thread t = new Thread(new SendDeviceInfoTask(this,deviceId,customerTokenId,certType));
			t.start();
			t.join();
		   }catch (InterruptedException e) {
				logger.logError("VTapServerRequestHandler", "Init     ","*** InterruptedException: " + e.getMessage(), true);
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: sendDeviceInfo:"+e.getMessage(), true);
			}

			DiagnosticLogger.getInstance(context).log("SendDeviceInfo : Response:" + responseCode, true);
			TextUtil.reportEvent(new StringBuilder("SendDeviceInfo - Response: "), responseCode, "VTapServerRequestHandler", "Init     ", true);
			return responseCode;
		}
		return 41012;
	}
	/*
	 * vtap PKI api calls
	 */
	/**
	 * This method will used to register the App's push notification token
	 * with the server.
	 *
	 * @param appId             mobile app id
	 * @param customertokenId device token id
	 * @param deviceId      mobile device id
	 * @param pnsToken              Push notification token
	 * @param pnsType               The push notification service type.
	 * @return Server Response Code.
	 */
	public final int pushNotificationRegister(final String deviceId,
			            final String customertokenId,final String appId, final String pnsToken, final PNSType pnsType) {
		responseCode = 41015;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PushNotificationRegisterTask(this,pnsToken,deviceId,customertokenId
								,appId, pnsType));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pushNotificationRegister:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pushNotificationRegister - *** InterruptedException: "+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pushNotificationRegister : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pushNotificationRegister - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

		return responseCode;
	}

	/**
	 * This method will deregister the token from the SMP server.
	 *
	 * @param deviceId             The Device ID
	 * @param customerTokenId           The Customer Token ID
	 * @param sessionId            The SPS Session ID
	 * @return Server Response Code.
	 */
	public final int smpDeRegister(String deviceId, String customerTokenId,String sessionId ) {
		responseCode = 41017;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new SmpDeRegisterTask(this,sessionId,deviceId,customerTokenId));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: smpDeRegister:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","smpDeRegister - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("smpDeRegister : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("smpDeRegister - Response: "), responseCode, "VTapServerRequestHandler", "PKI Flow ", true);
		return responseCode;
	}

	/**
	 * This method will deregister the token from the ASP.
	 *
	 * @param deviceId             The Device ID
	 * @param customerTokenId           The Customer Token ID
	 * @param appId                The App ID (not sent)
	 * @param sessionId            The SPS Session ID
	 * @return Server Response Code.
	 */
	public final int aspDeRegister(String deviceId, String customerTokenId, String appId, String sessionId) {
		// This method has no offline branch: without network the default 41017 is returned, not
		// 41012 as in the other calls.
		responseCode = 41017;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				// appId is not passed on; the task receives null in its place.
				Thread t = new Thread(new AspDeRegisterTask(this,sessionId,deviceId,customerTokenId,null));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: aspDeRegister:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","aspDeRegister - *** InterruptedException: " + e.getMessage(), true);
			}
		}
		DiagnosticLogger.getInstance(context).log("aspDeRegister : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("aspDeRegister - Response:"), responseCode, "VTapServerRequestHandler", "PKI Flow ", true);
		return responseCode;
	}

	/**
	 * This method will used to Response of signing Document .
	 *
	 * @param deviceId             device id
	 * @param customerTokenId customer token id
	 * @param transactionId              Transaction id
	 * @param sessionId                    Session id
	 * @param approve                      approve or not
	 * @param responseMsg         encoded document to sign
	 * @return Server Response Code.
	 */
	public final int pkiFunctionDocSignResponse(String deviceId,
			final String customerTokenId, String transactionId, String sessionId,
			boolean approve, String responseMsg) {
		responseCode = 41107;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiDocSignResponseTask(this,deviceId, 
						customerTokenId , transactionId , responseMsg , approve , sessionId ));
				t.start();
				t.join();
					
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiFunctionDocSignResponse:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiFunctionDocSignResponse - *** InterruptedException: "
						+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiFunctionDocSignResponse : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiFunctionDocSignResponse - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

		return responseCode;
	}

	/**
	 * PKI Send Certificate Activation Status, used for notify the smartphone
	 * server for the status of certificate activation for the given certificate
	 *
	 * @param deviceId the device id
	 * @param certType the cert type
	 * @param customerTokenId the customer token id
	 * @param sessionId the session id
	 * @param certId the cert id
	 * @param certHash the cert hash
	 * @param lostShutdownCompletedStatus boolean to used for invoking the operation after lost shutdown operation.
	 * @return the response code
	 */
	public final int pkiSendCertActivationStatus(String deviceId,int certType,final String customerTokenId,String sessionId,String certId,
			String certHash,boolean lostShutdownCompletedStatus) {
		responseCode = 41131;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
					Thread t = new Thread(new PkiSendCertActivationStatusTask(this,certType,deviceId,customerTokenId,sessionId,certId, certHash,lostShutdownCompletedStatus));
					t.start();
					t.join();
				
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiSendCertActivationStatus:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiSendCertActivationStatus - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiSendCertActivationStatus : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiSendCertActivationStatus - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

		return responseCode;
	}
	/**
	 * Trigger Certificate Push Notification.
	 * 
	 * @param certOp 
	 * 			type of cert operation
	 * @return Server Response Code.
	 */
	public final int pkiTriggerCertPushNotification(String deviceId,final String customerTokenId,String sessionId,int certOp) {
		responseCode = 41141;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiTriggerCertPushNotificationTask(this,certOp,deviceId,customerTokenId,sessionId));
				t.start();
				t.join();

			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiTriggerCertPushNotification:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "Misc     ","pkiTriggerCertPushNotification - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}

		DiagnosticLogger.getInstance(context).log("pkiTriggerCertPushNotification : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiTriggerCertPushNotification - Response: "), responseCode, "VTapServerRequestHandler", "Misc     ", true);
		return responseCode;
	}
	/**
	 * This method will send CSR in synchronized manner.
	 *
	 * @param csrType           The CSR type
	 * @param csrBody           The CSR content
	 * @param keyId             The unique identifier of the App associated with this
	 *                          key
	 * @param requestId              The unique identifier of the CSR creation request
	 * @param sessionId                The session id
	 * @return Server Response Code.
	 */
	public final int pkiFunctionSendCsrSync(int  csrType,String deviceId, final String customerTokenid,String csrBody,String keyId, 
																		String requestId,String sessionId) {
		responseCode = 41101;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiSendCsrSyncTask(this, sessionId,deviceId
						, customerTokenid, csrType, csrBody, keyId, requestId));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiFunctionSendCsrSync:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiFunctionSendCsrSync - *** InterruptedException: "+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiFunctionSendCsrSync : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiFunctionSendCsrSync - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

		return responseCode;
	}
	
	/**
	 * This method will send CSR to VTAP server
	 * 
	 * @param certType
	 *            The key type
	 * @param deviceId
	 *            The device id parameter
	 * @param customerTokenId
	 *            The customer token id
	 * @param encCsr
	 *            The encrypted CSR content
	 * @param encKeyId
	 *            The unique identifier of the App associated with this key
	 * @param reqId
	 *            The unique identifier of the CSR creation request
	 * @param ticket
	 *            The authorization ticket
	 * @return Server Response Code.
	 */
	public final int pkiFunctionSendCsr(int certType, String deviceId, final String customerTokenId, String encCsr,
			String encKeyId, String reqId, String ticket) {
		responseCode = 41101;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiSendCsrTask(this, ticket, deviceId, customerTokenId, certType, encCsr, encKeyId, reqId));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiFunctionSendCsr:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiFunctionSendCsr - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiFunctionSendCsr : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiFunctionSendCsr - Response: "), responseCode, "VTapServerRequestHandler", "PKI Flow ", true);
		return responseCode;
	}

	/**
	 * This is the method that will be called when user initiates a
	 * download of currently provisioned certificate from the Smart Phone Manager
	 * Server to the mobile application.
	 *
	 *@param certType            The certificate key type
	 * @param deviceId             The device id parameter
	 * @param customerTokenId           The token transaction id
	 * @param sessionId            The SPS Session ID
	 * @param certId                   The unique identifier of the certificate
	 * @param ticket              Authorization - Base64 {Session Id:Password}
	 * @return the download certificate response
	 */
	public final int pkiCertDownload(final int certType, String deviceId,final String customerTokenId, 
			final String sessionId,final String certId,final String ticket) {
		responseCode = 41113;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiCertDownloadTask(this,sessionId ,ticket ,deviceId,  customerTokenId, certId , certType ));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiCertDownload:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiCertDownload - *** InterruptedException:" + e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiCertDownload : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiCertDownload - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

			return responseCode;
	}
	
	/**
	 * This method will used to Response of authentication.
	 *
	 * @param ticket the ticket
	 * @param customertokenId the customertokenid
	 * @param sessionId the session id
	 * @param opData the op data
	 * @param approve the approve
	 * @param deviceSecMsg the device sec msg
	 * @return the int
	 */
	public final int pkiFunctionAuthResponse(final String ticket, final String customertokenId,
			String sessionId, String opData,boolean approve, String deviceSecMsg
			) {
		
		
		// The default depends on the decision: 41161 when declined, 41103 when approved.
		if(!approve){
			responseCode = 41161;
		}else{
			responseCode = 41103;
		}
		
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiAuthResponseTask(this,ticket , customertokenId,sessionId,opData,approve,deviceSecMsg));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiFunctionAuthResponse:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiFunctionAuthResponse - *** InterruptedException: "
						+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}

		DiagnosticLogger.getInstance(context).log("pkiFunctionAuthResponse : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiFunctionAuthResponse - Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

			return responseCode;
	}

	/**
	 * This method will used to Download message .
	 *
	 * @param messageType             The message type.
	 * @param customerTokenId the customertokenid
	 * @param deviceId the device id
	 * @param sessionId the session id
	 * @param messageId the message id
	 * @param ticket the authorization - Base64 {Session Id:Password}
	 * @return String Array of Response Code and message.
	 */
	public final String[] pkiMessageDownload(String messageType,final String customerTokenId
			,final String deviceId
			,final String sessionId,final String messageId,
			final String ticket) {
		// Only slot 0 is reset here. When offline it becomes 41012, and nothing is logged.
		results[0] = "41111";
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiMessageDownloadTask(this,messageType ,customerTokenId,deviceId,sessionId,messageId,ticket));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiMessageDownload:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiMessageDownload - *** InterruptedException: "	+ e.getMessage(), true);
			}
			DiagnosticLogger.getInstance(context).log("pkiMessageDownload : Response:" + results[0], true);
			logger.logInfo("VTapServerRequestHandler", "PKI Flow ","pkiMessageDownload -Response:"+results[0], true);
		} else {
			results[0] = "41012";
		}
		return results;
	}

	/**
	 * This method will send acknowledgement about certain messages.
	 *
	 * @param msgId     The message ID
	 * @param customerTokenId    The customer token ID
	 * @param deviceId     The device ID
	 * @param sessionId   The SPS Session ID
	 * @param ticket the authorization - Base64 {Session Id:Password}
	 * @param approve  The ASP App Message Operation Ack
	 * @return Server Response Code.
	 */
	public final int pkiSendAck(final String msgId,String customerTokenId, String deviceId,
			String sessionId,String ticket,boolean approve) {
		
		responseCode = 41127;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {
				Thread t = new Thread(new PkiSendAckTask(this, msgId , customerTokenId,deviceId,sessionId,ticket,approve));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiSendAck:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiSendAck - *** InterruptedException:"+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiSendAck : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiSendAck - Response: "), responseCode, "VTapServerRequestHandler", "PKI Flow ", true);
		return responseCode;
	}
	/**
	 * Get Certificated from server synchronously
	 * 
	 * @param customerTokenId the customer token id
	 * @param certType the cert type
	 * @param deviceId the device id
	 * @param smsToken the sms token
	 * @return Server Response Code.
	 */
	public final int pkiCertDownloadSync(final String customerTokenId,final int certType,
						final String deviceId,final String smsToken) {
		responseCode = 41113;
		if (VTapUtils.isNetworkAvailable(context)) {
			 //PKI Certificate Download
				try{
					Thread t = new Thread(new PkiCertDownloadSyncTask(this,certType,customerTokenId,deviceId,smsToken));
					t.start();
					t.join();
				}catch (InterruptedException e) {
					DiagnosticLogger.getInstance(context).log("*** InterruptedException: pkiCertDownload:"+e.getMessage(), true);
					logger.logError("VTapServerRequestHandler", "PKI Flow ","pkiCertDownloadSync - *** InterruptedException: " + e.getMessage(), true);
				}
		} else {
			responseCode = 41012;
		}
		DiagnosticLogger.getInstance(context).log("pkiCertDownload : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("pkiCertDownloadSync - pkiCertDownload : Response:"), responseCode, "VTapServerRequestHandler","PKI Flow ", true);

		return responseCode;

	}
	/**
	 * Zips the given file into the app's private files directory.
	 */
	private void zipFile(String filePath,String zipDbName){
		try {
			// openFileOutput writes into getFilesDir(), which is where encodeDbFile looks for the
			// archive. MODE_PRIVATE replaces any existing file of that name.
			FileOutputStream dest = context.openFileOutput(zipDbName,Context.MODE_PRIVATE);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[1024];

			File[] list = new File[1];
			File sourceFile = new File(filePath);
			list[0] = sourceFile;

			for (File f : list) {
				FileInputStream fi = new FileInputStream(f);
				BufferedInputStream bi = new BufferedInputStream(fi, data.length);

				// The entry is named after the last path segment, so
				// "/data/data/app/databases/logs.db" gives "logs.db".
				ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((count = bi.read(data, 0, data.length))!= -1) {
					out.write(data, 0, count);
				}
				bi.close();
			}

			// Closing the zip stream writes the central directory; without it the archive is not a
			// readable zip.
			out.close();
		} catch (Exception e) {
			DiagnosticLogger.getInstance(context).log("*** Exception: zip to file :"+e.getMessage(), true);
			logger.logError("VTapServerRequestHandler", "Misc     ","zip - *** Exception: zip to file: "+ e.getMessage(), true);
		}
	}
	
	/**
	 * Zips the named database, reads the archive back and returns it Base64-encoded with
	 * Base64.DEFAULT, which wraps lines with newlines. Returns null when the database or the
	 * archive is missing. The temporary archive is deleted after reading.
	 */
	public static String encodeDbFile(VTapServerRequestHandler handler, String dbName) throws IOException{
		String encodedContents = null;
		File dbFile =  handler.context.getDatabasePath(dbName);
		if(dbFile.exists()){
			File directoryPath =  handler.context.getFilesDir();
			// This must match where zipFile writes: getFilesDir() plus dbName and ".zip". For
			// example, dbName "vtap" gives "<files dir>/vtap.zip".
			String path =  directoryPath.getAbsolutePath() + File.separator + dbName + ".zip";
			File file = new File(path);
			// Removing a stale archive first means the existence check after zipping cannot pick
			// up a file from an earlier call when zipping fails before creating one.
			if(file.exists()){
				file.delete();
			}
			handler.zipFile(dbFile.toString(), TextUtil.concatTwo(dbName, ".zip"));
			DiagnosticLogger.getInstance(handler.context).log(TextUtil.buildPair(dbName," db file :").append(dbFile.toString()).append(" zipped and created ").append(path).toString(), true);
			logger.logInfo("VTapServerRequestHandler", "Misc     ","addDbFileToJson -"+dbName+" db file :"+dbFile.toString()+" zipped and created "+path, true);
			if(file.exists()){
				FileInputStream fin = new FileInputStream(file);
				// The buffer is sized to the whole archive; the int cast limits this to archives
				// under 2 GB.
				byte fileContent[] = new byte[(int) file.length()];
				// Reads up to certain bytes of data from this input stream into an array of bytes.
				try {
					fin.read(fileContent);
				} finally {
					fin.close();
				}
	
				// The archive is removed before encoding; only the bytes already read are used.
				if(file.exists()){
					file.delete();
				}
				DiagnosticLogger.getInstance(handler.context).log("Deleted intermediate Troubleshooting "+dbName+" log zip file", true);
				logger.logInfo("VTapServerRequestHandler", "Misc     ","addDbFileToJson - Deleted intermediate Troubleshooting "+dbName+" log zip file", true);
				//create string from byte array
				encodedContents = Base64.encodeToString(fileContent, Base64.DEFAULT);
			}else{
				DiagnosticLogger.getInstance(handler.context).log(dbName+" zip file dont exist", true);
				logger.logInfo("VTapServerRequestHandler", "Misc     ", TextUtil.appendTwoStrings(new StringBuilder("addDbFileToJson - "),dbName," zip file dont exist"), true);
			}
		}else{
			DiagnosticLogger.getInstance(handler.context).log(dbName+" db file dont exist", true);
			logger.logInfo("VTapServerRequestHandler", "Misc     ", TextUtil.appendTwoStrings(new StringBuilder("addDbFileToJson - "),dbName," zip file dont exist"), true);
		}
		return encodedContents;
	}

	/**
	 * Sends the troubleshooting logs to the server.
	 */
	public final int sendTroubleshootingLogs() {
		// Default code, kept unless the task stores another one. When offline, 41012 is returned
		// instead.
		responseCode = 40503;
		if (VTapUtils.isNetworkAvailable(context)) {
			try {

			    Thread t = new Thread(new SendTroubleshootingLogsTask(this));
				t.start();
				t.join();
			} catch (InterruptedException e) {
				DiagnosticLogger.getInstance(context).log("*** InterruptedException: SendTroubleshootingLogs:"+e.getMessage(), true);
				logger.logError("VTapServerRequestHandler", "Init     ","*** SendTroubleshootingLogs InterruptedException: "
						+ e.getMessage(), true);
			}
		} else {
			responseCode = 41012;
		}
		
		DiagnosticLogger.getInstance(context).log("SendTroubleshootingLogs : Response:" + responseCode, true);
		TextUtil.reportEvent(new StringBuilder("SendTroubleshootingLogs - Response:"), responseCode, "VTapServerRequestHandler","Init     ", true);
		return responseCode;
	}
}
