/*
 * Selects one USB serial device from those the usb-serial-for-android prober recognizes, asks the
 * user for permission to use it, and opens it. requestPermission stores the chosen driver in
 * m_driver, which hasPermission, getConnection and getSerialPort then read, so it has to run
 * first. The system's answer to the permission request arrives as a broadcast to mUsbReceiver,
 * which is registered on Main in the constructor and unregistered in onDestroy. The receiver only
 * logs the result.
 */
package com.ixtetra.ClientDeployment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbHelper {
    private static final String TAG = "UsbHelper";
    protected static final String ACTION_USB_PERMISSION = "com.ixtetra.ClientDeployment.RC_Diagnostics.USB_PERMISSION";

    /**
     * The system sends this broadcast with the user's answer; its action matches the receiver's
     * filter.
     */
    protected PendingIntent mPermissionIntent;
    private Main main;
    private UsbManager m_usbmanager;
    private UsbDeviceConnection connection;
    private boolean m_permission_asked;
    /**
     * Set to zero in the constructor; no shown method reads or changes it.
     */
    private int m_asked_counter;
    public UsbSerialDriver m_driver;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, not the helper.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A refusal, or a missing extra, logs denial even when the device is null.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(TAG, "permission granted for device " + device);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };

    public UsbHelper(final Main main) {
        this.main = main;

        m_permission_asked = false;
        m_asked_counter = 0;

        m_usbmanager = (UsbManager) this.main.getSystemService(Context.USB_SERVICE);
        // An explicit Intent with no extras, wrapped so the system can fire it later with the
        // grant result attached.
        mPermissionIntent = PendingIntent.getBroadcast(main, 0, new Intent(ACTION_USB_PERMISSION), 0);

        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered on the activity for the result of requestPermission; onDestroy unregisters it.
        main.registerReceiver(mUsbReceiver, filter);
    }

    public void onDestroy() {
        main.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Fetches the manager again, logs each attached device's name and product and vendor ids, and
     * returns the manager's map unchanged.
     */
    public HashMap getDeviceList() {

        m_usbmanager = (UsbManager) main.getSystemService(Context.USB_SERVICE);

        final HashMap<String, UsbDevice> deviceList = m_usbmanager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();

            Log.v(TAG, "getDeviceName: "+usbDevice.getDeviceName());
            Log.v(TAG, "getProductId: "+usbDevice.getProductId());
            Log.v(TAG, "getVendorId: "+usbDevice.getVendorId());
        }

        return deviceList;
    }

    /**
     * Throws when the prober recognizes no device at all, with the usb_reconnect_message text that
     * Main shows on the overlay.
     */
    public UsbSerialDriver getAvailableDriver() throws UsbReconnectException {

        Log.v(TAG, "get available drivers");

        final List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(m_usbmanager);

        if (availableDrivers.isEmpty()) {
            Log.v(TAG, "no availableDrivers found");

            throw new UsbReconnectException(main.getString(R.string.usb_reconnect_message));
        }

        UsbSerialDriver driver = null;

        for (final UsbSerialDriver availableDriver : availableDrivers) {
            Log.v(TAG, "loop through available drivers");
            Log.v(TAG, "devicename: " + availableDriver.getDevice().getDeviceName());

            // Only devices with product id 1582 and vendor id 5840 qualify. There is no break, so
            // the last match wins; if there is no match, the result is null.
            if (availableDriver.getDevice().getProductId() == 1582 && availableDriver.getDevice().getVendorId() == 5840) {
                driver = availableDriver;
            }
        }

        return driver;
    }

    public boolean hasPermission() {
        // Returns false while no driver has been chosen, so requestPermission must have found a
        // device first.
        if (m_driver != null && m_usbmanager.hasPermission(m_driver.getDevice())) {
            Log.v(TAG, m_driver.getDevice().getDeviceName() + " permission granted");

            return true;
        } else {
            return false;
        }
    }

    public void requestPermission() throws UsbReconnectException {
        try {
            m_driver = getAvailableDriver();

            // A null driver means no request and no exception, so the overlay keeps its current
            // text.
            if (m_driver != null) {
                m_usbmanager.requestPermission( m_driver.getDevice(), mPermissionIntent );
            }
        } catch (SecurityException e) {
        }
    }

    public UsbManager getUsbManager() {
        return m_usbmanager;
    }

    public UsbDeviceConnection getConnection() throws UsbDriverNotFoundException {

        try {
            connection = m_usbmanager.openDevice(m_driver.getDevice());

            // On a failed open, the driver is cleared, so requestPermission must find it again
            // before the next attempt.
            if (connection == null) {
                m_driver = null;
                throw new UsbDriverNotFoundException(main.getString(R.string.driver_not_available));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            MainApplication.handleException(e);
            throw new UsbDriverNotFoundException(main.getString(R.string.driver_not_available));
        }

        return connection;
    }

    /**
     * Returns the driver's first port, which requires m_driver to be set.
     */
    public UsbSerialPort getSerialPort() {
        return m_driver.getPorts().get(0);
    }
}
