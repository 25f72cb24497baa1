package net.ralsania.swing.lnf.linux.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.types.Variant;

/**
 * dbus-java proxy over {@code org.freedesktop.portal.Settings}.
 *
 * <p>Local method name {@code Read} matches the bus method name.
 */
@DBusInterfaceName("org.freedesktop.portal.Settings")
public interface PortalSettings extends DBusInterface {

    /**
     * Reads a setting from the portal. Returns a variant-wrapped value;
     * {@code appearance/color-scheme} is a {@code v(u)} with values {@code 1}
     * (prefer-dark), {@code 2} (prefer-light), or {@code 0} (no preference).
     */
    Variant<?> Read(String aNamespace, String aKey);

}
