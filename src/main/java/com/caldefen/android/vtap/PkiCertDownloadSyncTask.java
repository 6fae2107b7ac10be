package com.caldefen.android.vtap;

import com.caldefen.android.secure.net.Response;

import org.json.JSONObject;

/**
 * Downloads the certificate issued for a PKI function right after its CSR: 41112.
 */
public final class PkiCertDownloadSyncTask extends ServerTask {
	private final int functionId;
	private final String tokenId;
	private final String userId;
	private final String deviceId;

	public PkiCertDownloadSyncTask(VTapServerRequestHandler handler, int functionId, String tokenId, String userId, String deviceId) {
		super(handler);
		this.functionId = functionId;
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId);
		Response response = request(true, manager().pkiHost, "/pki/cert", body, "pkiCertDownloadSync");
		if (ok(response) && saveCertificate(tokenId, functionId, response)) {
			new PkiRegistrationTracker(context()).clearDownloadSync(tokenId, functionId);
			VTapServerRequestHandler.setResponseCode(handler, 41112);
		}
	}
}
