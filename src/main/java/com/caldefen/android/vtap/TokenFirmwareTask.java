package com.caldefen.android.vtap;

import com.caldefen.android.secure.net.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the token firmware (JSON with the zip) into <filesDir>/download: 40600, 40699 when the
 * server holds the token until a failure ack (HTTP 423), 40607 for a token it does not know.
 */
public final class TokenFirmwareTask extends ServerTask {
	private final String tokenSerial;

	public TokenFirmwareTask(VTapServerRequestHandler handler, String tokenSerial) {
		super(handler);
		this.tokenSerial = tokenSerial;
	}

	@Override
	public final void run() {
		String path = VTapServerRequestHandler.getFirmwarePath() + "token=" + tokenSerial + "&customer="
				+ VTapServerRequestHandler.getCustomerId(handler);
		Response response = request(false, manager().provisioningHost, path, null, "getTokenFirmware");
		if (ok(response)) {
			try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), "download"))) {
				out.write(response.response);
				VTapServerRequestHandler.setResponseCode(handler, 40600);
			} catch (IOException e) {
				DiagnosticLogger.getInstance(context()).log("*** IOException: getTokenFirmware:" + e.getMessage(), true);
			}
		} else if (response != null && response.responseCode == 423) {
			VTapServerRequestHandler.setResponseCode(handler, 40699);
		} else if (response != null && response.responseCode == 404) {
			VTapServerRequestHandler.setResponseCode(handler, 40607);
		}
	}
}
