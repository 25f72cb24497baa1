package net.ralsania.swing.lnf;

import java.util.Locale;
import java.util.function.Supplier;

import net.ralsania.swing.lnf.linux.LinuxOsThemeWatcher;
import net.ralsania.swing.lnf.macos.MacosOsThemeWatcher;
import net.ralsania.swing.lnf.windows.WindowsOsThemeWatcher;

/**
 * Factory for the bundled {@link OsThemeWatcher} implementations.
 */
public final class OsThemeWatchers {

    private static final System.Logger LOGGER = System.getLogger(
            OsThemeWatchers.class.getName()
    );

    private OsThemeWatchers() {
    }

    /**
     * Returns an {@link OsThemeWatcher} chosen from {@code os.name}:
     * macOS → {@link #macos()}, Windows → {@link #windows()}, Linux →
     * {@link #linux()}, anything else → {@link #noop(OsTheme)} with
     * {@link OsTheme#UNKNOWN}.
     *
     * <p>Each platform branch is wrapped so a native-initialisation failure
     * falls back to a {@link NoopOsThemeWatcher} instead of propagating out
     * of the factory.
     */
    public static OsThemeWatcher createDefault() {
        return createDefault(
            System.getProperty("os.name", ""),
            OsThemeWatchers::macos,
            OsThemeWatchers::windows,
            OsThemeWatchers::linux
        );
    }

    /**
     * Platform dispatch with injectable factories so failure handling can be
     * unit-tested without a real OS environment. Thrown {@link RuntimeException}
     * or {@link LinkageError} from any factory is caught, logged at
     * {@link System.Logger.Level#WARNING}, and soft-degraded to
     * {@link #noop(OsTheme) noop(OsTheme.UNKNOWN)}.
     */
    static OsThemeWatcher createDefault(String aOsName,
                                        Supplier<OsThemeWatcher> aMacos,
                                        Supplier<OsThemeWatcher> aWindows,
                                        Supplier<OsThemeWatcher> aLinux) {
        // Locale.ROOT keeps the lowercase mapping independent of the default locale. An absent
        // os.name matches no branch and ends in noop(UNKNOWN).
        String os = aOsName.toLowerCase(Locale.ROOT);
        // Order matters: "darwin" also contains "win", so the macOS test must run before the
        // Windows one.
        if (os.contains("mac") || os.contains("darwin")) {
            return createOrNoop(aMacos, "macOS");
        }
        if (os.contains("win")) {
            return createOrNoop(aWindows, "Windows");
        }
        if (os.contains("linux")) {
            return createOrNoop(aLinux, "Linux");
        }
        // Unrecognised OS: no native watcher is attempted, and isLive() reports false.
        return noop(OsTheme.UNKNOWN);
    }

    private static OsThemeWatcher createOrNoop(Supplier<OsThemeWatcher> aFactory,
                                               String aPlatform) {
        try {
            return aFactory.get();
        } catch (RuntimeException | LinkageError ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                       "Failed to initialise " + aPlatform
                               + " OS theme watcher; falling back to no-op: "
                               + ex.getMessage(),
                       ex);
            // The caller always gets a usable watcher. Only the log records that the platform
            // branch failed.
            return noop(OsTheme.UNKNOWN);
        }
    }

    /**
     * Returns a new {@link WindowsOsThemeWatcher}.
     */
    public static OsThemeWatcher windows() {
        return new WindowsOsThemeWatcher();
    }

    /**
     * Returns a new {@link MacosOsThemeWatcher} backed by the CoreFoundation
     * distributed notification center.
     */
    public static OsThemeWatcher macos() {
        return new MacosOsThemeWatcher();
    }

    /**
     * Returns a new {@link LinuxOsThemeWatcher} backed by the XDG Desktop
     * Portal Settings interface on the user session bus.
     */
    public static OsThemeWatcher linux() {
        return new LinuxOsThemeWatcher();
    }

    /**
     * Returns a no-op {@link OsThemeWatcher} that reports {@code aFixed}
     * forever.
     */
    public static OsThemeWatcher noop(OsTheme aFixed) {
        return new NoopOsThemeWatcher(aFixed);
    }

}
