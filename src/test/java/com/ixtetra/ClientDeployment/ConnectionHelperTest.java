package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;
import com.ixtetra.stubs.Connector;
import com.ixtetra.stubs.PortTunnelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {
    /**
     * The serial number the stub connector is plugged in with, expected back in the
     * pref_serialnumber preference.
     */
    private static final String SERIAL = "CN0042";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final int port = context.getResources().getInteger(R.integer.pt_port);
    private PortTunnelServer server;
    private ActivityController<Main> controller;
    private Main main;
    private String reconnect;

    @Before
    public void pointHostHere() {
        prefs.edit().putString("host", "127.0.0.1").commit();
    }

    @After
    public void stop() throws Exception {
        controller.destroy();
        if (server != null) {
            server.close();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        reconnect = main.getString(R.string.usb_reconnect_message);
    }

    /**
     * The server listens and the connector is plugged in with permission before the activity
     * starts, so the first bridge succeeds.
     */
    private void bridgeUp() throws Exception {
        server = new PortTunnelServer(port);
        Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, SERIAL, true);
        start();
        Await.until(() -> main.findViewById(R.id.activity_busy).getVisibility() == View.GONE);
    }

    /**
     * Matches the full overlay text, including any "[code: n]" suffix.
     */
    private void awaitOverlay(String text) throws InterruptedException {
        Await.until(() -> main.findViewById(R.id.activity_busy).getVisibility() == View.VISIBLE
                && ((TextView) main.findViewById(R.id.message)).getText().toString().equals(text));
    }

    @Test
    public void bridgeAuthenticatesStoresSerialAndShowsServerPage() throws Exception {
        bridgeUp();

        assertEquals(SERIAL, prefs.getString("pref_serialnumber", null));
        assertTrue(server.isConnected());
        assertEquals(main.buildUrl("index.html", "127.0.0.1", port), shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /**
     * With no connector the overlay asks to reconnect; after the connector is plugged in, the test
     * expects a touch on the overlay to bring the bridge up.
     */
    @Test
    public void noConnectorAsksToReconnectAndTapBringsBridgeUp() throws Exception {
        server = new PortTunnelServer(port);
        start();
        awaitOverlay(reconnect);

        Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, SERIAL, true);
        main.findViewById(R.id.activity_busy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Await.until(() -> main.findViewById(R.id.activity_busy).getVisibility() == View.GONE);
    }

    /**
     * With no server, the bridge fails at connect with code 3. Once the connector answers
     * authentication with a too-short reply, run's next retry fails earlier with code 2, because
     * serialNumber cannot take 40 hex digits from it.
     */
    @Test
    public void failuresShowOnOverlayWithTheirCode() throws Exception {
        Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, SERIAL, true);
        start();
        awaitOverlay(reconnect + "\n\n [code: " + ConnectionHelper.ERROR_SERVER + "]");

        Connector.authenticationAnswer = "<0501|00>";
        awaitOverlay(reconnect + "\n\n [code: " + ConnectionHelper.ERROR_AUTHENTICATION + "]");
    }

    /**
     * Unplugging ends the bridge, and run puts the reconnect overlay back without a code.
     */
    @Test
    public void lostConnectorBringsOverlayBack() throws Exception {
        bridgeUp();
        Connector.unplug(context);
        awaitOverlay(reconnect);
    }

    /**
     * A packet from the server must reach the connector, and the same text must come back to the
     * server; dropping the server's connection then finishes the client and the overlay returns.
     */
    @Test
    public void bytesPassBothWaysAndClosedSocketEndsBridge() throws Exception {
        bridgeUp();
        server.send("<0A0B0C|00>");
        Await.until(() -> Connector.received().endsWith("<0A0B0C|00>") && server.received().equals("<0A0B0C|00>"));

        server.dropConnection();
        awaitOverlay(reconnect);
    }

    /**
     * The first packet is one that the notification parser logs as not supported, so no snackbar
     * appears; the application-firmware-complete packet is both logged and shown by its name.
     */
    @Test
    public void firmwareCompleteNotificationIsLoggedAndShown() throws Exception {
        bridgeUp();
        Connector.send("<1005|00>");
        Await.until(() -> ShadowLog.getLogsForTag("ClientDeployment").stream().anyMatch(log -> log.msg.endsWith("[not supported]")));
        assertNull(main.findViewById(android.support.design.R.id.snackbar_text));

        Connector.send("<1002|00>");
        Await.until(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("NOTIFY_APPLICATION_FIRMWARE_COMPLETE", ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("ClientDeployment").stream().anyMatch(log -> log.msg.endsWith("[NOTIFY_APPLICATION_FIRMWARE_COMPLETE]")));
    }

    /**
     * getAvailableDriver throws the reconnect exception when no device is present and returns null
     * for a device with other ids; hasPermission follows the permission flag the stub connector
     * was plugged in with.
     */
    @Test
    public void usbHelperFindsOnlyTheConnectorAndItsPermission() throws Exception {
        start();
        UsbHelper usb = new UsbHelper(main);
        try {
            usb.getAvailableDriver();
            fail();
        } catch (UsbReconnectException e) {
            assertEquals(reconnect, e.getMessage());
        }

        Connector.plugIn(context, 1234, 5678, SERIAL, true);
        assertNull(usb.getAvailableDriver());

        Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, SERIAL, false);
        usb.requestPermission();
        assertFalse(usb.hasPermission());
        Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, SERIAL, true);
        usb.requestPermission();
        assertTrue(usb.hasPermission());
    }
}
