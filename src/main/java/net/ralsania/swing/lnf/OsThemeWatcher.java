package net.ralsania.swing.lnf;

/**
 * Observes the host operating system's light/dark theme preference and
 * notifies subscribers whenever it flips. Construct an implementation with a
 * platform-specific factory from {@link OsThemeWatchers}.
 */
public interface OsThemeWatcher extends AutoCloseable {

    /**
     * Snapshot of the currently observed OS theme.
     * Safe to call from any thread.
     */
    OsTheme currentTheme();

    /**
     * @return {@code true} if the underlying native handle is live and
     *         listeners will receive notifications; {@code false} if the
     *         watcher is a no-op fallback.
     */
    boolean isLive();

    /**
     * Subscribe to theme changes.
     *
     * @return a handle whose {@link AutoCloseable#close() close} removes
     *         the listener.
     */
    AutoCloseable addListener(OsThemeListener aListener);

    /**
     * Tear down listener subscriptions and any native resources held by the
     * watcher. Idempotent.
     */
    @Override
    void close();

}
