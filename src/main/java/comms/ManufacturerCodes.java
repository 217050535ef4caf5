/*
 * Turns a scale's numeric device id into the address string that DataHandler.updateBroadcastData
 * is given.
 */
package comms;

import java.util.Locale;

public final class ManufacturerCodes {

    private ManufacturerCodes() {}

    /**
     * A scale's device id as its Bluetooth address: the id's six low bytes, most significant
     * first, upper-case hex, colon-separated (0xC0FFEE123456 gives "C0:FF:EE:12:34:56").
     */
    public static String toAddress(long deviceId) {
        StringBuilder address = new StringBuilder();
        // Shifts 40, 32, down to 0 pick the six low bytes; & 0xff drops the sign bits that >>
        // copies in from a negative id.
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (address.length() > 0) {
                address.append(':');
            }
            address.append(String.format(Locale.ROOT, "%02X", (deviceId >> shift) & 0xff));
        }
        return address.toString();
    }
}
