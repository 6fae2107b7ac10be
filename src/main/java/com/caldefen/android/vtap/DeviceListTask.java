/*
 * Fetches the supported-device list from the server and stores it on the handler. run builds a GET
 * path from the handler's customer id, sends it to the host with the timeout held by VTapManager,
 * and logs each step. The caller presets the handler's device list, starts this task on a thread
 * and joins it before reading the list back.
 */
package com.caldefen.android.vtap;

import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.vguard.VGException;

import java.net.HttpURLConnection;

public final class DeviceListTask implements Runnable {
	private VTapServerRequestHandler handler;

	public DeviceListTask(VTapServerRequestHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		// /devices?customer={id}&platform=android
		String url = VTapManager.getInstance(VTapServerRequestHandler.getContext(handler)).vtapHost;
		int timeout	= VTapManager.getInstance(VTapServerRequestHandler.getContext(handler)).timeoutMillis;
		// With customer id 7 this gives "/devices?customer=7&platform=android"; a null id becomes
		// the text "null".
		String postUrl = VTapServerRequestHandler.getDevicesPath() + "customer=" + VTapServerRequestHandler.getCustomerId(handler)
				+ "&platform=android";
		
		DiagnosticLogger.getInstance(VTapServerRequestHandler.getContext(handler)).log("getDeviceList Request URL:"+url + postUrl, true);
		VTapServerRequestHandler.getLogger().logInfo("VTapServerRequestHandler", "Init     ","getDeviceList - Request URL: " + url + postUrl, true);
		try {
			VTapServerRequestHandler.getConnection(handler);
			Response response = SecureHttpUrlConnection.get_urlconnection(url, postUrl, VTapServerRequestHandler.getContext(handler), null, timeout);
			int responseCode = response.responseCode;
			DiagnosticLogger.getInstance(VTapServerRequestHandler.getContext(handler)).log("getDeviceList Http Response:"+responseCode, true);
			VTapServerRequestHandler.getLogger().logInfo("VTapServerRequestHandler", "Init     ","getDeviceList - Http Response: "+responseCode, true);
			
			// Any other status leaves the caller's preset value in place, so getDeviceList returns
			// that code instead.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				VTapServerRequestHandler.setDeviceList(handler, new String(response.response));
			}
		} catch (VGException e) {
			DiagnosticLogger.getInstance(VTapServerRequestHandler.getContext(handler)).log("*** VGException: getDeviceList:"+e.getMessage(), true);
			VTapServerRequestHandler.getLogger().logError("VTapServerRequestHandler", "Init     ","getDeviceList - *** VGException: "	+ e.getMessage(), true);
			// Only this exception message replaces the list with a fixed code; other VGException
			// messages keep the preset.
			if("20080".equals(e.getMessage())){ 
				VTapServerRequestHandler.setDeviceList(handler, "41132");
			}
		}
	}
}
