package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Sends a PKI function's CSR with the token's signature over it (and any chain): 41100.
 */
public class PkiSendCsrTask extends ServerTask {
	final String tokenId;
	private final String userId;
	private final String deviceId;
	final int functionId;
	private final String csr;
	private final String signature;
	private final String chain;

	public PkiSendCsrTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, int functionId, String csr, String signature, String chain) {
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
	public void run() {
		send(false, "pkiFunctionSendCsr");
	}

	/** Posts the CSR; true when the server took it (41100). */
	final boolean send(boolean sync, String call) {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "functionId", functionId,
				"csr", csr, "signature", signature, "chain", chain, "sync", sync);
		if (!ok(request(true, manager().pkiHost, "/pki/csr", body, call))) {
			return false;
		}
		VTapServerRequestHandler.setResponseCode(handler, 41100);
		return true;
	}
}
