/*
 * Runs LinuxOsThemeWatcher against a real XDG desktop portal on a session bus. The color scheme is
 * set with the gsettings command, and listener callbacks are collected in queues. The first test
 * checks the initial read, that each flip reaches listeners on the Swing event thread, and that a
 * closed listener handle stops only its own listener. The second gives the watcher a bus supplier
 * that always throws.
 */
package net.ralsania.swing.lnf.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;

import org.freedesktop.dbus.exceptions.DBusException;
import org.junit.jupiter.api.Test;

/**
 * Runs against the real XDG desktop portal: start the tests inside {@code stubs/desktop-session}.
 */
class LinuxOsThemeWatcherTest {

    /**
     * Blocks until gsettings exits and fails the test on a nonzero status; inheritIO sends the
     * command's output to the test log.
     */
    private static void colorScheme(String aValue) throws Exception {
        Process p = new ProcessBuilder("gsettings", "set", "org.gnome.desktop.interface", "color-scheme", aValue)
                .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    void readsTheSchemeAndNotifiesListenersOnTheEdtAtEachFlip() throws Exception {
        // Set before the watcher is created, so its first read has a known value.
        colorScheme("prefer-dark");
        OsThemeWatcher watcher = OsThemeWatchers.linux();
        assertTrue(watcher.isLive());
        assertEquals(OsTheme.DARK, watcher.currentTheme());

        BlockingQueue<String> kept = new LinkedBlockingQueue<>();
        BlockingQueue<OsTheme> removed = new LinkedBlockingQueue<>();
        // Added first, so by the time the other listener has a flip this one was offered it too.
        AutoCloseable handle = watcher.addListener(removed::add);
        watcher.addListener(aTheme -> kept.add(aTheme + " edt=" + SwingUtilities.isEventDispatchThread()));

        colorScheme("prefer-light");
        // Each delivery is recorded with whether it ran on the event dispatch thread, so one
        // string checks both the theme and the thread. If nothing arrives within 10 seconds, poll
        // returns null and the assertion fails.
        assertEquals("LIGHT edt=true", kept.poll(10, TimeUnit.SECONDS));
        assertEquals(OsTheme.LIGHT, removed.poll());

        // Closing this handle removes only the first listener. The next flip must still reach the
        // other one.
        handle.close();
        colorScheme("prefer-dark");
        assertEquals("DARK edt=true", kept.poll(10, TimeUnit.SECONDS));
        // The second listener already has DARK. By the same ordering, the removed listener would
        // have received it too if it were still registered.
        assertNull(removed.poll());

        watcher.close();
        assertFalse(watcher.isLive());
    }

    @Test
    void withoutABusTheWatcherIsInactive() {
        // The supplier's method may throw the checked DBusException, and here it always does. The
        // watcher must take that as "not live, theme UNKNOWN" instead of failing to construct.
        OsThemeWatcher watcher = new LinuxOsThemeWatcher(() -> {
            throw new DBusException("no session bus");
        });
        assertFalse(watcher.isLive());
        assertEquals(OsTheme.UNKNOWN, watcher.currentTheme());
    }

}
