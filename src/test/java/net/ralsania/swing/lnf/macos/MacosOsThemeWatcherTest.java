package net.ralsania.swing.lnf.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;

import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in CoreFoundation of {@code stubs/}, whose state is the folder
 * {@code STUB_COREFOUNDATION} (set by the build).
 */
class MacosOsThemeWatcherTest {

    private static final Path ROOT = Path.of(System.getenv("STUB_COREFOUNDATION"));
    private static final Path STYLE = ROOT.resolve("prefs/kCFPreferencesAnyApplication/AppleInterfaceStyle");

    private static void postThemeChanged() throws Exception {
        Path notifications = Files.createDirectories(ROOT.resolve("notifications"));
        Files.writeString(notifications.resolve("AppleInterfaceThemeChangedNotification"), "");
    }

    @Test
    void readsTheStyleAndNotifiesUntilClosed() throws Exception {
        Files.createDirectories(STYLE.getParent());
        Files.writeString(STYLE, "Dark");
        OsThemeWatcher watcher = OsThemeWatchers.macos();
        assertTrue(watcher.isLive());
        assertEquals(OsTheme.DARK, watcher.currentTheme());
        // A second watcher hears the post that the closed one must not.
        OsThemeWatcher other = OsThemeWatchers.macos();

        BlockingQueue<OsTheme> heard = new LinkedBlockingQueue<>();
        BlockingQueue<OsTheme> otherHeard = new LinkedBlockingQueue<>();
        watcher.addListener(heard::add);
        other.addListener(otherHeard::add);

        Files.delete(STYLE);
        postThemeChanged();
        assertEquals(OsTheme.LIGHT, heard.poll(10, TimeUnit.SECONDS));
        assertEquals(OsTheme.LIGHT, otherHeard.poll(10, TimeUnit.SECONDS));

        watcher.close();
        assertFalse(watcher.isLive());
        Files.writeString(STYLE, "Dark");
        postThemeChanged();
        assertEquals(OsTheme.DARK, otherHeard.poll(10, TimeUnit.SECONDS));
        assertNull(heard.poll());
        other.close();
    }

    @Test
    void withoutCoreFoundationTheWatcherIsInactive() {
        OsThemeWatcher watcher = new MacosOsThemeWatcher(() -> {
            throw new UnsatisfiedLinkError("CoreFoundation");
        });
        assertFalse(watcher.isLive());
        assertEquals(OsTheme.UNKNOWN, watcher.currentTheme());
    }

}
