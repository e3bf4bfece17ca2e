/*
 * Stand-in for usb-serial-for-android, which no registry here serves: only the members this app
 * calls. Each attached device with an interface that has a bulk IN and a bulk OUT endpoint gets a
 * driver with one port on that interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(final UsbManager usbManager) {
        final List<UsbSerialDriver> drivers = new ArrayList<>();

        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint readEndpoint = null;
                UsbEndpoint writeEndpoint = null;

                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(j);

                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            readEndpoint = endpoint;
                        } else {
                            writeEndpoint = endpoint;
                        }
                    }
                }

                if (readEndpoint != null && writeEndpoint != null) {
                    drivers.add(new UsbSerialDriver(device, new UsbSerialPort(usbInterface, readEndpoint, writeEndpoint)));
                    break;
                }
            }
        }

        return drivers;
    }
}
