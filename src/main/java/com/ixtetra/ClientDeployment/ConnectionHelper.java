/*
 * Runs on its own thread and, once USB permission exists, bridges the connector's serial port to
 * the port-tunnel server, then watches that bridge until it ends. run checks once a second. With
 * no client it calls bridge. With a finished client it tears everything down through closeBridge
 * and shows the reconnect overlay. Otherwise it hands the connector's latest packet to
 * handlePacket. bridge opens the port and starts a TransceiveThread that copies the port into a
 * pipe read by a ClientThread; it then authenticates, stores the serial number, connects to the
 * server and shows its page. The port, reader and client fields are shared between bridge, run and
 * closeBridge, which onDestroy also calls.
 */
package com.ixtetra.ClientDeployment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;
import com.ixtetra.ClientDeploymentCore.ClientThread;
import com.ixtetra.ClientDeploymentCore.PacketNotify;
import com.ixtetra.Utils.TransceiveThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Keeps the connector bridged to the port-tunnel server: once USB permission is granted it opens
 * the connector's serial port, answers the authentication, connects a ClientThread to the server
 * and shows the server's page; when the bridge ends the overlay comes back and it starts over.
 */
public class ConnectionHelper extends Thread {
    private static final String TAG = "ConnectionHelper";

    // Error codes shown on the overlay, one for each step of setting up the bridge.
    public static final int ERROR_USB = 1;
    public static final int ERROR_AUTHENTICATION = 2;
    public static final int ERROR_SERVER = 3;

    /**
     * run sleeps this long between checks, so a finished bridge or a new packet is noticed up to a
     * second late, and only the latest packet at each check is seen.
     */
    private static final int POLL_MS = 1000;
    /**
     * "<0501" (5 characters), 40 hex digits, "|" and ">" come to 47, which leaves two characters
     * of checksum to reach 49.
     */
    private static final int AUTHENTICATION_RESPONSE_LENGTH = 49;
    /**
     * With polls of 50 ms, bridge sleeps at most 60 times before it reads the response anyway.
     */
    private static final int AUTHENTICATION_TIMEOUT_MS = 3000;
    private static final int AUTHENTICATION_POLL_MS = 50;
    private static final int WRITE_TIMEOUT_MS = 1000;

    private final Main main;
    private final UsbHelper usbHelper;

    /**
     * These three are set by bridge and cleared together by closeBridge; a null client tells run
     * that no bridge exists yet.
     */
    private UsbSerialPort port;
    private TransceiveThread portReader;
    private ClientThread client;

    public ConnectionHelper(final Main main) {
        this.main = main;
        usbHelper = new UsbHelper(main);
    }

    public UsbHelper getUsbHelper() {
        return usbHelper;
    }

    /**
     * A failed permission request puts its message and code on the overlay at once, through main
     * rather than through the posting showSpinner below.
     */
    public void onResume() {
        try {
            usbHelper.requestPermission();
        } catch (UsbReconnectException e) {
            main.showSpinner(e.getMessage(), e.getErrorCode());
        }
    }

    public void onPause() {
        // The bridge keeps running while the activity is in the background.
    }

    /**
     * Closes the bridge before the USB helper's own teardown runs.
     */
    public void onDestroy() {
        closeBridge();
        usbHelper.onDestroy();
    }

    @Override
    public void run() {
        String lastPacket = null;

        // An interrupt ends the loop either here or through the InterruptedException from sleep;
        // both paths reach the final closeBridge.
        while (!isInterrupted()) {
            try {
                if (client == null) {
                    // Without permission nothing is tried and the check repeats next second; after
                    // a failed or finished bridge the client is null again, so bridge is retried
                    // every second.
                    if (usbHelper.hasPermission()) {
                        bridge();
                        // A fresh bridge starts with no remembered packet.
                        lastPacket = null;
                    }
                } else if (client.isFinished()) {
                    Log.v(TAG, "bridge ended: " + client.getErrorString());
                    closeBridge();
                    // Code 0 keeps any error code off the overlay; the next pass finds client null
                    // and tries to bridge again.
                    showSpinner(main.getString(R.string.usb_reconnect_message), 0);
                } else {
                    // Each packet is a new String, so the same packet sent twice is handled twice.
                    final String packet = client.getLastPacketStringFromConnector();

                    if (packet != null && packet != lastPacket) {
                        lastPacket = packet;
                        handlePacket(packet);
                    }
                }

                sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            } catch (UsbReconnectException e) {
                // A failed bridge may have left the port open and threads started; closeBridge
                // undoes whatever part was set up before the overlay shows the code of the failing
                // step.
                closeBridge();
                showSpinner(e.getMessage(), e.getErrorCode());
            }
        }

        closeBridge();
    }

    private void bridge() throws UsbReconnectException, InterruptedException {
        // step names the phase under way, so the catch below reports the step that failed: a
        // throwing connect, for example, gives ERROR_SERVER, 3.
        int step = ERROR_USB;

        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
            final UsbSerialPort serialPort = usbHelper.getSerialPort();

            serialPort.open(usbHelper.getConnection());
            // Stored only after open succeeds, so closeBridge never closes a port that did not
            // open.
            port = serialPort;

            // A reader thread moves the connector's bytes into a pipe, whose available() tells
            // how much of the authentication response has come.
            final PipedInputStream fromConnector = new PipedInputStream();
            // Reads go straight to the serial port; the single-byte read returns -1 when the port
            // gives back no byte.
            portReader = new TransceiveThread(new InputStream() {
                @Override
                public int read() throws IOException {
                    final byte[] one = new byte[1];
                    return read(one) < 1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(final byte[] buffer) throws IOException {
                    return serialPort.read(buffer, 0);
                }
            }, new PipedOutputStream(fromConnector));
            portReader.start();

            // Client writes go to the serial port as a copied slice of the buffer, each limited by
            // WRITE_TIMEOUT_MS.
            client = new ClientThread(fromConnector, new OutputStream() {
                @Override
                public void write(final int b) throws IOException {
                    write(new byte[] {(byte) b});
                }

                @Override
                public void write(final byte[] buffer, final int offset, final int length) throws IOException {
                    serialPort.write(Arrays.copyOfRange(buffer, offset, offset + length), WRITE_TIMEOUT_MS);
                }
            });

            step = ERROR_AUTHENTICATION;
            client.sendAuthenticationMessage();

            // Waits until the full 49-byte response is in the pipe or 3000 ms have passed,
            // whichever comes first; a late or short response is still parsed, and it fails there.
            for (int waited = 0; fromConnector.available() < AUTHENTICATION_RESPONSE_LENGTH && waited < AUTHENTICATION_TIMEOUT_MS; waited += AUTHENTICATION_POLL_MS) {
                sleep(AUTHENTICATION_POLL_MS);
            }

            final String serialNumber = serialNumber(client.getAuthenticationResponse());
            // commit writes synchronously, so the serial number is stored before the server step
            // starts.
            prefs.edit().putString("pref_serialnumber", serialNumber).commit();
            client.setDescription(serialNumber);

            step = ERROR_SERVER;
            // The host preference falls back to the production port-tunnel host; the port always
            // comes from resources.
            final String host = prefs.getString("host", main.getString(R.string.production_pt_hostname));
            final int tunnelPort = main.getResources().getInteger(R.integer.pt_port);

            client.connect(host, tunnelPort);
            client.start();

            final String url = main.buildUrl(main.getString(R.string.start_page), host, tunnelPort);

            // UI changes are posted to the main thread because this code runs on the helper's own
            // thread.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.dismissSpinner();
                    main.showUrl(url);
                }
            });
        } catch (InterruptedException e) {
            // Rethrown unwrapped so that run's interrupt handling ends the loop instead of showing
            // the overlay.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and becomes a reconnect request that carries the current
            // step as its code.
            MainApplication.handleException(e);

            throw new UsbReconnectException(main.getString(R.string.usb_reconnect_message), step);
        }
    }

    /**
     * The response is "<0501" and 20 bytes of the serial number in ASCII, zero padded, as hex,
     * then "|", the checksum and ">".
     */
    private static String serialNumber(final byte[] response) {
        // Skips "<0501" and takes the 40 hex digits; a response shorter than 45 bytes makes this
        // constructor throw, which bridge reports as ERROR_AUTHENTICATION.
        final String hex = new String(response, 5, 40, Charset.forName("US-ASCII"));
        final StringBuilder serialNumber = new StringBuilder();

        // Each pair of hex digits gives one character, and the first zero byte ends the number:
        // "434E30303432" followed by zeros gives "CN0042".
        for (int i = 0; i < hex.length(); i += 2) {
            final int c = Integer.parseInt(hex.substring(i, i + 2), 16);

            if (c == 0) {
                break;
            }
            serialNumber.append((char) c);
        }

        return serialNumber.toString();
    }

    private void handlePacket(final String packet) {
        final PacketNotify packetNotify = new PacketNotify(packet);
        packetNotify.toLog();

        final int command = packetNotify.getNotifyCommand();

        // Only the two firmware-complete notifications reach the snackbar; every other packet is
        // only logged by toLog.
        if (command == PacketNotify.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE || command == PacketNotify.NOTIFY_APPLICATION_FIRMWARE_COMPLETE) {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.showSnackBar(packetNotify.toString());
                }
            });
        }
    }

    private void showSpinner(final String message, final int errorCode) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                main.showSpinner(message, errorCode);
            }
        });
    }

    /**
     * Synchronized because run and onDestroy can call it from different threads. It interrupts the
     * client and the reader before closing the port. The fields are cleared whatever close does,
     * so the next bridge starts from nothing.
     */
    private synchronized void closeBridge() {
        if (client != null) {
            client.interrupt();
        }
        if (portReader != null) {
            portReader.interrupt();
        }
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                MainApplication.handleException(e);
            }
        }

        client = null;
        portReader = null;
        port = null;
    }
}
