// Stand-in for com.huawei.hms.common.ApiException (HMS Core SDK, not served here).
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
    }
}
