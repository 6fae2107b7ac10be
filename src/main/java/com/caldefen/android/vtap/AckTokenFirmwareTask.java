package com.caldefen.android.vtap;

/**
 * Tells the token server whether the firmware of a token loaded ("Success") or not ("Failure"): 610.
 */
public final class AckTokenFirmwareTask extends ServerTask {
	private final String status;
	private final String tokenSerial;
	private final boolean sendSms;

	public AckTokenFirmwareTask(VTapServerRequestHandler handler, String status, String tokenSerial, boolean sendSms) {
		super(handler);
		this.status = status;
		this.tokenSerial = tokenSerial;
		this.sendSms = sendSms;
	}

	@Override
	public final void run() {
		String path = VTapServerRequestHandler.getFirmwarePath() + "token=" + tokenSerial + "&customer="
				+ VTapServerRequestHandler.getCustomerId(handler);
		if (ok(request(true, manager().provisioningHost, path, json("status", status, "sendSms", sendSms), "ackTokenFirmware"))) {
			VTapServerRequestHandler.setResponseCode(handler, 610);
		}
	}
}
