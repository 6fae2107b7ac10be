package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Acknowledges a message or a downloaded certificate (READ_MSG, READ_PN): 41126.
 */
public final class PkiSendAckTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String messageId;
	private final String ackType;
	private final boolean success;

	public PkiSendAckTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String messageId, String ackType, boolean success) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.messageId = messageId;
		this.ackType = ackType;
		this.success = success;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "messageId", messageId,
				"ackType", ackType, "success", success);
		if (ok(request(true, manager().pkiHost, "/pki/ack", body, "pkiSendAck"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41126);
		}
	}
}
