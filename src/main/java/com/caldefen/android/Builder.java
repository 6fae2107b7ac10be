/*
 * A mutable, chainable builder that holds a Context and five option fields. Every setter stores
 * its argument and returns the same instance, and build hands the builder to a ScanConfig
 * constructor.
 */
package com.caldefen.android;

import android.content.Context;

public class Builder {
    public final Context context;
    public boolean enabled;
    /**
     * The text options start as empty strings and the numeric options start at zero, so any option
     * that is never set still has a usable value.
     */
    public String message = "";
    public int maxRetries = 0;
    public int timeout = 0;
    public String suffix = "";

    public Builder(Context context) {
        this.context = context;
    }

    public ScanConfig build() {
        // The (byte) 0 argument only picks the ScanConfig constructor that takes a Builder. Which
        // fields it reads is decided there.
        return new ScanConfig(this, (byte) 0);
    }

    public Builder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public Builder setMessage(String message) {
        this.message = message;
        return this;
    }

    public Builder setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public Builder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Builder setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }
}
