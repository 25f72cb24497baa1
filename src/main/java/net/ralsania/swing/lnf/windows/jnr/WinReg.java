package net.ralsania.swing.lnf.windows.jnr;

/**
 * Constants used by {@link Advapi32} / {@link Kernel32} calls in
 * {@code WindowsOsThemeWatcher}.
 *
 * <p>{@code HKEY_CURRENT_USER} is a {@code long} so the sentinel
 * {@code 0x80000001} is not sign-extended when passed to
 * {@link jnr.ffi.Pointer#wrap(jnr.ffi.Runtime, long)}.
 */
public final class WinReg {

    /**
     * Constants only, and each value must match the Windows headers. REG_NOTIFY_CHANGE_LAST_SET
     * and REG_DWORD are both 4 but belong to different parameters. INFINITE and WAIT_FAILED share
     * 0xFFFFFFFF, which is -1 as a Java int. A wait result of -1 therefore means failure, never a
     * handle index.
     */
    private WinReg() {
    }

    /** {@code HKEY_CURRENT_USER} sentinel value used by Windows. */
    public static final long HKEY_CURRENT_USER = 0x80000001L;

    /** {@code KEY_QUERY_VALUE} access-mask bit. */
    public static final int KEY_QUERY_VALUE = 0x0001;

    /** {@code KEY_NOTIFY} access-mask bit. */
    public static final int KEY_NOTIFY = 0x0010;

    /** {@code REG_NOTIFY_CHANGE_LAST_SET} notify-filter bit. */
    public static final int REG_NOTIFY_CHANGE_LAST_SET = 0x00000004;

    /** {@code REG_DWORD} type tag. */
    public static final int REG_DWORD = 0x00000004;

    /** Success return code. */
    public static final int ERROR_SUCCESS = 0;

    /** {@code ERROR_FILE_NOT_FOUND} — value-not-present indicator. */
    public static final int ERROR_FILE_NOT_FOUND = 2;

    /** {@code ERROR_ACCESS_DENIED} — handle lacks the bits we need. */
    public static final int ERROR_ACCESS_DENIED = 5;

    /** {@code WAIT_OBJECT_0} — first signaled handle in an array. */
    public static final int WAIT_OBJECT_0 = 0x00000000;

    /** {@code INFINITE} timeout sentinel for {@code WaitForMultipleObjects}. */
    public static final int INFINITE = 0xFFFFFFFF;

    /** {@code WAIT_FAILED} constant — distinguishes failure from signaled index. */
    public static final int WAIT_FAILED = 0xFFFFFFFF;

    /** Registry subkey holding the personalization settings. */
    public static final String PERSONALIZE_KEY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";

    /** Value name we read/watch on {@link #PERSONALIZE_KEY_PATH}. {@code DWORD == 0} = Dark, otherwise Light. */
    public static final String APPS_USE_LIGHT_THEME_VALUE = "AppsUseLightTheme";
}
