/*
 * Checks how OsThemeWatchers chooses a watcher. The four-argument createDefault gets an OS name
 * and one supplier each for mac, Windows and Linux, and the tests assert which supplier's watcher
 * comes back. They also assert that a NoopOsThemeWatcher reporting UNKNOWN is returned when the
 * name matches none of them or the chosen supplier throws. A noop watcher must keep its fixed
 * theme and stay not live after its listener handle and itself are closed.
 */
package net.ralsania.swing.lnf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class OsThemeWatchersTest {

    /**
     * Three distinct instances, so assertSame shows which supplier was used. Their theme is DARK
     * rather than UNKNOWN, so assertNoopUnknown fails on any of them and a real pick can't pass as
     * the fallback.
     */
    private static final OsThemeWatcher MAC = new NoopOsThemeWatcher(OsTheme.DARK);
    private static final OsThemeWatcher WINDOWS = new NoopOsThemeWatcher(OsTheme.DARK);
    private static final OsThemeWatcher LINUX = new NoopOsThemeWatcher(OsTheme.DARK);

    private static OsThemeWatcher pick(String aOsName) {
        return OsThemeWatchers.createDefault(aOsName, () -> MAC, () -> WINDOWS, () -> LINUX);
    }

    private static void assertNoopUnknown(OsThemeWatcher aWatcher) {
        assertInstanceOf(NoopOsThemeWatcher.class, aWatcher);
        assertEquals(OsTheme.UNKNOWN, aWatcher.currentTheme());
    }

    @Test
    void createDefaultPicksThePlatformFromOsName() {
        assertSame(MAC, pick("Mac OS X"));
        assertSame(MAC, pick("Darwin"));
        assertSame(WINDOWS, pick("Windows 11"));
        assertSame(LINUX, pick("Linux"));
        // A name that matches no platform yields none of the three suppliers' watchers.
        assertNoopUnknown(pick("FreeBSD"));
    }

    @Test
    void createDefaultFallsBackToNoopWhenTheFactoryFails() {
        // Covers both an ordinary exception and an Error: UnsatisfiedLinkError is not an
        // Exception, so a fallback that caught only exceptions would fail the second case.
        Supplier<OsThemeWatcher> runtimeFailure = () -> {
            throw new IllegalStateException("no bus");
        };
        Supplier<OsThemeWatcher> linkageFailure = () -> {
            throw new UnsatisfiedLinkError("no library");
        };
        assertNoopUnknown(OsThemeWatchers.createDefault("Linux", () -> MAC, () -> WINDOWS, runtimeFailure));
        assertNoopUnknown(OsThemeWatchers.createDefault("Windows 10", () -> MAC, linkageFailure, () -> LINUX));
    }

    @Test
    void noopReportsItsFixedThemeAndIsNeverLive() throws Exception {
        OsThemeWatcher watcher = OsThemeWatchers.noop(OsTheme.DARK);
        // Neither the listener handle's close nor the watcher's close may throw, and the fixed
        // theme must survive both.
        watcher.addListener(aTheme -> { }).close();
        watcher.close();
        assertEquals(OsTheme.DARK, watcher.currentTheme());
        assertFalse(watcher.isLive());
    }

}
