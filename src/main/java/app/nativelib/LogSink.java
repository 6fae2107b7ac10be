/*
 * Single-method sink that receives log messages as plain strings.
 */
package app.nativelib;

public interface LogSink {

    public void log(String message);
}
