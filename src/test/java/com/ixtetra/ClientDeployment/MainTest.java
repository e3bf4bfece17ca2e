package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsWelcomePageUnderLoadingOverlay() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        ShadowLooper.idleMainLooper();

        assertEquals("file:///android_asset/welcome.html", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_busy).getVisibility());
        System.out.println(((TextView) main.findViewById(R.id.message)).getText());
        controller.destroy();
    }
}
