package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Answers a document signing request with the doc sign key's signature: 41106.
 */
public final class PkiDocSignResponseTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String signature;
	private final boolean approve;
	private final String document;

	public PkiDocSignResponseTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String signature, boolean approve, String document) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.signature = signature;
		this.approve = approve;
		this.document = document;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "signature", signature,
				"approve", approve, "document", document);
		if (ok(request(true, manager().pkiHost, "/pki/docsign", body, "pkiFunctionDocSignResponse"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41106);
		}
	}
}
