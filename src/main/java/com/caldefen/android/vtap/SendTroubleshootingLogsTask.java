package com.caldefen.android.vtap;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Uploads the zipped troubleshooting log database to the token server: 40502.
 */
public final class SendTroubleshootingLogsTask extends ServerTask {

	public SendTroubleshootingLogsTask(VTapServerRequestHandler handler) {
		super(handler);
	}

	@Override
	public final void run() {
		try {
			String logs = VTapServerRequestHandler.encodeDbFile(handler, "vtap");
			JSONObject body = json("troubleshootingId", VTapServerRequestHandler.getTroubleshootingId(handler),
					"customerId", VTapServerRequestHandler.getCustomerId(handler), "logs", logs);
			if (ok(request(true, manager().vtapHost, VTapServerRequestHandler.getTroubleshootingPath(), body, "sendTroubleshootingLogs"))) {
				VTapServerRequestHandler.setResponseCode(handler, 40502);
			}
		} catch (IOException e) {
			DiagnosticLogger.getInstance(context()).log("*** IOException: sendTroubleshootingLogs:" + e.getMessage(), true);
		}
	}
}
