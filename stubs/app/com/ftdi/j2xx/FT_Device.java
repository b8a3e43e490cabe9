/*
 * Stand-in for the USB-serial driver's port (the driver and its device are not here). What the
 * reader sends is handed in with receive(); what the app writes is kept for written().
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    volatile boolean open = false;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private int readPosition = 0;

    /** True while the port is open. */
    public boolean isOpen() {
        return open;
    }

    /** Writes length bytes of data to the reader. */
    public synchronized int write(byte[] data, int length) {
        outgoing.write(data, 0, length);
        return length;
    }

    /** Sets the chip's bit mode; 0 and 0 reset it to plain serial. */
    public boolean setBitMode(byte mask, byte bitMode) {
        return true;
    }

    /** Sets the baud rate. */
    public boolean setBaudRate(int baudRate) {
        return true;
    }

    /** Sets data bits, stop bits and parity. */
    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    /** Sets flow control and its XON and XOFF characters. */
    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    /** Closes the port. */
    public void close() {
        open = false;
    }

    /** Bytes the reader sent that are not read yet. */
    public synchronized int getQueueStatus() {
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
