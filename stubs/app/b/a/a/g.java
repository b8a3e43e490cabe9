/*
 * Stand-in for the USB-serial driver's device manager (the driver and its device are not here).
 * A test or the launcher attaches ports as the user plugs in a reader; the app finds them here.
 */
package b.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class g {
    static g manager;
    static final List<i> attached = new ArrayList<>();

    public static synchronized g h(Context context) throws d {
        if (manager == null) {
            manager = new g();
        }
        return manager;
    }

    /** Registers a vendor and product id the driver accepts. */
    public boolean m(int vendorId, int productId) {
        return true;
    }

    /** Number of attached devices. */
    public int e(Context context) {
        synchronized (attached) {
            return attached.size();
        }
    }

    /** Opens the attached device at index, or gives null when there is none. */
    public i k(Context context, int index) {
        synchronized (attached) {
            if (index < 0 || index >= attached.size()) {
                return null;
            }
            i port = attached.get(index);
            port.open = true;
            return port;
        }
    }

    /** Plugs a reader in. */
    public static void attach(i port) {
        synchronized (attached) {
            attached.add(port);
        }
    }

    /** Pulls a reader out: it is closed and no longer counted. */
    public static void detach(i port) {
        synchronized (attached) {
            attached.remove(port);
        }
        port.a();
    }
}
