package net.ralsania.swing.lnf.macos.jnr;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.Delegate;

/**
 * JNR functional interface for the function pointer passed to
 * {@code CFNotificationCenterAddObserver}. The {@code @Delegate}
 * annotation tells JNR this is a callback into Java (and supplies a
 * proxy implementation when we register it).
 *
 * <p>Apple's CFNotificationCenterCallBack signature:
 *
 * <pre>
 *   typedef void (*CFNotificationCenterCallBack)(
 *       CFNotificationCenterRef center,
 *       void *observer,
 *       CFStringRef name,
 *       const void *object,
 *       CFDictionaryRef userInfo);
 * </pre>
 *
 * All five parameters are opaque pointers.
 */
public interface CFNotificationCallback {

    /**
     * JNR maps the five parameters by position, so they must keep the C typedef's order and count.
     * Reordering or dropping one shifts every later argument.
     */
    @Delegate
    void invoke(
            Pointer aCenter,
            Pointer aObserver,
            Pointer aName,
            Pointer aObject,
            Pointer aUserInfo);
}
