package net.ralsania.swing.lnf.macos;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import jnr.ffi.Pointer;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeListener;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.macos.jnr.CFNotificationCallback;
import net.ralsania.swing.lnf.macos.jnr.CoreFoundation;

import org.jspecify.annotations.Nullable;

/**
 * macOS {@link OsThemeWatcher} that subscribes to
 * {@code AppleInterfaceThemeChangedNotification} on the distributed
 * notification center. CoreFoundation is used for the subscription and for
 * reading the current theme via
 * {@code CFPreferencesCopyAppValue("AppleInterfaceStyle",
 * "kCFPreferencesAnyApplication")}.
 *
 * <p>Observer registration and removal run on the EDT. The CFString handles
 * live between construction and {@link #close()}.
 *
 * @see OsThemeWatcher
 * @see net.ralsania.swing.lnf.OsThemeWatchers#macos()
 */
public final class MacosOsThemeWatcher implements OsThemeWatcher {

    private static final System.Logger LOGGER = System.getLogger(
            MacosOsThemeWatcher.class.getName()
    );

    /**
     * Application domain passed as the {@code applicationID} argument of
     * {@code CFPreferencesCopyAppValue}.
     */
    private static final String CF_PREFS_ANY_APPLICATION =
            "kCFPreferencesAnyApplication";

    /**
     * The macOS "interface theme changed" distributed-notification name.
     */
    private static final String NOTIFICATION_NAME =
            "AppleInterfaceThemeChangedNotification";

    /**
     * {@code CFPreferencesCopyAppValue} key whose presence signals dark
     * mode. The set/unset of this key toggles between
     * {@link OsTheme#DARK} and {@link OsTheme#LIGHT}.
     */
    private static final String AQUA_DARK_STYLE_KEY = "AppleInterfaceStyle";

    /**
     * {@code kCFStringEncodingUTF8} — used with
     * {@code CFStringCreateWithCString}.
     */
    private static final int CF_STRING_ENCODING_UTF8 = 0x08000100;

    /**
     * {@code CFNotificationSuspensionBehaviorDeliverImmediately}.
     */
    private static final int CF_SUSPENSION_BEHAVIOR_DELIVER_IMMEDIATELY = 4;

    // Null when CoreFoundation failed to load.
    private final @Nullable CoreFoundation cf;

    private final List<OsThemeListener> listeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Held in a field for the watcher's lifetime so the native callback stays strongly reachable.
     * If the callback were collected, CoreFoundation would be left calling freed code.
     */
    private final CFNotificationCallback callback = this::onNotification;

    private volatile OsTheme currentTheme = OsTheme.UNKNOWN;
    private volatile boolean live;

    // CoreFoundation handles retained per watcher.
    private @Nullable Pointer center;
    /**
     * These CFStrings come from a Create function, so this watcher owns them; cleanup() releases
     * and nulls them.
     */
    private @Nullable Pointer notificationName;
    private @Nullable Pointer prefKey;
    private @Nullable Pointer appDomain;

    public MacosOsThemeWatcher() {
        this(CoreFoundation::load);
    }

    /**
     * Package-private constructor for tests that want to exercise the
     * {@link #initialize} failure branches without an osx-only load.
     * Production code path routes through {@link #MacosOsThemeWatcher()}.
     */
    MacosOsThemeWatcher(Supplier<CoreFoundation> aCoreFoundation) {
        Objects.requireNonNull(aCoreFoundation, "aCoreFoundation");

        CoreFoundation c;
        try {
            c = aCoreFoundation.get();
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to load CoreFoundation; OS theme watcher inactive: "
                               + ex.getMessage(),
                       ex);
            // With cf null, cleanup() and readTheme() return early, and close() has nothing to
            // remove.
            cf = null;
            live = false;
            return;
        }
        cf = c;

        // initialize() can fail after creating some CFStrings, and cleanup() releases whichever
        // are non-null.
        if (initialize()) {
            live = true;
        } else {
            live = false;
            cleanup();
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
        AtomicBoolean removed = new AtomicBoolean(false);
        return () -> {
            if (removed.compareAndSet(false, true)) {
                listeners.remove(aListener);
            }
        };
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        live = false;

        // Removal runs on the EDT, like registration. close() waits for it unless the caller is
        // interrupted, in which case the task still runs later.
        runOnEdt(() -> {
            // A null here means no observer was registered, since a failed initialize() has
            // already run cleanup().
            if (cf != null && center != null && notificationName != null) {
                cf.CFNotificationCenterRemoveObserver(
                    center,
                    addressOf(this),
                    notificationName,
                    null);
            }
            cleanup();
        });
    }

    private boolean initialize() {
        CoreFoundation coreFoundation = Objects.requireNonNull(cf, "cf set before initialize()");
        Pointer theCenter = coreFoundation.CFNotificationCenterGetDistributedCenter();
        // The distributed center comes from a Get function and is not owned, so cleanup() never
        // releases it.
        center = theCenter;
        if (theCenter == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "CFNotificationCenterGetDistributedCenter returned NULL; "
                               + "OS theme watcher inactive");
            return false;
        }

        Pointer theName = createCfString(NOTIFICATION_NAME);
        notificationName = theName;
        prefKey = createCfString(AQUA_DARK_STYLE_KEY);
        appDomain = createCfString(CF_PREFS_ANY_APPLICATION);
        if (theName == null || prefKey == null || appDomain == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "CFStringCreateWithCString failed; OS theme watcher inactive");
            return false;
        }

        // Read before subscribing so currentTheme is valid once live. A flip between this read and
        // registration is only seen at the next notification.
        currentTheme = readTheme();

        try {
            // runOnEdtChecked rethrows the task's failure, unlike runOnEdt, so a registration
            // error reaches this catch.
            runOnEdtChecked(() -> coreFoundation.CFNotificationCenterAddObserver(
                theCenter,
                addressOf(this),
                callback,
                theName,
                null,
                CF_SUSPENSION_BEHAVIOR_DELIVER_IMMEDIATELY));
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to register CFNotificationCenter observer; "
                               + "OS theme watcher inactive: " + ex.getMessage(),
                       ex);
            return false;
        }

        return true;
    }

    /**
     * Notification handler registered with the distributed notification
     * center. Re-reads the preference and forwards a change to listeners.
     */
    private void onNotification(Pointer aCenter,
                                Pointer aObserver,
                                Pointer aName,
                                Pointer aObject,
                                Pointer aUserInfo) {
        // Drops notifications arriving after close() has begun but before the observer is removed
        // on the EDT.
        if (closed.get()) {
            return;
        }
        // The notification carries no theme, so the preference is re-read.
        OsTheme freshly = readTheme();
        // Repeats and UNKNOWN are skipped, so listeners only see real flips.
        if (freshly != currentTheme && freshly != OsTheme.UNKNOWN) {
            currentTheme = freshly;
            // Listeners run on the thread that delivers the notification, with no EDT hop.
            fanOut(freshly);
        }
    }

    private void fanOut(OsTheme aTheme) {
        for (OsThemeListener l : listeners) {
            try {
                l.onThemeChanged(aTheme);
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.WARNING,
                           "OS theme listener threw: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Reads the current theme from CFPreferences. Returns {@link OsTheme#DARK}
     * when {@code AppleInterfaceStyle} has any value, {@link OsTheme#LIGHT}
     * when the key is unset, and {@link OsTheme#UNKNOWN} when the
     * CoreFoundation handles are missing. Synchronized with cleanup(), so a notification's read
     * never passes a released string.
     */
    private synchronized OsTheme readTheme() {
        if (cf == null || prefKey == null || appDomain == null) {
            return OsTheme.UNKNOWN;
        }
        // Copy rule: a non-null result is owned here and must be released.
        Pointer value = cf.CFPreferencesCopyAppValue(prefKey, appDomain);
        if (value == null) {
            // Key unset → Light.
            return OsTheme.LIGHT;
        }
        // Any value present means Dark; release the copied object.
        cf.CFRelease(value);
        return OsTheme.DARK;
    }

    private @Nullable Pointer createCfString(String aValue) {
        CoreFoundation coreFoundation = Objects.requireNonNull(cf, "cf set before createCfString()");
        byte[] bytes = aValue.getBytes(StandardCharsets.UTF_8);
        // CFStringCreateWithCString reads up to a NUL byte. The new array is zero-filled, so its
        // extra last byte is the terminator; "AppleInterfaceStyle" is 19 bytes and is passed as
        // 20.
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        return coreFoundation.CFStringCreateWithCString(
            null,
            terminated,
            CF_STRING_ENCODING_UTF8);
    }

    /**
     * Each released pointer is nulled so a second call cannot release it twice. Afterwards
     * readTheme() returns UNKNOWN.
     */
    private synchronized void cleanup() {
        if (cf == null) {
            return;
        }
        if (notificationName != null) {
            cf.CFRelease(notificationName);
            notificationName = null;
        }
        if (prefKey != null) {
            cf.CFRelease(prefKey);
            prefKey = null;
        }
        if (appDomain != null) {
            cf.CFRelease(appDomain);
            appDomain = null;
        }
    }

    /**
     * Returns a {@link Pointer} used as an opaque per-instance observer token.
     * We use the identity hash; CFNotificationCenter matches it again during
     * unregister, so the <em>exact</em> address does not matter — only
     * stability across the add/remove pair.
     */
    private Pointer addressOf(Object aRef) {
        CoreFoundation coreFoundation = Objects.requireNonNull(cf, "cf set before addressOf()");
        return Pointer.wrap(jnr.ffi.Runtime.getRuntime(coreFoundation),
                            System.identityHashCode(aRef));
    }

    /**
     * Used for teardown: interruption and task exceptions are logged and never thrown.
     */
    private static void runOnEdt(Runnable aTask) {
        if (SwingUtilities.isEventDispatchThread()) {
            aTask.run();
        } else {
            // Best-effort teardown: failures are logged and swallowed.
            try {
                SwingUtilities.invokeAndWait(aTask);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored; the queued task may still run later on the EDT.
                Thread.currentThread().interrupt();
                LOGGER.log(System.Logger.Level.DEBUG,
                           "Interrupted hopping to EDT: " + ex.getMessage(), ex);
            } catch (InvocationTargetException ex) {
                LOGGER.log(System.Logger.Level.DEBUG,
                           "EDT task threw: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Used for registration: runs inline when already on the EDT, otherwise waits and turns
     * failures into exceptions the caller can catch.
     */
    private static void runOnEdtChecked(Runnable aTask) {
        if (SwingUtilities.isEventDispatchThread()) {
            aTask.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(aTask);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                "Interrupted while running task on EDT", ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) {
                // The task's own exception is rethrown unchanged, with the EDT wrapper attached
                // for context.
                re.addSuppressed(ex);
                throw re;
            }
            // Errors and checked throwables from the task become IllegalStateException, so
            // initialize()'s RuntimeException catch still handles them.
            throw new IllegalStateException("EDT task failed", cause);
        }
    }

}
