/*
 * Watches the per-user AppsUseLightTheme registry value and reports Light/Dark changes to
 * registered listeners. The constructor loads the advapi32 and kernel32 bindings through
 * suppliers, then initialize() opens the key and creates a change event and a stop event.
 * readTheme() seeds currentTheme, and a daemon thread then runs watchLoop, which re-arms the
 * registry notification, waits for either event, re-reads the value and calls fanOut on that
 * thread. close() sets the closed flag, signals the stop event, joins the worker for up to a
 * second and releases the handles through cleanupHandles. If loading or initialization fails, the
 * watcher stays not live and reports UNKNOWN.
 */
package net.ralsania.swing.lnf.windows;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import jnr.ffi.Memory;
import jnr.ffi.Pointer;
import jnr.ffi.byref.IntByReference;
import jnr.ffi.byref.PointerByReference;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeListener;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.windows.jnr.Advapi32;
import net.ralsania.swing.lnf.windows.jnr.Kernel32;
import net.ralsania.swing.lnf.windows.jnr.Wide;
import net.ralsania.swing.lnf.windows.jnr.WinReg;

import org.jspecify.annotations.Nullable;

/**
 * Windows {@link OsThemeWatcher} backed by a worker thread parked on
 * {@code RegNotifyChangeKeyValue}.
 *
 * <p>Lifecycle:
 *
 * <ol>
 *   <li>Open the
 *       {@code HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize}
 *       key for {@code KEY_NOTIFY | KEY_QUERY_VALUE}.</li>
 *   <li>Create two auto-reset / manual-reset events:
 *       {@code hChange} (fired on registry change) and
 *       {@code hStop} (fired by {@link #close()}).</li>
 *   <li>Read the current {@code AppsUseLightTheme} value to seed
 *       {@link #currentTheme()}.</li>
 *   <li>Worker thread loop:
 *       {@code RegNotifyChangeKeyValue(hKey, FALSE,
 *       REG_NOTIFY_CHANGE_LAST_SET, hChange, TRUE)} (re-armed each
 *       iteration because Windows one-shots the event), then
 *       {@code WaitForMultipleObjects([hChange, hStop], INFINITE)}.
 *       On {@code WAIT_OBJECT_0+0} read the value, fire listeners if
 *       it changed. On {@code WAIT_OBJECT_0+1} (stop signaled) exit
 *       the loop.</li>
 * </ol>
 *
 * <p>Registry semantics: {@code AppsUseLightTheme == DWORD 0} = Dark
 * Mode; any other DWORD value = Light Mode.
 */
public final class WindowsOsThemeWatcher implements OsThemeWatcher {

    private static final System.Logger LOGGER = System.getLogger(WindowsOsThemeWatcher.class.getName());
    /**
     * Copy-on-write, so fanOut on the worker thread iterates a snapshot while other threads add or
     * remove listeners; a change made during a fan-out only affects later passes.
     */
    private final List<OsThemeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set once by close(); watchLoop reads it at the top of each pass and again after each wait.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final @Nullable Advapi32 advapi32;
    private final @Nullable Kernel32 kernel32;
    private final jnr.ffi.@Nullable Runtime runtime;
    /**
     * Written by the constructor and the worker thread and read from any thread, hence volatile.
     * It stays UNKNOWN when the watcher never becomes live.
     */
    private volatile OsTheme currentTheme = OsTheme.UNKNOWN;
    /**
     * Cleared by close() and by watchLoop when a native call fails, so it can drop to false while
     * the object is still in use.
     */
    private volatile boolean live;
    /**
     * Each handle is non-null only after initialize() creates it and until cleanupHandles closes
     * it and nulls it.
     */
    private @Nullable Pointer hKey;
    private @Nullable Pointer hChangeEvent;
    private @Nullable Pointer hStopEvent;
    private @Nullable Thread watcherThread;

    /**
     * Creates a watcher using the default advapi32 / kernel32 loaders.
     */
    public WindowsOsThemeWatcher() {
        this(Advapi32::load, Kernel32::load);
    }

    /**
     * Creates a watcher using caller-supplied SPI loaders.
     *
     * @param aAdvapi32Supplier loader for the advapi32 binding
     * @param aKernel32Supplier loader for the kernel32 binding
     */
    WindowsOsThemeWatcher(
            Supplier<Advapi32> aAdvapi32Supplier,
            Supplier<Kernel32> aKernel32Supplier) {
        Objects.requireNonNull(aAdvapi32Supplier, "aAdvapi32Supplier");
        Objects.requireNonNull(aKernel32Supplier, "aKernel32Supplier");
        Advapi32 lAdvapi32;
        Kernel32 lKernel32;
        try {
            // Either supplier may throw, for example an UnsatisfiedLinkError from
            // failImmediately(); both failures land in the catch below.
            lAdvapi32 = aAdvapi32Supplier.get();
            lKernel32 = aKernel32Supplier.get();
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Failed to load advapi32/kernel32; OS theme watcher inactive: " + ex.getMessage(),
                    ex);
            // Every final field must be assigned before this early return, so the native fields
            // are set to null here.
            this.advapi32 = null;
            this.kernel32 = null;
            this.runtime = null;
            this.live = false;
            return;
        }
        this.advapi32 = lAdvapi32;
        this.kernel32 = lKernel32;
        // The runtime comes from the advapi32 binding and is used to wrap HKEY_CURRENT_USER and to
        // size the handle array.
        this.runtime = jnr.ffi.Runtime.getRuntime(lAdvapi32);
        // The order matters: readTheme needs the hKey opened by initialize(), and currentTheme
        // must be seeded before the thread starts because watchLoop compares fresh reads against
        // it.
        if (initialize()) {
            this.live = true;
            this.currentTheme = readTheme();
            startWatcherThread();
        } else {
            this.live = false;
            // Initialization can fail part-way, for example with the key open but one event
            // missing, so whatever was created is released here.
            cleanupHandles();
        }
    }

    @Override
    public OsTheme currentTheme() {
        return currentTheme;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public AutoCloseable addListener(OsThemeListener aListener) {
        Objects.requireNonNull(aListener, "aListener");
        listeners.add(aListener);
        // The per-registration flag makes the returned handle idempotent: closing it a second time
        // does not remove anything.
        var removed = new AtomicBoolean(false);
        return () -> {
            if (removed.compareAndSet(false, true)) {
                listeners.remove(aListener);
            }
        };
    }

    @Override
    public void close() {
        // Only the first caller proceeds, so handles are never signaled or closed twice.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        live = false;
        // Signal the wait thread to exit cleanly.
        if (hStopEvent != null && kernel32 != null) {
            // The stop event is manual-reset, so it stays signaled. A worker that is busy reading
            // the value still sees it on its next wait.
            kernel32.SetEvent(hStopEvent);
        }
        var t = watcherThread;
        if (t != null) {
            try {
                // The join is bounded. After 1000 ms cleanupHandles runs whether or not the worker
                // has exited.
                t.join(1000);
            } catch (InterruptedException ex) {
                // This restores the interrupt status; cleanup still runs afterwards.
                Thread.currentThread().interrupt();
            }
        }
        cleanupHandles();
    }

    // =====================================================================
    // Internals
    // =====================================================================

    private boolean initialize() {
        // These checks only narrow the nullable fields. The constructor calls this method only
        // after assigning all three.
        jnr.ffi.Runtime lRuntime = Objects.requireNonNull(runtime, "runtime set before initialize()");
        Advapi32 lAdvapi32 = Objects.requireNonNull(advapi32, "advapi32 set before initialize()");
        Kernel32 lKernel32 = Objects.requireNonNull(kernel32, "kernel32 set before initialize()");

        // Open HKCU\Software\Microsoft\Windows\CurrentVersion\Themes\Personalize
        Pointer lHkcu = Pointer.wrap(lRuntime, WinReg.HKEY_CURRENT_USER);
        PointerByReference lKeyRef = new PointerByReference();
        int lRet = lAdvapi32.RegOpenKeyExW(
                lHkcu,
                Wide.toBytes(WinReg.PERSONALIZE_KEY_PATH),
                0,
                WinReg.KEY_NOTIFY | WinReg.KEY_QUERY_VALUE,
                lKeyRef);
        // On failure hKey stays null, so cleanupHandles has nothing to close for the key.
        if (lRet != WinReg.ERROR_SUCCESS) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "RegOpenKeyExW({0}) failed with code {1}; OS theme watcher inactive",
                    WinReg.PERSONALIZE_KEY_PATH,
                    lRet);
            return false;
        }
        hKey = lKeyRef.getValue();

        // Auto-reset event for registry change; NULL name.
        hChangeEvent = lKernel32.CreateEventW(null, false, false, null);
        // Manual-reset event we signal on close.
        hStopEvent = lKernel32.CreateEventW(null, true, false, null);
        // If only one CreateEventW call succeeded, its handle is still stored, and the
        // constructor's cleanupHandles call closes it.
        if (hChangeEvent == null || hStopEvent == null) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "CreateEventW failed; OS theme watcher inactive (change={0}, stop={1})",
                    hChangeEvent,
                    hStopEvent);
            return false;
        }
        return true;
    }

    private void startWatcherThread() {
        watcherThread = new Thread(this::watchLoop, "OsThemeWatcher-Win");
        watcherThread.setDaemon(true);
        watcherThread.start();
    }

    private void watchLoop() {
        jnr.ffi.Runtime lRuntime = Objects.requireNonNull(runtime, "runtime set before watchLoop()");
        Advapi32 lAdvapi32 = Objects.requireNonNull(advapi32, "advapi32 set before watchLoop()");
        Kernel32 lKernel32 = Objects.requireNonNull(kernel32, "kernel32 set before watchLoop()");
        Pointer lHKey = Objects.requireNonNull(hKey, "hKey set before watchLoop()");
        Pointer lHChangeEvent = Objects.requireNonNull(hChangeEvent, "hChangeEvent set before watchLoop()");
        Pointer lHStopEvent = Objects.requireNonNull(hStopEvent, "hStopEvent set before watchLoop()");

        // Pre-allocate a 2-element handle array.
        int lHandleSize = lRuntime.addressSize();
        // The array holds two pointer-width handles: 16 bytes on a 64-bit runtime, 8 on a 32-bit
        // one. The change event sits at index 0 and the stop event at index 1, matching the
        // WAIT_OBJECT_0 + index results checked below.
        Pointer lHandles = Memory.allocateDirect(lRuntime, lHandleSize * 2L);
        if (lHandleSize == 8) {
            lHandles.putLong(0L, lHChangeEvent.address());
            lHandles.putLong(lHandleSize, lHStopEvent.address());
        } else {
            // On a 32-bit runtime each address fits in an int, so it is stored as one.
            lHandles.putInt(0L, (int) lHChangeEvent.address());
            lHandles.putInt(lHandleSize, (int) lHStopEvent.address());
        }

        while (!closed.get()) {
            // The watch fires only once, so it must be re-armed on every pass or only the first
            // change would be seen. The asynchronous flag makes the call return at once and signal
            // hChangeEvent later.
            int lRet = lAdvapi32.RegNotifyChangeKeyValue(
                    lHKey,
                    false,
                    WinReg.REG_NOTIFY_CHANGE_LAST_SET,
                    lHChangeEvent,
                    true);
            if (lRet != WinReg.ERROR_SUCCESS) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "RegNotifyChangeKeyValue failed with code {0}; OS theme watcher exiting",
                        lRet);
                live = false;
                return;
            }

            // Park on change-or-stop.
            int lWait = lKernel32.WaitForMultipleObjects(2, lHandles, false, WinReg.INFINITE);
            // closed is checked first, so a change that arrives together with the stop signal
            // still leads to an exit.
            if (closed.get() || lWait == WinReg.WAIT_OBJECT_0 + 1) {
                return;
            }
            // Any other result, such as WAIT_FAILED, ends the thread and marks the watcher not
            // live.
            if (lWait != WinReg.WAIT_OBJECT_0) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "WaitForMultipleObjects returned unexpected code {0}; OS theme watcher exiting",
                        lWait);
                live = false;
                return;
            }

            // Re-read the value; only fan out on change.
            OsTheme lFreshly = readTheme();
            // A change to some other value under the key yields the same theme, and a failed read
            // yields UNKNOWN. Neither notifies listeners; UNKNOWN keeps the last known theme.
            if (lFreshly == currentTheme || lFreshly == OsTheme.UNKNOWN) {
                continue;
            }
            currentTheme = lFreshly;
            fanOut(lFreshly);
        }
    }

    /**
     * This runs on the worker thread. A listener that throws is logged, and the remaining
     * listeners are still called.
     */
    private void fanOut(OsTheme aTheme) {
        for (OsThemeListener lListener : listeners) {
            try {
                lListener.onThemeChanged(aTheme);
            } catch (RuntimeException ex) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "OS theme listener threw: " + ex.getMessage(),
                        ex);
            }
        }
    }

    /**
     * Reads {@code AppsUseLightTheme} from the cached
     * {@code Personalize} key. Returns
     * {@link OsTheme#DARK} for {@code DWORD == 0} and
     * {@link OsTheme#LIGHT} for any other DWORD value; returns
     * {@link OsTheme#UNKNOWN} for any other type / missing value.
     */
    private OsTheme readTheme() {
        // The fields are copied into locals so the null check and the call use the same values.
        Pointer lKey = hKey;
        Advapi32 lAdvapi32 = advapi32;
        if (lKey == null || lAdvapi32 == null) {
            return OsTheme.UNKNOWN;
        }
        // The buffer holds exactly one DWORD. lDataSize goes in as the capacity and comes back as
        // the byte count written.
        byte[] lData = new byte[4];
        IntByReference lType = new IntByReference();
        IntByReference lDataSize = new IntByReference(lData.length);
        int lRet = lAdvapi32.RegQueryValueExW(
                lKey,
                Wide.toBytes(WinReg.APPS_USE_LIGHT_THEME_VALUE),
                null,
                lType,
                lData,
                lDataSize);
        // A missing value, a type other than REG_DWORD, or fewer than 4 bytes all count as
        // unknown.
        if (lRet != WinReg.ERROR_SUCCESS
                || lType.getValue() != WinReg.REG_DWORD
                || lDataSize.getValue() < 4) {
            LOGGER.log(
                    System.Logger.Level.DEBUG,
                    "RegQueryValueExW({0}) rc={1} type={2} size={3}",
                    WinReg.APPS_USE_LIGHT_THEME_VALUE,
                    lRet,
                    lType.getValue(),
                    lDataSize.getValue());
            return OsTheme.UNKNOWN;
        }
        // Little-endian DWORD; bytes[0] is LSB.
        int lVal =
                (lData[0] & 0xFF) | ((lData[1] & 0xFF) << 8) | ((lData[2] & 0xFF) << 16) | ((lData[3] & 0xFF) << 24);
        // For example, bytes 01 00 00 00 assemble to 1, which gives LIGHT, and 00 00 00 00 gives
        // DARK.
        return lVal == 0 ? OsTheme.DARK : OsTheme.LIGHT;
    }

    /**
     * This is called from the constructor's failure path and from close(). Each handle is nulled
     * after closing, so a repeat call skips it.
     */
    private void cleanupHandles() {
        if (hKey != null && advapi32 != null) {
            advapi32.RegCloseKey(hKey);
            hKey = null;
        }
        if (hChangeEvent != null && kernel32 != null) {
            kernel32.CloseHandle(hChangeEvent);
            hChangeEvent = null;
        }
        if (hStopEvent != null && kernel32 != null) {
            kernel32.CloseHandle(hStopEvent);
            hStopEvent = null;
        }
    }
}
