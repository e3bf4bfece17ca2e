/*
 * Stand-in for usb-serial-for-android's driver (see UsbSerialProber): a device and its port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    UsbSerialDriver(final UsbDevice device, final UsbSerialPort port) {
        this.device = device;
        this.port = port;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        // Always one port; library multi-port drivers list several.
        return Collections.singletonList(port);
    }
}
