package com.caldefen.android;

/**
 * A callback interface
 */
public interface Callback {
    
    /**
     * Notifies that the process has begun
     */
    public void onStart();
    
    /**
     * Notifies that the process has finished
     */
    public void onFinish();
    
    /**
     * Reports the progress of the process
     *
     * @param percentage progress value
     */
    public void onProgress(int percentage);
    
}
