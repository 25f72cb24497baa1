package net.ralsania.swing.lnf.macos.jnr;

/**
 * Constants used by the {@code CFNotificationCenter} +
 * {@code CFPreferences} calls that the macOS {@code OsThemeWatcher} uses.
 */
public final class CF {

    /**
     * Holds constants only and is never instantiated. KCF_STRING_ENCODING_UTF8 is the aEncoding
     * for CFStringCreateWithCString, so the buffer passed with it must be NUL-terminated UTF-8.
     */
    private CF() {
    }

    /** kCFStringEncodingUTF8 — UTF-8 encoding selector. */
    public static final int KCF_STRING_ENCODING_UTF8 = 0x08000100;

    /** kCFNotificationSuspensionBehaviorDeliverImmediately. */
    public static final int KCF_NOTIFICATION_SUSPENSION_DELIVER_IMMEDIATELY = 4;

    /**
     * Distributed notification name fired by macOS when the
     * effective appearance flips between Light and Dark. The matching
     * CFPreferences domain + key
     * ({@link #PREF_KEY} / {@link #APP_DOMAIN}) returns the current
     * value — {@code "Dark"} when Dark Mode is active, {@code null}
     * (key absent) when Light Mode is active.
     */
    public static final String NOTIFICATION_NAME = "AppleInterfaceThemeChangedNotification";

    /** CFPreferences key whose value tells us the active appearance. */
    public static final String PREF_KEY = "AppleInterfaceStyle";

    /** kCFPreferencesAnyApplication — global CFPreferences domain. */
    public static final String APP_DOMAIN = "kCFPreferencesAnyApplication";
}
