package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Registers the push token of a PKI token's user and device: 41014.
 */
public final class PushNotificationRegisterTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String pushToken;
	private final PNSType pnsType;

	public PushNotificationRegisterTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String pushToken, PNSType pnsType) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.pushToken = pushToken;
		this.pnsType = pnsType;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "pushToken", pushToken,
				"pnsType", pnsType == null ? PNSType.FCM.name() : pnsType.name());
		if (ok(request(true, manager().pkiHost, "/pki/push", body, "pushNotificationRegister"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41014);
		}
	}
}
