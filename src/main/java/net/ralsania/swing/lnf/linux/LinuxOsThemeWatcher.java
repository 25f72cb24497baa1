/*
 * Tracks the desktop's light/dark preference through the XDG portal on the session D-Bus and
 * pushes changes to Swing listeners. The constructor opens a connection, gets a Settings proxy,
 * reads the color-scheme once into currentTheme, then registers a SettingChanged handler; live
 * becomes true only if all four steps succeed. Signals arrive on a dbus-java thread, update the
 * cached theme there, and are fanned out to listeners on the EDT. close stops signal handling,
 * detaches the handler and closes the connection, once.
 */
package net.ralsania.swing.lnf.linux;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeListener;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.linux.dbus.PortalSettings;
import net.ralsania.swing.lnf.linux.dbus.PortalSettings.SettingChanged;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusSigHandler;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;
import org.jspecify.annotations.Nullable;

/**
 * {@link OsThemeWatcher} backed by the XDG Desktop Portal
 * {@code org.freedesktop.portal.Settings} interface on the user-session D-Bus.
 * Reads the {@code org.freedesktop.appearance / color-scheme} key and
 * subscribes to the {@code SettingChanged} signal via dbus-java.
 *
 * <p>Degrades to {@link #isLive() false} when the session bus or the portal
 * setting is unavailable.
 *
 * @see OsThemeWatcher
 * @see net.ralsania.swing.lnf.OsThemeWatchers#linux()
 */
public final class LinuxOsThemeWatcher implements OsThemeWatcher {

    private static final System.Logger LOGGER = System.getLogger(
            LinuxOsThemeWatcher.class.getName()
    );

    /**
     * The service and object path locate the portal proxy; the namespace and key are used for the
     * initial Read and to filter incoming signals.
     */
    private static final String SERVICE = "org.freedesktop.portal.Desktop";
    private static final String PATH = "/org/freedesktop/portal/desktop";
    private static final String NAMESPACE = "org.freedesktop.appearance";
    private static final String KEY = "color-scheme";

    /**
     * Copy-on-write lets fanOut iterate on the EDT while other threads add or remove listeners.
     */
    private final List<OsThemeListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Volatile because the signal thread writes it while currentTheme() may be read from any
     * thread.
     */
    private volatile OsTheme currentTheme = OsTheme.UNKNOWN;
    private volatile boolean live;

    /**
     * Stays null if the connection never opened, and is reset to null by closeConnectionQuietly.
     */
    private @Nullable DBusConnection connection;
    private @Nullable DBusSigHandler<SettingChanged> sigHandler;

    public LinuxOsThemeWatcher() {
        this(() -> DBusConnectionBuilder.forSessionBus().build());
    }

    /**
     * Each failing step logs, releases the connection if one was opened, and returns early,
     * leaving live false and the theme UNKNOWN or the value already read.
     */
    LinuxOsThemeWatcher(DBusConnectionSupplier aConnectionSupplier) {
        Objects.requireNonNull(aConnectionSupplier, "aConnectionSupplier");

        DBusConnection c;
        try {
            c = aConnectionSupplier.get();
        } catch (DBusException | RuntimeException | LinkageError ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to open D-Bus session connection; OS theme watcher inactive: "
                               + ex.getMessage(),
                       ex);
            live = false;
            return;
        }
        connection = c;

        PortalSettings proxy;
        try {
            proxy = c.getRemoteObject(SERVICE, PATH, PortalSettings.class, false);
        } catch (DBusException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to obtain XDG portal Settings proxy; OS theme watcher inactive: "
                               + ex.getMessage(),
                       ex);
            closeConnectionQuietly();
            live = false;
            return;
        }

        try {
            // Read declares no checked exception, so a portal without this key surfaces as a
            // RuntimeException here.
            currentTheme = decodeColorScheme(proxy.Read(NAMESPACE, KEY));
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "XDG portal does not expose appearance/color-scheme; OS theme watcher inactive: "
                               + ex.getMessage(),
                       ex);
            closeConnectionQuietly();
            live = false;
            return;
        }

        // Kept in a field so close passes the same handler instance to removeSigHandler.
        sigHandler = this::onSettingChanged;
        try {
            c.addSigHandler(SettingChanged.class, sigHandler);
        } catch (DBusException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to register SettingChanged signal handler; OS theme watcher inactive: "
                               + ex.getMessage(),
                       ex);
            sigHandler = null;
            closeConnectionQuietly();
            live = false;
            return;
        }

        live = true;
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
        // Per-handle flag: closing a handle twice removes at most one occurrence, so a listener
        // added twice keeps its other registration.
        AtomicBoolean removed = new AtomicBoolean(false);
        return () -> {
            if (removed.compareAndSet(false, true)) {
                listeners.remove(aListener);
            }
        };
    }

    @Override
    public void close() {
        // Only the first caller proceeds; later calls return without touching the connection.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        live = false;
        // The handler is detached while the connection is still open, before
        // closeConnectionQuietly releases it.
        if (connection != null && sigHandler != null) {
            try {
                connection.removeSigHandler(SettingChanged.class, sigHandler);
            } catch (DBusException | RuntimeException ex) {
                // Best-effort teardown; log + swallow.
                LOGGER.log(System.Logger.Level.DEBUG,
                           "removeSigHandler threw during close: " + ex.getMessage(),
                           ex);
            }
        }
        closeConnectionQuietly();
    }

    private void onSettingChanged(SettingChanged aSignal) {
        // Signals still in flight after close are dropped.
        if (closed.get()) {
            return;
        }
        // The portal emits SettingChanged for every setting, so anything other than
        // appearance/color-scheme is ignored.
        if (!NAMESPACE.equals(aSignal.getNamespace()) || !KEY.equals(aSignal.getKey())) {
            return;
        }
        OsTheme freshly = decodeColorScheme(aSignal.getValue());
        // Cache before the EDT hop so concurrent duplicates dedupe synchronously.
        if (freshly != OsTheme.UNKNOWN && freshly != currentTheme) {
            currentTheme = freshly;
            // Listeners always run on the EDT; freshly is captured so the value delivered cannot
            // change if currentTheme is updated again before the task runs.
            SwingUtilities.invokeLater(() -> fanOut(freshly));
        }
    }

    private void fanOut(OsTheme aTheme) {
        // A throwing listener is logged and the loop continues to the rest.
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
     * Decodes the portal {@code color-scheme} variant:
     * {@code 0} = no preference → {@link OsTheme#LIGHT},
     * {@code 1} = dark, {@code 2} = light, anything else or non-{@code u32}
     * payload → {@link OsTheme#UNKNOWN}. {@code Read} wraps the value in one
     * more variant ({@code v(v(u))}); that outer variant is unwrapped first.
     */
    private static OsTheme decodeColorScheme(@Nullable Variant<?> aVariant) {
        if (aVariant == null) {
            return OsTheme.UNKNOWN;
        }
        Object raw = aVariant.getValue();
        // Signal payloads are v(u) and skip this branch; Read's v(v(u)) is unwrapped here, e.g.
        // Variant(Variant(UInt32 1)) yields UInt32 1 and then DARK.
        if (raw instanceof Variant<?> inner) {
            raw = inner.getValue();
        }
        if (!(raw instanceof UInt32 u)) {
            return OsTheme.UNKNOWN;
        }
        long v = u.longValue();
        if (v == 1L) {
            return OsTheme.DARK;
        }
        // A value of 0 (no preference) is treated as LIGHT, same as 2.
        if (v == 0L || v == 2L) {
            return OsTheme.LIGHT;
        }
        return OsTheme.UNKNOWN;
    }

    private void closeConnectionQuietly() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Exception ex) {
            // Best-effort teardown; log + swallow.
            LOGGER.log(System.Logger.Level.DEBUG,
                       "DBusConnection.close threw: " + ex.getMessage(), ex);
        }
        // Cleared so later calls, such as from close after a constructor failure, return
        // immediately.
        connection = null;
    }

    @FunctionalInterface
    interface DBusConnectionSupplier {
        /**
         * Lets the public constructor pass DBusConnectionBuilder's build, which throws the checked
         * DBusException, and lets other callers in the package inject a connection source.
         */
        DBusConnection get() throws DBusException;
    }

}
