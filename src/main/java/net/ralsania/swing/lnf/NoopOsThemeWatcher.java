package net.ralsania.swing.lnf;

import java.util.Objects;

/**
 * Watcher used as a fallback when no live OS theme source is available.
 * Reports a single fixed theme and never fires listeners.
 */
public final class NoopOsThemeWatcher implements OsThemeWatcher {

    private final OsTheme fixedTheme;

    public NoopOsThemeWatcher(OsTheme aFixedTheme) {
        fixedTheme = Objects.requireNonNull(aFixedTheme, "aFixedTheme");
    }

    @Override
    public OsTheme currentTheme() {
        return fixedTheme;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public AutoCloseable addListener(OsThemeListener aListener) {
        Objects.requireNonNull(aListener, "aListener");
        // No listener is ever stored, so the returned handle has nothing to remove and closing it
        // any number of times does nothing.
        return () -> { };
    }

    @Override
    public void close() {
        // No-op.
    }

}
