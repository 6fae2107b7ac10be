/*
 * Decides once, at class load, whether the JVM is 64-bit, using the sun.arch.data.model property
 * and falling back to os.arch when it is absent.
 */
package com.github.lorvalor.cuckoofilter4j;

public final class Constants {
    private Constants() {}

    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final boolean JRE_IS_64BIT;

    static {

        String datamodel = System.getProperty("sun.arch.data.model");
        if (datamodel != null) {
            JRE_IS_64BIT = datamodel.contains("64");
        } else {
            // A missing os.arch property yields false.
            JRE_IS_64BIT = OS_ARCH != null && OS_ARCH.contains("64");
        }
    }
}
