/*
 * Runs MacosOsThemeWatcher on a CoreFoundation library whose state is files under the folder named
 * by STUB_COREFOUNDATION. The AppleInterfaceStyle file holding "Dark" reads as dark and its
 * absence as light, and each write of a file under notifications posts the theme-changed
 * notification. The tests check the first read and delivery to listeners, and that a closed
 * watcher hears no later post while a second watcher still does. They also check that closing
 * during a notification leaves the strings that notification reads unreleased, and that a loader
 * that throws gives an inactive watcher.
 */
package net.ralsania.swing.lnf.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jnr.ffi.Pointer;
import jnr.ffi.provider.LoadedLibrary;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;
import net.ralsania.swing.lnf.macos.jnr.CoreFoundation;

import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in CoreFoundation of {@code stubs/}, whose state is the folder
 * {@code STUB_COREFOUNDATION} (set by the build).
 */
class MacosOsThemeWatcherTest {

    /**
     * Path.of throws on a null argument, so STUB_COREFOUNDATION must be set before this class is
     * loaded.
     */
    private static final Path ROOT = Path.of(System.getenv("STUB_COREFOUNDATION"));
    private static final Path STYLE = ROOT.resolve("prefs/kCFPreferencesAnyApplication/AppleInterfaceStyle");

    /**
     * Each call writes the file again, and each write counts as one post, so repeated posts work.
     */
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

        // With the style file gone, the next read reports LIGHT to both watchers.
        Files.delete(STYLE);
        postThemeChanged();
        assertEquals(OsTheme.LIGHT, heard.poll(10, TimeUnit.SECONDS));
        assertEquals(OsTheme.LIGHT, otherHeard.poll(10, TimeUnit.SECONDS));

        watcher.close();
        assertFalse(watcher.isLive());
        Files.writeString(STYLE, "Dark");
        postThemeChanged();
        assertEquals(OsTheme.DARK, otherHeard.poll(10, TimeUnit.SECONDS));
        // otherHeard has already taken the DARK post, so no wait is needed here to see that the
        // closed watcher got nothing.
        assertNull(heard.poll());
        other.close();
    }

    @Test
    void closeDuringANotificationReleasesNoStringThatTheNotificationReads() throws Exception {
        Files.createDirectories(STYLE.getParent());
        Files.writeString(STYLE, "Dark");
        CoreFoundation real = CoreFoundation.load();
        // Holds the addresses of strings made by CFStringCreateWithCString and not yet passed to
        // CFRelease.
        Set<Long> liveStrings = ConcurrentHashMap.newKeySet();
        // Set only after construction, so the watcher's first reads are not intercepted.
        // getAndSet(false) makes the close happen on one read only.
        AtomicBoolean armed = new AtomicBoolean();
        AtomicBoolean readReleased = new AtomicBoolean();
        // A one-element array lets the proxy lambda reach the watcher, which is only assigned
        // after the proxy exists.
        OsThemeWatcher[] watcher = new OsThemeWatcher[1];
        // The real stand-in, except that the notification's read closes the watcher and gives
        // close() half a second before the read goes on.
        CoreFoundation cf = (CoreFoundation) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {CoreFoundation.class, LoadedLibrary.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The address is dropped before the real release runs, so a later read of
                        // it counts as a read of a released string.
                        case "CFRelease" -> liveStrings.remove(((Pointer) args[0]).address());
                        case "CFPreferencesCopyAppValue" -> {
                            if (armed.getAndSet(false)) {
                                // close() runs on its own thread while the notification's read is
                                // paused. join returns after at most 500 ms, so a close() that
                                // waits for the running notification can't hang the test.
                                Thread closer = new Thread(watcher[0]::close);
                                closer.start();
                                closer.join(500);
                            }
                            // Arguments 0 and 1 are the key and application strings. If either was
                            // already released, the read is marked and answered with null instead
                            // of reaching the library.
                            if (!liveStrings.contains(((Pointer) args[0]).address())
                                    || !liveStrings.contains(((Pointer) args[1]).address())) {
                                readReleased.set(true);
                                return null;
                            }
                        }
                        default -> { }
                    }
                    Object result = method.invoke(real, args);
                    // Records each new string's address so the read check above can tell live
                    // strings from released ones.
                    if (method.getName().equals("CFStringCreateWithCString")) {
                        liveStrings.add(((Pointer) result).address());
                    }
                    return result;
                });
        watcher[0] = new MacosOsThemeWatcher(() -> cf);
        assertTrue(watcher[0].isLive());

        BlockingQueue<OsTheme> heard = new LinkedBlockingQueue<>();
        watcher[0].addListener(heard::add);
        armed.set(true);
        Files.delete(STYLE);
        postThemeChanged();
        // The notification that was running when close() began must still read LIGHT and deliver
        // it. It must do so without touching released strings, and the watcher must end up closed.
        assertEquals(OsTheme.LIGHT, heard.poll(10, TimeUnit.SECONDS));
        assertFalse(readReleased.get());
        assertFalse(watcher[0].isLive());
    }

    @Test
    void withoutCoreFoundationTheWatcherIsInactive() {
        // The CoreFoundation loader fails with a linkage error. The watcher must come up not live
        // and UNKNOWN instead of throwing.
        OsThemeWatcher watcher = new MacosOsThemeWatcher(() -> {
            throw new UnsatisfiedLinkError("CoreFoundation");
        });
        assertFalse(watcher.isLive());
        assertEquals(OsTheme.UNKNOWN, watcher.currentTheme());
    }

}
