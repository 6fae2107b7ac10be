package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Answers an authentication request with the signature of the auth key: 41102 approved, 41160 rejected.
 */
public final class PkiAuthResponseTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String signature;
	private final boolean approve;
	private final String messageId;

	public PkiAuthResponseTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String signature, boolean approve, String messageId) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.signature = signature;
		this.approve = approve;
		this.messageId = messageId;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "signature", signature,
				"approve", approve, "messageId", messageId);
		if (ok(request(true, manager().pkiHost, "/pki/auth", body, "pkiFunctionAuthResponse"))) {
			VTapServerRequestHandler.setResponseCode(handler, approve ? 41102 : 41160);
		}
	}
}
