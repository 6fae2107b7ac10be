package com.caldefen.android.vtap;

import com.caldefen.android.vguard.VGException;

import org.json.JSONObject;

/**
 * Sends a PKI function's CSR with the token's signature over it (and any chain): 41100.
 */
public final class PkiSendCsrSyncTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final int functionId;
	private final String csr;
	private final String signature;
	private final String chain;

	public PkiSendCsrSyncTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, int functionId, String csr, String signature, String chain) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.functionId = functionId;
		this.csr = csr;
		this.signature = signature;
		this.chain = chain;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId,
				"csr", csr, "signature", signature, "chain", chain, "sync", true);
		if (ok(request(true, manager().pkiHost, "/pki/csr", body, "pkiFunctionSendCsrSync"))) {
			VTapServerRequestHandler.setResponseCode(handler, 41100);
			// the certificate is now to be downloaded; a later call resumes the download
			try {
				new SecureStorage(context()).storage.put("DOWNLOAD_SYNC_" + tokenId + "_" + functionId, "functionId_" + functionId);
			} catch (VGException e) {
				new SecureStorage(context()).handleError("PUT", e);
			}
		}
	}
}
