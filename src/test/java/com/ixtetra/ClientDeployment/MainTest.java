/*
 * Checks the activity's own behaviour under Robolectric: the start page and loading overlay, the
 * error-code format, the menu actions, back handling, developer styling and URL building. Each
 * test builds a fresh activity and runs pending main-looper tasks before it asserts. helperRunning
 * looks for a live ConnectionHelper thread among all threads in the process.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.stubs.Connector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String WELCOME = "file:///android_asset/welcome.html";

    private ActivityController<Main> controller;
    private Main main;

    private void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private String overlayText() {
        return ((TextView) main.findViewById(R.id.message)).getText().toString();
    }

    private boolean helperRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ConnectionHelper);
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /**
     * With a connector that lacks permission, start shows the bundled welcome page beneath the
     * loading overlay while the helper thread is already running.
     */
    @Test
    public void startShowsWelcomePageUnderLoadingOverlay() {
        Connector.plugIn(RuntimeEnvironment.getApplication(), Connector.VENDOR_ID, Connector.PRODUCT_ID, "CN0042", false);
        start();

        assertEquals(WELCOME, shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_busy).getVisibility());
        assertEquals(main.getString(R.string.loading), overlayText());
        assertTrue(helperRunning());
    }

    /**
     * Code 0 shows the message alone; a positive code is appended after a blank line as " [code:
     * n]".
     */
    @Test
    public void overlayShowsOnlyPositiveErrorCodes() {
        start();
        main.showSpinner("Reconnect", 0);
        assertEquals("Reconnect", overlayText());
        main.showSpinner("Reconnect", 7);
        assertEquals("Reconnect\n\n [code: 7]", overlayText());
    }

    /**
     * Signing out clears cookies and replaces the web fragment with a new one whose url argument
     * is the welcome page again.
     */
    @Test
    public void signOutClearsCookiesAndLoadsPageAnew() {
        start();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
        CookieManager.getInstance().setCookie("https://www.example.com", "session=1");

        shadowOf(main).clickMenuItem(R.id.sign_out);
        ShadowLooper.idleMainLooper();

        assertNull(CookieManager.getInstance().getCookie("https://www.example.com"));
        Fragment reloaded = main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
        assertNotSame(page, reloaded);
        assertEquals(WELCOME, reloaded.getArguments().getString("url"));
    }

    /**
     * The settings fragment goes into top_content with three entries; the first back removes it
     * without a dialog, and only a second back shows the exit dialog.
     */
    @Test
    public void backClosesVisibleSettingsElseAsksToExit() {
        start();
        shadowOf(main).clickMenuItem(R.id.preferences);
        ShadowLooper.idleMainLooper();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.top_content);
        assertTrue(settings instanceof PrefFragment);
        assertEquals(3, ((ListView) settings.getView()).getCount());

        back();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.top_content));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * The preference key is spelt "developper_option" as the app stores it; setting it before
     * start colours the toolbar with black_overlay.
     */
    @Test
    public void developerModeDarkensToolbar() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("developper_option", true).commit();
        start();

        ColorDrawable background = (ColorDrawable) main.findViewById(R.id.toolbar).getBackground();
        assertEquals(main.getResources().getColor(R.color.black_overlay), background.getColor());
    }

    /**
     * The shutdown menu item asks yes or no, and no leaves the process alive; shutdownOk shows a
     * dialog with only a positive button, whose click kills the process and lets the helper thread
     * end.
     */
    @Test
    public void exitAsksYesOrNoAndYesStopsHelperAndProcess() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.shutdown);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, choice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(choice.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        main.shutdownOk();
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, ok.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Await.until(() -> !helperRunning());
    }

    /**
     * The acceptance and production port-tunnel hosts map to their GUI hosts, and any other host
     * is used as it is. The page goes under /app/build/, and query values are percent-encoded with
     * spaces as %20. The URL ends with the connected port and a #login fragment.
     */
    @Test
    public void buildUrlMapsPortTunnelHostsAndEncodesFacts() {
        ShadowBuild.setModel("Pixel 3");
        start();

        String acceptance = main.buildUrl("index.html", main.getString(R.string.acceptance_pt_hostname), 8700);
        assertTrue(acceptance.startsWith("https://" + main.getString(R.string.acceptance_gui_hostname) + "/app/build/index.html?platform="));
        String production = main.buildUrl("index.html", main.getString(R.string.production_pt_hostname), 8700);
        assertTrue(production.startsWith("https://" + main.getString(R.string.production_gui_hostname) + "/app/build/index.html?"));

        String other = main.buildUrl("index.html", "tunnel.test", 8701);
        assertTrue(other.startsWith("https://tunnel.test/app/build/index.html?platform="));
        assertTrue(other.contains("&phone_model=Pixel%203&"));
        assertTrue(other.contains("&app_name=Client%20Deployment&app_version=1.0&app_version_number=1&"));
        assertTrue(other.endsWith("&port_connected=8701#login"));
    }
}
