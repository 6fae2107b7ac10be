package com.caldefen.android.secure.net;

import java.util.List;
import java.util.Map;

/**
 * One HTTP reply as NetworkClient reads it: status code, body bytes and header fields.
 */
public final class Response {
    public int responseCode;
    public byte[] response;
    public Map<String, List<String>> headers;
}
