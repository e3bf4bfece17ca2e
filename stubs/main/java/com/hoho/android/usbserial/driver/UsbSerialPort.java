/*
 * Stand-in for usb-serial-for-android's port (see UsbSerialProber): writes with bulkTransfer and
 * reads with a UsbRequest. A read asks for one byte, so that it returns as soon as any byte came:
 * Robolectric's UsbRequest completes only once its whole buffer is filled.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest request;

    UsbSerialPort(final UsbInterface usbInterface, final UsbEndpoint readEndpoint, final UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(final UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) {
            throw new IOException("Could not start reading");
        }
        this.connection = connection;
    }

    /**
     * Waits until at least one byte came; the timeout is not used.
     */
    public int read(final byte[] dest, final int timeout) throws IOException {
        // Returns at most one byte per call, in dest[0]; the library's read returns as many bytes
        // as one transfer delivers, up to dest's length.
        final ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);

        if (!request.queue(buffer) || connection.requestWait() != request) {
            throw new IOException("Connection closed");
        }
        return buffer.position();
    }

    public void write(final byte[] src, final int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
            throw new IOException("Write failed");
        }
    }

    public void close() throws IOException {
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
