// Stand-in for com.huawei.hms.support.api.client.Status (HMS Core SDK, not served here):
// the result code and message an ApiException carries.
package com.huawei.hms.support.api.client;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
