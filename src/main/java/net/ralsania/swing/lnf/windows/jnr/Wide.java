package net.ralsania.swing.lnf.windows.jnr;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for converting Java strings to the NUL-terminated UTF-16
 * ("LPCWSTR") byte buffers the {@code W}-suffixed Windows registry
 * APIs consume. The encoded array is passed through JNR's
 * {@code @In byte[]} marshaller.
 */
public final class Wide {

    /**
     * Static helper only; never instantiated.
     */
    private Wide() {
    }

    /**
     * Returns a UTF-16 LE byte array with a single trailing
     * {@code \0\0} terminator, the ABI Windows expects for
     * {@code LPCWSTR} parameters.
     *
     * @param aValue the string to encode — non-null
     * @return a new {@code byte[]} containing the wide-char bytes plus
     *         the NUL terminator
     * @throws NullPointerException if {@code aValue} is {@code null}
     */
    public static byte[] toBytes(String aValue) {
        // UTF_16LE writes no byte-order mark, so the buffer starts directly with the first
        // character.
        byte[] lEncoded = aValue.getBytes(StandardCharsets.UTF_16LE);
        // Two extra bytes hold one UTF-16 NUL. For example, "Ab" encodes to 4 bytes, which becomes
        // 6 with the terminator.
        byte[] lResult = new byte[lEncoded.length + 2];
        System.arraycopy(lEncoded, 0, lResult, 0, lEncoded.length);
        // Trailing two zero bytes are the L'\0' terminator. They are
        // already zero from byte-array initialization, so no explicit
        // write is required.
        return lResult;
    }
}
