/*
 * Runs WindowsOsThemeWatcher on advapi32/kernel32 libraries whose registry is the folder tree
 * under STUB_REGISTRY, where a key is a folder and a value is a file holding its data. The first
 * test reads AppsUseLightTheme, waits for a change to reach listeners through the worker thread,
 * and checks that close stops that thread. The second removes the whole registry, then uses an
 * advapi32 loader that throws, and expects an inactive watcher with UNKNOWN in both cases.
 */
package net.ralsania.swing.lnf.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;
import net.ralsania.swing.lnf.windows.jnr.Kernel32;

import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in advapi32/kernel32 of {@code stubs/}, whose registry is the folder
 * {@code STUB_REGISTRY} (set by the build).
 */
class WindowsOsThemeWatcherTest {

    private static final Path REGISTRY = Path.of(System.getenv("STUB_REGISTRY"));
    private static final Path PERSONALIZE = REGISTRY.resolve("Software/Microsoft/Windows/CurrentVersion/Themes/Personalize");

    /**
     * Finds the worker by its thread name among all running threads, so the name must match the
     * one the worker uses.
     */
    private static boolean workerAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("OsThemeWatcher-Win") && t.isAlive());
    }

    @Test
    void readsTheValueAndTheWorkerNotifiesEachChange() throws Exception {
        Files.createDirectories(PERSONALIZE);
        Path value = PERSONALIZE.resolve("AppsUseLightTheme");
        // The value "0" must read as DARK.
        Files.writeString(value, "0");
        OsThemeWatcher watcher = OsThemeWatchers.windows();
        assertTrue(watcher.isLive());
        assertEquals(OsTheme.DARK, watcher.currentTheme());

        BlockingQueue<OsTheme> heard = new LinkedBlockingQueue<>();
        watcher.addListener(heard::add);
        // The worker arms its one-shot watch on its own thread; a write made before that is not
        // seen, so the write is repeated until the change is heard.
        OsTheme theme = null;
        // At most 20 rounds of 500 ms, about 10 seconds, before the test gives up with theme still
        // null.
        for (int i = 0; i < 20 && theme == null; i++) {
            Files.writeString(value, "1");
            theme = heard.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(OsTheme.LIGHT, theme);
        // The change must show in currentTheme too, not only in the listener call.
        assertEquals(OsTheme.LIGHT, watcher.currentTheme());
        // The worker keeps running after a delivery, ready for the next change.
        assertTrue(workerAlive());

        watcher.close();
        assertFalse(watcher.isLive());
        // This is checked right after close returns, so close must not return before the worker
        // thread has ended.
        assertFalse(workerAlive());
    }

    @Test
    void staysInactiveWithoutTheKeyOrTheLibraries() throws Exception {
        try (var files = Files.walk(REGISTRY)) {
            // Reverse order puts each file before the folder that holds it, so every folder is
            // empty when it is deleted. The root folder goes too, and a failed delete returns
            // false without throwing.
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        OsThemeWatcher withoutKey = OsThemeWatchers.windows();
        assertFalse(withoutKey.isLive());
        assertEquals(OsTheme.UNKNOWN, withoutKey.currentTheme());

        // Only the advapi32 loader fails; kernel32 loads normally. That failure alone must leave
        // the watcher not live and UNKNOWN.
        OsThemeWatcher withoutLibrary = new WindowsOsThemeWatcher(() -> {
            throw new UnsatisfiedLinkError("advapi32");
        }, Kernel32::load);
        assertFalse(withoutLibrary.isLive());
        assertEquals(OsTheme.UNKNOWN, withoutLibrary.currentTheme());
    }

}
