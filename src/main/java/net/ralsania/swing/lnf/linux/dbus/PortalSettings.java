package net.ralsania.swing.lnf.linux.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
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
     * {@code appearance/color-scheme} comes as a {@code v(v(u))} (one more variant
     * than {@link SettingChanged} carries) with values {@code 1}
     * (prefer-dark), {@code 2} (prefer-light), or {@code 0} (no preference).
     */
    Variant<?> Read(String aNamespace, String aKey);

    /**
     * dbus-java signal: {@code org.freedesktop.portal.Settings.SettingChanged(s, s, v)}.
     * Fires whenever a portal setting changes, including {@code appearance/color-scheme}.
     */
    @DBusInterfaceName("org.freedesktop.portal.Settings")
    public class SettingChanged extends DBusSignal {

        private final String namespace;
        private final String key;
        private final Variant<?> value;

        /**
         * Parameters after the path follow the signal signature (s, s, v); dbus-java builds received
         * signals by matching this order.
         */
        public SettingChanged(String aPath, String aNamespace, String aKey, Variant<?> aValue)
                throws DBusException {
            // All arguments are passed to DBusSignal in wire order. The fields only keep them for the
            // typed getters.
            super(aPath, aNamespace, aKey, aValue);
            namespace = aNamespace;
            key = aKey;
            value = aValue;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getKey() {
            return key;
        }

        public Variant<?> getValue() {
            return value;
        }

    }

}
