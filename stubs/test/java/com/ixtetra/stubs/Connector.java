/*
 * Stand-in for the connector, the USB device at the far end of the app's serial port. It is a
 * Robolectric shadow of the UsbDeviceConnection that the app opens (robolectric.properties names
 * it), so it is test-side code. plugIn() attaches the device to the UsbManager; once the app claims
 * its interface the connector answers the authentication request with its serial number, echoes
 * any other packet and sends a packet when told; unplug() takes it away.
 */
package com.ixtetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class Connector extends ShadowUsbDeviceConnection {
    public static final int VENDOR_ID = 5840;
    public static final int PRODUCT_ID = 1582;
    public static final String AUTHENTICATION_REQUEST = "<050100000000000000000000000000000000|39>";

    private static volatile UsbDevice device;
    private static volatile String serialNumber;
    private static volatile Connector current;
    private static final StringBuffer received = new StringBuffer();
    /** When set, the answer to the authentication request instead of the right one. */
    public static volatile String authenticationAnswer;

    private final BlockingQueue<String> toHost = new LinkedBlockingQueue<>();
    private Thread writer;

    /** Attaches a device with a bulk IN and a bulk OUT endpoint that answers with serialNumber. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId, String serial, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        serialNumber = serial;
        authenticationAnswer = null;
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Takes the device away; the open connection breaks as its sending thread ends. */
    public static void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        device = null;
        if (current != null) {
            current.writer.interrupt();
        }
    }

    /** Sends a packet to the app over the connection it has open. */
    public static void send(String packet) {
        current.toHost.add(packet);
    }

    /** Every packet that came from the app so far. */
    public static String received() {
        return received.toString();
    }

    /** The answer to the authentication request: "<0501", the serial number as 20 zero-padded bytes in hex, "|", a checksum, ">". */
    public static String authenticationResponse(String serial) {
        StringBuilder response = new StringBuilder("<0501");
        for (int i = 0; i < 20; i++) {
            response.append(String.format("%02X", i < serial.length() ? (int) serial.charAt(i) : 0));
        }
        // The app does not check the checksum.
        return response.append("|00>").toString();
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        boolean claimed = super.claimInterface(usbInterface, force);
        if (device == null) {
            return claimed;
        }
        current = this;
        writer = new Thread(this::writeToHost, "connector writer");
        writer.start();
        new Thread(this::readFromHost, "connector reader").start();
        return claimed;
    }

    private void writeToHost() {
        try {
            while (true) {
                writeIncomingData(toHost.take().getBytes(StandardCharsets.US_ASCII));
            }
        } catch (InterruptedException | IllegalStateException e) {
            // unplugged, or the app closed the connection
        }
    }

    private void readFromHost() {
        InputStream fromHost = getOutgoingDataStream();
        StringBuilder packet = new StringBuilder();
        try {
            for (int c = fromHost.read(); c >= 0 && writer.isAlive(); c = fromHost.read()) {
                if (c == '<') {
                    packet.setLength(0);
                }
                packet.append((char) c);
                if (c == '>') {
                    String request = packet.toString();
                    received.append(request);
                    toHost.add(!request.equals(AUTHENTICATION_REQUEST) ? request
                            : authenticationAnswer != null ? authenticationAnswer : authenticationResponse(serialNumber));
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
        writer.interrupt();
    }
}
