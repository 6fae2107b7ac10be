package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Tells the token server whether a downloaded certificate was activated: 41130.
 */
public final class PkiSendCertActivationStatusTask extends ServerTask {
	private final int functionId;
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String certId;
	private final String ackType;
	private final boolean activated;

	public PkiSendCertActivationStatusTask(VTapServerRequestHandler handler, int functionId, String tokenId, String userId, String deviceId, String certId, String ackType, boolean activated) {
		super(handler);
		this.functionId = functionId;
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.certId = certId;
		this.ackType = ackType;
		this.activated = activated;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId,
				"certId", certId, "ackType", ackType, "activated", activated);
		if (ok(request(true, manager().pkiHost, "/pki/cert/status", body, "pkiSendCertActivationStatus"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41130);
		}
	}
}
