package com.caldefen.android.vtap;

import com.caldefen.android.vguard.VGException;

/**
 * Sends a PKI function's CSR with the token's signature over it (and any chain): 41100.
 */
public final class PkiSendCsrSyncTask extends PkiSendCsrTask {
	public PkiSendCsrSyncTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, int functionId, String csr, String signature, String chain) {
		super(handler, tokenId, userId, deviceId, functionId, csr, signature, chain);
	}

	@Override
	public void run() {
		if (send(true, "pkiFunctionSendCsrSync")) {
			// the certificate is now to be downloaded; a later call resumes the download
			try {
				new SecureStorage(context()).storage.put("DOWNLOAD_SYNC_" + tokenId + "_" + functionId, "functionId_" + functionId);
			} catch (VGException e) {
				new SecureStorage(context()).handleError("PUT", e);
			}
		}
	}
}
