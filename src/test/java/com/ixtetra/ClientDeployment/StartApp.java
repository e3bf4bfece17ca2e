/*
 * Runs the manifest's launcher activity end to end under Robolectric, against the test-side
 * connector and port-tunnel server, printing each stage and writing a PNG of the final screen. The
 * host preference is stored first. The server binds its port and the connector is plugged in
 * before the activity is built, so both exist when the activity starts. Each stage waits on a
 * condition with Await.until before the next one: the busy overlay hidden, then one packet relayed
 * each way, then a notify packet shown as a snackbar.
 */
package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtetra.stubs.Connector;
import com.ixtetra.stubs.PortTunnelServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the manifest's launcher activity under Robolectric with the connector
 * and port-tunnel server stand-ins, prints what happens and saves target/screenshot.png.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, unlike apply(), so the host is stored before the activity
        // is built and reads it.
        prefs.edit().putString("host", "127.0.0.1").commit();
        int port = context.getResources().getInteger(R.integer.pt_port);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) takes the first match; with no launcher activity in the manifest the list is
        // empty and this throws IndexOutOfBoundsException.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        System.out.println("launcher activity: " + launcher.activityInfo.name);

        // try-with-resources closes the listening socket when the block ends, whether it ends
        // normally or by an exception.
        try (PortTunnelServer server = new PortTunnelServer(port)) {
            System.out.println("port-tunnel server stand-in listening on 127.0.0.1:" + port);
            // Passing true grants USB permission for the device, so no permission prompt is
            // needed.
            Connector.plugIn(context, Connector.VENDOR_ID, Connector.PRODUCT_ID, "CN20261215", true);
            System.out.println("connector stand-in plugged in: VID " + Connector.VENDOR_ID + " PID " + Connector.PRODUCT_ID);

            // Class.forName on the resolved name builds whichever activity is the launcher;
            // setup() takes it through create, start and resume and makes it visible.
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), launch).setup();
            final android.app.Activity main = controller.get();
            final TextView message = main.findViewById(R.id.message);
            System.out.println("overlay at start: " + message.getText());

            // The busy view turning GONE is taken as the sign the bridge is up; the serial number
            // is read from preferences only after that.
            Await.until(() -> main.findViewById(R.id.activity_busy).getVisibility() == View.GONE);
            WebView web = main.findViewById(R.id.web);
            System.out.println("bridge up, overlay hidden; serial number stored: " + prefs.getString("pref_serialnumber", null));
            System.out.println("web view loaded: " + shadowOf(web).getLastLoadedUrl());

            server.send("<0A0B0C|00>");
            // The packet goes from the server to the connector, which echoes it back, so the wait
            // needs it on both sides; Connector.received() also still holds the earlier
            // authentication request.
            Await.until(() -> Connector.received().contains("<0A0B0C|00>") && server.received().contains("<0A0B0C|00>"));
            System.out.println("connector received (authentication request, then the server's packet): " + Connector.received());
            System.out.println("connector -> server (its echo): " + server.received());

            Connector.send("<1001|00>");
            // Polls until a snackbar text view exists anywhere in the activity's view hierarchy.
            Await.until(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null);
            TextView snackbar = main.findViewById(android.support.design.R.id.snackbar_text);
            System.out.println("connector notification <1001|00> shown as snackbar: " + snackbar.getText());

            View screen = main.getWindow().getDecorView();
            // createBitmap throws if the decor view has no size yet. Drawing gives real pixels
            // only because the class runs in NATIVE graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which is the project root under
            // Maven; PNG is lossless, so the quality 100 is ignored.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot saved: target/screenshot.png");
            // Destroys the activity while the server is still open; the server closes when the try
            // block ends.
            controller.destroy();
        }
    }
}
