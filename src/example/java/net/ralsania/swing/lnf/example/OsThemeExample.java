package net.ralsania.swing.lnf.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;

/**
 * Example program: prints what an {@link OsThemeWatcher} reports and each theme flip it receives,
 * until a line is entered or input ends.
 *
 * <p>Argument: {@code linux}, {@code windows} or {@code macos} picks that watcher; none (or an
 * empty one) picks {@link OsThemeWatchers#createDefault()}.
 */
public final class OsThemeExample {

    private OsThemeExample() {
    }

    public static void main(String[] aArgs) throws Exception {
        String choice = aArgs.length > 0 ? aArgs[0] : "";
        OsThemeWatcher watcher = switch (choice) {
            case "linux" -> OsThemeWatchers.linux();
            case "windows" -> OsThemeWatchers.windows();
            case "macos" -> OsThemeWatchers.macos();
            default -> OsThemeWatchers.createDefault();
        };
        System.out.println("watcher: " + watcher.getClass().getSimpleName());
        System.out.println("live: " + watcher.isLive());
        System.out.println("theme: " + watcher.currentTheme());
        AutoCloseable handle = watcher.addListener(aTheme -> System.out.println("changed: " + aTheme));
        System.out.println("Flip the theme now; press Enter (or end input) to stop.");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            in.readLine();
        } catch (IOException ex) {
            System.out.println("input closed: " + ex.getMessage());
        }
        handle.close();
        watcher.close();
        System.out.println("live: " + watcher.isLive());
    }

}
