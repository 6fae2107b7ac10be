package com.caldefen.android.vtap;

import com.caldefen.android.secure.net.Response;

import org.json.JSONObject;

/**
 * Downloads the certificate issued for a PKI function: 41112.
 */
public final class PkiCertDownloadTask extends ServerTask {
	private final String certType;
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String sessionToken;
	private final int functionId;

	public PkiCertDownloadTask(VTapServerRequestHandler handler, String certType, String tokenId, String userId, String deviceId, String sessionToken, int functionId) {
		super(handler);
		this.certType = certType;
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.sessionToken = sessionToken;
		this.functionId = functionId;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId,
				"certType", certType, "sessionToken", sessionToken);
		Response response = request(true, manager().pkiHost, "/pki/cert", body, "pkiCertDownload");
		if (ok(response) && saveCertificate(tokenId, functionId, response)) {
			VTapServerRequestHandler.setResponseCode(handler, 41112);
		}
	}
}
