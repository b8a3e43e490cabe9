/*
 * Stand-in for the USB-serial driver's port (the driver and its device are not here). What the
 * reader sends is handed in with receive(); what the app writes is kept for written().
 */
package b.a.a;

import java.io.ByteArrayOutputStream;

public class i {
    volatile boolean open = false;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private int readPosition = 0;

    /** True while the port is open. */
    public boolean t() {
        return open;
    }

    /** Writes length bytes of data to the reader. */
    public synchronized int L(byte[] data, int length) {
        outgoing.write(data, 0, length);
        return length;
    }

    /** Resets the device's buffers. */
    public boolean z(byte purgeRx, byte purgeTx) {
        return true;
    }

    /** Sets the baud rate. */
    public boolean y(int baudRate) {
        return true;
    }

    /** Sets data bits, stop bits and parity. */
    public boolean D(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    /** Sets flow control and its XON and XOFF characters. */
    public boolean G(short flowControl, byte xon, byte xoff) {
        return true;
    }

    /** Closes the port. */
    public void a() {
        open = false;
    }

    /** Bytes the reader sent that are not read yet. */
    public synchronized int available() {
        return incoming.size() - readPosition;
    }

    /** Reads up to length received bytes into buffer. */
    public synchronized int read(byte[] buffer, int length) {
        byte[] all = incoming.toByteArray();
        int count = Math.min(length, all.length - readPosition);
        System.arraycopy(all, readPosition, buffer, 0, count);
        readPosition += count;
        return count;
    }

    /** The reader sends bytes. */
    public synchronized void receive(byte[] bytes) {
        incoming.write(bytes, 0, bytes.length);
    }

    /** Everything the app has written so far. */
    public synchronized byte[] written() {
        return outgoing.toByteArray();
    }
}
