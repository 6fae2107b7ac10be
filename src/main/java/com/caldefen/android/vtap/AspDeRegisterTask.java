package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Deregisters the ASP (authentication) function of a PKI token: 41016.
 */
public final class AspDeRegisterTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String appId;

	public AspDeRegisterTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String appId) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.appId = appId;
	}

	@Override
	public final void run() {
		JSONObject body = json("type", "ASP", "tokenId", tokenId, "userId", userId, "deviceId", deviceId);
		if (ok(request(true, manager().pkiHost, "/pki/deregister", body, "aspDeRegister"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41016);
		}
	}
}
