package net.ralsania.swing.lnf.macos.jnr;

import java.util.Arrays;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;

import org.jspecify.annotations.Nullable;

/**
 * JNR FFI binding to the small subset of Apple CoreFoundation we use to
 * watch for macOS Light/Dark-mode changes:
 *
 * <ul>
 *   <li>{@code CFNotificationCenterGetDistributedCenter} — fetch the
 *       process-wide distributed notification center.</li>
 *   <li>{@code CFNotificationCenterAddObserver} /
 *       {@code CFNotificationCenterRemoveObserver} — register and
 *       unregister our callback.</li>
 *   <li>{@code CFStringCreateWithCString} — convert the UTF-8
 *       notification / preference-key names into {@code CFStringRef}s.</li>
 *   <li>{@code CFPreferencesCopyAppValue} — read the active
 *       {@code AppleInterfaceStyle} for the global CFPreferences
 *       domain. Returns {@code null} when the key is absent — macOS
 *       stores that key only when Dark Mode is on.</li>
 *   <li>{@code CFRelease} — balance the {@code Create} /
 *       {@code Copy} calls that return owned references.</li>
 * </ul>
 *
 * <p>{@link #load()} uses {@code failImmediately()} so a missing
 * framework surfaces at load time.
 */
public interface CoreFoundation {

    /**
     * Loads the CoreFoundation framework, trying several library names
     * in turn.
     *
     * @return the bound interface
     * @throws UnsatisfiedLinkError if the framework cannot be loaded
     */
    static CoreFoundation load() {
        // Try the framework-relative and bare names first; the full
        // system path is the last fallback.
        var candidates = new String[] { "CoreFoundation.framework/CoreFoundation", "CoreFoundation", "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation" };
        // Keeps only the most recent failure so the final error has a cause. Earlier failures are
        // dropped.
        Throwable lLastErr = null;
        // Order matters: the first name that loads wins, and later names are never tried.
        for (var lCandidate : candidates) {
            try {
                // failImmediately binds every declared function now. A library missing any of them
                // fails here, and the next candidate is tried instead of failing on first call.
                return LibraryLoader.create(CoreFoundation.class)
                        .failImmediately()
                        .load(lCandidate);
            } catch (UnsatisfiedLinkError | RuntimeException ex) {
                // Catching both kinds stops either one from aborting the loop before every
                // candidate has been tried.
                lLastErr = ex;
            }
        }
        // Reached only after all three candidates fail. The message lists every name that was
        // tried.
        var lErr = new UnsatisfiedLinkError(
                "Could not load Apple CoreFoundation framework. Tried: "
                        + Arrays.toString(candidates));
        // Null only if no candidate was attempted, which the fixed three-element array rules out.
        if (lLastErr != null) {
            lErr.initCause(lLastErr);
        }
        // UnsatisfiedLinkError is a LinkageError, not a RuntimeException. Callers must catch
        // LinkageError or Error to survive a missing framework.
        throw lErr;
    }

    /**
     * @return the process's distributed notification center (a borrowed
     *         reference — do NOT {@code CFRelease} it)
     */
    @Nullable
    Pointer CFNotificationCenterGetDistributedCenter();

    /**
     * Registers a Java callback against the supplied distributed
     * notification name. Pass {@code null} for the {@code aObject}
     * argument to accept notifications from any sender.
     *
     * @param aCenter             the center to subscribe on
     * @param aObserver           opaque observer cookie
     * @param aCallback           the Java callback proxy
     * @param aName               the notification name (CFStringRef)
     * @param aObject             optional filtering CFStringRef, or
     *                            {@code null}
     * @param aSuspensionBehavior Apple's
     *                            {@code CFNotificationSuspensionBehavior} —
     *                            pass
     *                            {@link CF#KCF_NOTIFICATION_SUSPENSION_DELIVER_IMMEDIATELY}
     *                            for low-latency delivery
     */
    void CFNotificationCenterAddObserver(
            @In Pointer aCenter,
            @In Pointer aObserver,
            CFNotificationCallback aCallback,
            @In Pointer aName,
            @In @Nullable Pointer aObject,
            int aSuspensionBehavior);

    /**
     * Unregisters a callback previously added via
     * {@link #CFNotificationCenterAddObserver}.
     */
    void CFNotificationCenterRemoveObserver(
            @In Pointer aCenter,
            @In Pointer aObserver,
            @In Pointer aName,
            @In @Nullable Pointer aObject);

    /**
     * Allocates a new {@code CFStringRef} from a NUL-terminated UTF-8
     * byte buffer. Caller owns the reference and must
     * {@link #CFRelease} it.
     */
    @Nullable
    Pointer CFStringCreateWithCString(
            @In @Nullable Pointer aAllocator,
            @In byte[] aCString,
            int aEncoding);

    /** Releases a CoreFoundation reference returned by a {@code Create} / {@code Copy} call. */
    void CFRelease(@In Pointer aRef);

    /**
     * Reads the value associated with {@code aKey} in
     * {@code aApplicationID}. Returns {@code null} when the key is
     * absent (e.g. macOS Light Mode storing no
     * {@code AppleInterfaceStyle} entry). Caller owns the returned
     * reference — copy the contents to a Java {@link String} and
     * {@link #CFRelease} the pointer.
     */
    @Nullable
    Pointer CFPreferencesCopyAppValue(
            @In Pointer aKey,
            @In Pointer aApplicationID);
}
