/*
 * Checks the WebView settings and client callbacks that the web fragment installs. It builds Main
 * under Robolectric and calls directly the WebChromeClient and WebViewClient held by the WebView's
 * shadow. Each test gets a fresh activity from start(), and stop() destroys it. calls records, in
 * order, what the fake permission callbacks and SSL handlers were asked to do. One string
 * comparison then checks both which choices were made and their order.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private ActivityController<Main> controller;
    private WebView web;
    /**
     * An instance field, so it starts empty for every test; JUnit creates a new test object per
     * test method.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        // Runs the work the activity posted to the main looper during setup before the WebView is
        // looked up.
        ShadowLooper.idleMainLooper();
        web = controller.get().findViewById(R.id.web);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void showsProgressAndGrantsGeolocationAndPermissionsToItsServerOnly() {
        controller.get().showUrl("https://www.example.com/app/build/index.html");
        ShadowLooper.idleMainLooper();
        // web is fetched again after showUrl and idling, so the shadow used below belongs to the
        // view that shows the URL.
        web = controller.get().findViewById(R.id.web);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = controller.get().findViewById(R.id.progress);
        // A value below 100 shows the bar and sets it to that value; 100 hides it. So 40 gives
        // VISIBLE with progress 40, and then 100 gives GONE.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // The prompt comes from the server's own origin; the callback records the allow flag,
        // which is expected to be true.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> calls.add("geolocation " + allow));
        // The same video-capture request comes first from the server's origin and then from
        // another host. The expected result is granted, then denied, so only the page's own server
        // gets the camera.
        for (String page : new String[] {"https://www.example.com", "https://other.example.com"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(page); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { calls.add("granted " + resources[0]); }
                public void deny() { calls.add("denied"); }
            });
        }
        assertEquals("[geolocation true, granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + ", denied]", calls.toString());
    }

    @Test
    public void pagesGetNoFileOrMixedContentAccess() {
        // The settings are read from the WebView itself: file pages may not reach other files or
        // any origin, and HTTPS pages may not load HTTP content.
        WebSettings settings = web.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void keepsAtMost1024ConsoleMessages() {
        // The buffer is static, so it is emptied first; messages from earlier tests or from this
        // page would change the count.
        WebFragment.log_javascript_buffer.clear();
        // 1030 messages against a cap of 1024 leave 1024 entries: messages 0 to 5 are dropped, so
        // message 6 is the oldest one kept.
        for (int i = 0; i < 1030; i++) {
            shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("message " + i, "page.js", i, ConsoleMessage.MessageLevel.LOG));
        }
        assertEquals(1024, WebFragment.log_javascript_buffer.size());
        assertTrue(WebFragment.log_javascript_buffer.get(0).contains("\tmessage 6 -- From line 6 of page.js"));
    }

    @Test
    public void loadErrorShowsErrorPage() {
        // Calls the four-argument onReceivedError with -2, ERROR_HOST_LOOKUP, and expects the
        // bundled asset error page to be loaded in place of the page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://www.example.com/");
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sslErrorShowsDialogAndNeverProceeds() {
        // The fake handler records whether proceed or cancel was called.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { calls.add("proceed"); }
            public void cancel() { calls.add("cancel"); }
        };
        // Each round raises a new dialog and clicks one button. Both the positive and the negative
        // button must cancel, which gives [cancel, cancel] and never a proceed.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // A null certificate is enough, since the dialog text checked below depends only on
            // the error type SSL_EXPIRED.
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://www.example.com/"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The certificate has expired. The page is not loaded.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            // Runs the click work posted to the main looper before the next round or the final
            // check.
            ShadowLooper.idleMainLooper();
        }
        assertEquals("[cancel, cancel]", calls.toString());
    }
}
