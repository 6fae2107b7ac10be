package com.caldefen.android.vtap;

import com.caldefen.android.secure.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a vMessage: results "41110", the encrypted message (Base64) and its type.
 */
public final class PkiMessageDownloadTask extends ServerTask {
	private final String tokenId;
	private final String userId;
	private final String deviceId;
	private final String messageId;
	private final String requestType;
	private final String requestData;

	public PkiMessageDownloadTask(VTapServerRequestHandler handler, String tokenId, String userId, String deviceId, String messageId, String requestType, String requestData) {
		super(handler);
		this.tokenId = tokenId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.messageId = messageId;
		this.requestType = requestType;
		this.requestData = requestData;
	}

	@Override
	public final void run() {
		JSONObject body = json("tokenId", tokenId, "userId", userId, "deviceId", deviceId, "messageId", messageId,
				"requestType", requestType, "requestData", requestData);
		Response response = request(true, manager().pkiHost, "/pki/message", body, "pkiMessageDownload");
		String[] results = VTapServerRequestHandler.getResults(handler);
		if (ok(response)) {
			try {
				JSONObject message = new JSONObject(new String(response.response));
				results[1] = message.getString("message");
				results[2] = message.optString("messageType");
				results[0] = "41110";
			} catch (JSONException e) {
				DiagnosticLogger.getInstance(context()).log("*** JSONException: pkiMessageDownload:" + e.getMessage(), true);
			}
		} else if ("20080".equals(error)) {
			results[0] = "41132";
		}
	}
}
