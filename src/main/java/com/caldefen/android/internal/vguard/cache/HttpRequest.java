package com.caldefen.android.internal.vguard.cache;

/**
 * One queued request to the report server: its type (which endpoint), body and HTTP method.
 * DatabaseHandler keeps the queue that ProcessHttpRequestIntentService drains.
 */
public final class HttpRequest {
    public long id;
    public String type;
    public String payload;
    public int method;

    public HttpRequest(String type, String payload, int method) {
        this.type = type;
        this.payload = payload;
        this.method = method;
    }

    public enum HttpMethod {
        GET(0),
        POST(1),
        PUT(2);

        private final int index;

        HttpMethod(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
