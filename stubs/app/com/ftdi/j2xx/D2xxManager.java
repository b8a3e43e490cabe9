/*
 * Stand-in for the USB-serial driver's device manager (the driver and its device are not here).
 * A test or the launcher attaches ports as the user plugs in a reader; the app finds them here.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    static D2xxManager manager;
    static final List<FT_Device> attached = new ArrayList<>();

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (manager == null) {
            manager = new D2xxManager();
        }
        return manager;
    }

    /** Registers a vendor and product id the driver accepts. */
    public boolean setVIDPID(int vendorId, int productId) {
        return true;
    }

    /** Number of attached devices. */
    public int createDeviceInfoList(Context context) {
        synchronized (attached) {
            return attached.size();
        }
    }

    /** Opens the attached device at index, or gives null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        synchronized (attached) {
            if (index < 0 || index >= attached.size()) {
                return null;
            }
            FT_Device port = attached.get(index);
            port.open = true;
            return port;
        }
    }

    /** Plugs a reader in. */
    public static void attach(FT_Device port) {
        synchronized (attached) {
            attached.add(port);
        }
    }

    /** Pulls a reader out: it is closed and no longer counted. */
    public static void detach(FT_Device port) {
        synchronized (attached) {
            attached.remove(port);
        }
        port.close();
    }

    /** The driver's failure to start. */
    public static class D2xxException extends Exception {
    }
}
