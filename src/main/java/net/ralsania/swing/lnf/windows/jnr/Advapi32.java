package net.ralsania.swing.lnf.windows.jnr;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;
import jnr.ffi.byref.IntByReference;
import jnr.ffi.byref.PointerByReference;

import org.jspecify.annotations.Nullable;

/**
 * JNR FFI binding to the registry-related subset of Windows
 * {@code advapi32.dll}.
 *
 * <p>Coverage:
 *
 * <ul>
 *   <li>{@link #RegOpenKeyExW} — open the
 *       {@code HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize}
 *       key. {@code KEY_NOTIFY} is set on the access mask.</li>
 *   <li>{@link #RegQueryValueExW} — read {@code AppsUseLightTheme}.
 *       DWORD = 0 means Dark Mode; any other value means Light.</li>
 *   <li>{@link #RegNotifyChangeKeyValue} — re-arm the change-watch.
 *       Signals the supplied event whenever the watched subkey
 *       changes, one-shot — caller must re-arm.</li>
 *   <li>{@link #RegCloseKey} — release the open key handle.</li>
 * </ul>
 *
 * <p>Wide-char ({@code W}-suffixed) variants are used so path strings
 * round-trip with non-ASCII characters.
 */
public interface Advapi32 {

    /**
     * Loads {@code advapi32.dll}. {@code failImmediately} forces
     * eager resolution so misconfiguration surfaces as a clean
     * {@link UnsatisfiedLinkError} at load time.
     *
     * @return the bound advapi32 interface
     * @throws UnsatisfiedLinkError when the DLL cannot be loaded
     */
    static Advapi32 load() {
        // Only the bare name "advapi32" is tried, with no fallback list. failImmediately binds
        // every method of this interface at load, so each declared name must match an export
        // exactly, including the W suffix. One misspelled or absent symbol makes the whole load
        // throw, rather than only that call failing later. The failure surfaces as
        // UnsatisfiedLinkError. WindowsOsThemeWatcher catches it as a LinkageError and then stays
        // inactive with currentTheme UNKNOWN. The W variants read NUL-terminated UTF-16LE strings,
        // so name arguments must come from Wide.toBytes. An unterminated buffer lets Windows read
        // past the intended name. HKEY arguments are Pointers, so predefined keys such as
        // HKEY_CURRENT_USER must first be wrapped with Pointer.wrap.
        return LibraryLoader.create(Advapi32.class)
                .failImmediately()
                .load("advapi32");
    }

    /**
     * Opens {@code aSubKey} under {@code aHKey}.
     *
     * <p>Wide-char ({@code W}-suffixed) variant; {@code aSubKey} is
     * a NUL-terminated UTF-16 byte sequence produced by
     * {@link Wide#toBytes(String)}.
     *
     * @param aHKey            the parent key handle (e.g.
     *                         {@link WinReg#HKEY_CURRENT_USER})
     * @param aSubKey          NUL-terminated UTF-16 subkey path
     * @param aOptions         open options (typically {@code 0})
     * @param aSamDesired      access mask — {@code KEY_NOTIFY |
     *                         KEY_QUERY_VALUE} for our use case
     * @param aPhkResult       out: opened key handle
     * @return {@code ERROR_SUCCESS} (0) on success, otherwise an
     *         {@code ERROR_*} code
     */
    int RegOpenKeyExW(
            @In Pointer aHKey,
            @In byte[] aSubKey,
            int aOptions,
            int aSamDesired,
            PointerByReference aPhkResult);

    /**
     * Reads a registry value's data.
     *
     * @param aHKey        the open key handle
     * @param aValueName   NUL-terminated UTF-16 value name (typically
     *                     built via {@link Wide#toBytes(String)})
     * @param aReserved    must be NULL
     * @param aType        out: {@code REG_*} type
     * @param aData        buffer for the value bytes
     * @param aDataSize    in/out: buffer size on input, byte count on
     *                     output
     * @return {@code ERROR_SUCCESS} (0) on success, otherwise an
     *         {@code ERROR_*} code
     */
    int RegQueryValueExW(
            @In Pointer aHKey,
            @In byte[] aValueName,
            @Nullable Pointer aReserved,
            IntByReference aType,
            byte[] aData,
            IntByReference aDataSize);

    /**
     * Re-arms a registry change-watch. The supplied event is signaled
     * (one-shot) whenever the watched subkey/value flips; the caller
     * must re-register after each notification.
     *
     * @param aHKey             the watched key handle
     * @param aWatchSubtree     {@code FALSE} for the key + its values
     *                          (subkeys filtered out)
     * @param aNotifyFilter     {@link WinReg#REG_NOTIFY_CHANGE_LAST_SET}
     * @param aEvent            the event handle to signal — owned by
     *                          the caller
     * @param aAsynchronous     {@code TRUE} so the function returns
     *                          immediately while Windows fires the
     *                          event in the background
     * @return {@code ERROR_SUCCESS} (0) on success, otherwise an
     *         {@code ERROR_*} code
     */
    int RegNotifyChangeKeyValue(
            @In Pointer aHKey,
            boolean aWatchSubtree,
            int aNotifyFilter,
            @In Pointer aEvent,
            boolean aAsynchronous);

    /**
     * Releases an open registry key handle.
     *
     * @param aHKey the open key handle
     * @return {@code ERROR_SUCCESS} (0)
     */
    int RegCloseKey(@In Pointer aHKey);
}
