package town.lea.sports.jchip;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The terminal id the server binds an event to: the phone's own Wi-Fi MAC address.
 */
class DeviceIdentity {
    /** Android 6 and later give apps this fixed value instead of the real address. */
    static final String hiddenMacAddress = "02:00:00:00:00:00";

    /**
     * Returns the address as "aa:bb:cc:dd:ee:ff", or null when the phone has no readable Wi-Fi
     * interface.
     */
    public static String getDeviceId() {
        try {
            NetworkInterface wifi = NetworkInterface.getByName("wlan0");
            if (null == wifi || null == wifi.getHardwareAddress()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : wifi.getHardwareAddress()) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isInvalidId(String id) {
        return null == id || id.length() == 0 || hiddenMacAddress.equals(id);
    }
}
