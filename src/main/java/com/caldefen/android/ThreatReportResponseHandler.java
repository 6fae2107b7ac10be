/*
 * Removes its bound HttpRequest through the DatabaseHandler once the threat-report response
 * arrives, treating that reply as completion of the queued request; the other callbacks do
 * nothing. The service, store and request come in through the constructor and stay fixed, so one
 * instance belongs to one request. ApplicationResponseHandler and StacktraceResponseHandler use
 * the same pattern, each reacting to a different response kind.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.HttpRequest;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;

public final class ThreatReportResponseHandler implements VTrackResponseHandler {
    private static final byte[] encodedStrings = {2, -41, 80, 102, -2, -28, 21, -3, 6, -14, 18, 0, -4, -14, -20, 18, 13, -4, -2, -2, 4, -15, -2, -46, 46, -1, -5, -4, -7, -3, 18, -12, 5, -2, -29, 18, 13, -4, -2, -2, 4, -15, 33, -4, -13, 1, 13, -1, -44, 43, -1, -5, -31, 18, 11, 3, -17, 13, 0, -44, 36, 5, -16, 8, 5, -34, 17, 12, 3, -14, -7, 1, -2, -31, 33, -4, -10, 2, 2, -8, -20, 18, 13, -4, -2, -2, 4, -15, -2, -41, 34, 8, -6, 9, -23, 16, -14, -20, 18, 13, -4, -2, -2, 4, -15, -2, -28, 32, -20, 1, 7, 8, -3, -18, 1, 1, -20, 18, 13, -4, -2, -2, 4, -15, -2, -27, 19, 9, -14, -5, 18, -35, 18, 10, -2, 2, 1, -35, 18, 13, -4, -2, -2, 4, -15};
    /**
     * The store the request is deleted from; it is dereferenced only in onThreatReportResponse.
     */
    private DatabaseHandler databaseHandler;
    private HttpRequest httpRequest;
    private ProcessHttpRequestIntentService intentService;

    /**
     * Nothing is validated here; a null argument appears as a NullPointerException in the
     * threat-report callback.
     */
    public ThreatReportResponseHandler(ProcessHttpRequestIntentService processHttpRequestIntentService, DatabaseHandler databaseHandler, HttpRequest httpRequest) {
        this.intentService = processHttpRequestIntentService;
        this.databaseHandler = databaseHandler;
        this.httpRequest = httpRequest;
    }

    /**
     * Other response kinds reach these empty bodies and leave the request stored.
     */
    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onApplicationResponse(String response) {
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onFirmwareResponse(String response) {
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onProfileResponse(String response) {
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onSignatureResponse(String response) {
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onStacktraceResponse(String response) {
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onThreatReportResponse(String response) {
        // The response body is not parsed, so even an empty or null reply deletes the request.
        this.databaseHandler.removeRequest(this.httpRequest);
    }
}
