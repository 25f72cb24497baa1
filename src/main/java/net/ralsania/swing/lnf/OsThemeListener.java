package net.ralsania.swing.lnf;

/**
 * Callback invoked when the OS light/dark theme flips.
 */
@FunctionalInterface
public interface OsThemeListener {

    /**
     * Called after the OS theme transitions to {@code aTheme}.
     * Not fired for transitions to {@link OsTheme#UNKNOWN}.
     */
    void onThemeChanged(OsTheme aTheme);

}
