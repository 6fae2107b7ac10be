package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Asks the token server to push the certificate of a PKI function when it is ready: 41140.
 */
public final class PkiTriggerCertPushNotificationTask extends ServerTask {
	private final int functionId;
	private final String tokenId;
	private final String userId;
	private final String deviceId;

	public PkiTriggerCertPushNotificationTask(VTapServerRequestHandler handler, int functionId, String tokenId, String userId, String deviceId) {
		super(handler);
		this.functionId = functionId;
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId);
		if (ok(request(true, manager().pkiHost, "/pki/certpush", body, "pkiTriggerCertPushNotification"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41140);
		}
	}
}
