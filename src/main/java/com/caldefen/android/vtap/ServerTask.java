package com.caldefen.android.vtap;

import android.content.Context;

import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.vguard.VGException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the token server tasks share: the handler they report to and a JSON request to the token
 * server over the SDK's secure connection. The tasks, like DeviceListTask, store their result code
 * in the handler, which waits for them.
 */
abstract class ServerTask implements Runnable {
	protected final VTapServerRequestHandler handler;
	/** The message of the VGException of the last request, null when there was none. */
	protected String error;

	ServerTask(VTapServerRequestHandler handler) {
		this.handler = handler;
	}

	protected Context context() {
		return VTapServerRequestHandler.getContext(handler);
	}

	protected VTapManager manager() {
		return VTapManager.getInstance(context());
	}

	/** Sends the body to host + path; the response, or null when the request failed. */
	protected Response request(boolean post, String host, String path, JSONObject body, String name) {
		String flow = name.startsWith("pki") ? "PKI Flow " : "Provision";
		DiagnosticLogger.getInstance(context()).log(name + " Request URL:" + host + path, true);
		VTapServerRequestHandler.getLogger().logInfo("VTapServerRequestHandler", flow, name + " - Request URL: " + host + path, true);
		try {
			VTapServerRequestHandler.getConnection(handler);
			int timeout = manager().timeoutMillis;
			Response response = post
					? SecureHttpUrlConnection.post_urlconnection(host, path, "", body.toString(), context(), null, timeout)
					: SecureHttpUrlConnection.get_urlconnection(host, path, context(), null, timeout);
			DiagnosticLogger.getInstance(context()).log(name + " Http Response:" + response.responseCode, true);
			VTapServerRequestHandler.getLogger().logInfo("VTapServerRequestHandler", flow, name + " - Http Response: " + response.responseCode, true);
			return response;
		} catch (VGException e) {
			error = e.getMessage();
			DiagnosticLogger.getInstance(context()).log("*** VGException: " + name + ":" + e.getMessage(), true);
			VTapServerRequestHandler.getLogger().logError("VTapServerRequestHandler", flow, name + " - *** VGException: " + e.getMessage(), true);
			return null;
		}
	}

	protected boolean ok(Response response) {
		return response != null && response.responseCode == 200;
	}

	protected static JSONObject json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	/**
	 * Keeps a downloaded certificate chain (PEM, leaf first) as <filesDir>/<token>/<certId> and
	 * its id under the key the SDK reads for the function (0 auth, 1 vMessage, 2 doc sign).
	 */
	protected boolean saveCertificate(String tokenId, int functionId, Response response) {
		try {
			JSONObject body = new JSONObject(new String(response.response));
			String certId = body.getString("certId");
			File folder = new File(context().getFilesDir(), tokenId);
			folder.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(folder, certId))) {
				out.write(body.getString("cert").getBytes());
			}
			String key = functionId == 0 ? "_authCertId" : functionId == 1 ? "_vMessageCertId" : "_docSignCertId";
			new SecureStorage(context()).storage.put(tokenId + key, certId);
			return true;
		} catch (JSONException | IOException | VGException e) {
			DiagnosticLogger.getInstance(context()).log("*** saveCertificate: " + e.getMessage(), true);
			return false;
		}
	}
}
