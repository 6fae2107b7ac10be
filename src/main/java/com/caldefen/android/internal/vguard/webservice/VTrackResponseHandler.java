package com.caldefen.android.internal.vguard.webservice;

/**
 * Receives the body of each report-server reply, one method per endpoint.
 */
public interface VTrackResponseHandler {
    void onApplicationResponse(String response);

    void onFirmwareResponse(String response);

    void onProfileResponse(String response);

    void onSignatureResponse(String response);

    void onStacktraceResponse(String response);

    void onThreatReportResponse(String response);
}
