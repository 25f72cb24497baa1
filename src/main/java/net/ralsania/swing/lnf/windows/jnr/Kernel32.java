package net.ralsania.swing.lnf.windows.jnr;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;

import org.jspecify.annotations.Nullable;

/**
 * JNR FFI binding to the small subset of Windows {@code kernel32.dll}
 * we use for the registry-watch path: {@code CreateEventW}, the wait
 * primitives, and {@code CloseHandle}.
 */
public interface Kernel32 {

    /**
     * Loads {@code kernel32.dll}.
     *
     * @return the bound kernel32 interface
     * @throws UnsatisfiedLinkError when the DLL cannot be loaded
     */
    static Kernel32 load() {
        // Loaded separately from advapi32 but with the same eager binding, so every declared
        // function must be exported under exactly this name. WindowsOsThemeWatcher loads both in
        // one try block. If this throws, both bindings stay null and the watcher is inactive.
        // WaitForMultipleObjects takes int -1 for INFINITE, which is the same bit pattern as
        // 0xFFFFFFFF.
        return LibraryLoader.create(Kernel32.class)
                .failImmediately()
                .load("kernel32");
    }

    /**
     * Creates an event object.
     *
     * @param aSecurityAttributes LPSECURITY_ATTRIBUTES — pass NULL for
     *                            default
     * @param aManualReset        TRUE → manual-reset event;
     *                            FALSE → auto-reset
     * @param aInitialState       TRUE → initially signaled
     * @param aName               LPCWSTR — pass NULL for anonymous
     *                            event
     * @return event handle, or {@code null} (NULL) on failure
     */
    @Nullable
    Pointer CreateEventW(
            @Nullable Pointer aSecurityAttributes,
            boolean aManualReset,
            boolean aInitialState,
            byte @Nullable [] aName);

    /**
     * Signals an event.
     *
     * @param aEvent the event handle
     * @return TRUE on success
     */
    boolean SetEvent(@In Pointer aEvent);

    /**
     * Waits until one / any / all of {@code aHandles} are signaled,
     * or {@code aTimeoutMs} elapses.
     *
     * @param aCount     number of handles in {@code aHandles}
     * @param aHandles   packed handle array
     * @param aWaitAll   TRUE → wait until ALL signaled; FALSE → wait
     *                   until ANY signals
     * @param aTimeoutMs timeout (use {@code -1} for INFINITE)
     * @return {@code WAIT_OBJECT_0 + n} when handle n is signaled, or
     *         {@link WinReg#WAIT_FAILED}
     */
    int WaitForMultipleObjects(int aCount, @In Pointer aHandles, boolean aWaitAll, int aTimeoutMs);

    /**
     * Closes a handle returned by {@link #CreateEventW}.
     *
     * @param aObject handle
     * @return TRUE on success
     */
    boolean CloseHandle(@In Pointer aObject);
}
