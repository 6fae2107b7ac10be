package com.caldefen.android.vtap;

import org.json.JSONObject;

/**
 * Reports this device (model, list or phone number, status code) to the token server: 40400.
 */
public final class SendDeviceInfoTask extends ServerTask {
	private final String model;
	private final String info;
	private final int code;

	public SendDeviceInfoTask(VTapServerRequestHandler handler, String model, String info, int code) {
		super(handler);
		this.model = model;
		this.info = info;
		this.code = code;
	}

	@Override
	public final void run() {
		String path = VTapServerRequestHandler.getDevicePath() + "customer=" + VTapServerRequestHandler.getCustomerId(handler);
		JSONObject body = json("model", model, "info", info, "code", code,
				"troubleshootingId", VTapServerRequestHandler.getTroubleshootingId(handler));
		if (ok(request(true, manager().vtapHost, path, body, "sendDeviceInfo"))) {
			VTapServerRequestHandler.setResponseCode(handler, 40400);
		}
	}
}
