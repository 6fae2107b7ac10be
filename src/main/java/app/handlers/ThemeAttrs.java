/*
 * Exposes one public static array of three fixed int values.
 */
package app.handlers;

public final class ThemeAttrs {
    public static final int[] themeAttrs = {
            2130968613,
            2130969020,
            2130969293
    };
}
