package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Deregisters the SMP (secure messages) function of a PKI token: 41016.
 */
public final class SmpDeRegisterTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;

	public SmpDeRegisterTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
	}

	@Override
	public final void run() {
		JSONObject body = json("type", "SMP", "tokenId", tokenId, "userId", userId, "deviceId", deviceId);
		if (ok(request(true, manager().pkiHost, "/pki/deregister", body, "smpDeRegister"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41016);
		}
	}
}
