package net.ralsania.swing.lnf;

/**
 * Tri-state representation of the host OS's light/dark preference.
 */
public enum OsTheme {
    LIGHT,
    DARK,
    /**
     * Light or dark could not be determined; listeners never receive this value.
     */
    UNKNOWN
}
