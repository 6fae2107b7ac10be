/*
 * Process-wide atomic counter that gives each posted notification a distinct id.
 */
package app.push;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCounter {
    public static final AtomicInteger counter = new AtomicInteger(0);
}
