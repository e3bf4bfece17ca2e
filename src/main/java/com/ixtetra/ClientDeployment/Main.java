/*
 * Hosts the app's single screen: a web page fragment in the main area, a preferences fragment
 * layered above it, a busy overlay, and exit dialogs. onCreate starts one ConnectionHelper, shows
 * the bundled welcome page on a fresh start, and raises the loading overlay; the helper then
 * receives the resume, pause and destroy events. Touching the overlay asks the USB helper for
 * device permission and, when that fails, rewrites the overlay text with the error. buildUrl turns
 * a host into the web app's https address, and showUrl loads any address into a fragment tagged
 * WEBFRAGMENT, which reLoadUrl looks up again. Back closes the preferences if they are showing,
 * and otherwise asks whether to exit.
 */
package com.ixtetra.ClientDeployment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Main extends AppCompatActivity {
    private static final String TAG = "Main";
    /**
     * Tag of the preferences fragment, so that dismissPrefs can find it in the fragment manager.
     */
    private static final String PREFERENCES = "com.ixtetra.ClientDeployment.RC_Diagnostics.PREFERENCES";
    /**
     * Set once in onCreate; onResume, onPause, the overlay touch handler and the exit dialog all
     * assume it is non-null.
     */
    private ConnectionHelper connection = null;

    /**
     * Stays null if the lookup in onCreate fails; buildUrl reads its versionName and versionCode.
     */
    private PackageInfo pInfo = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        try {
            pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The null check keeps one helper per activity instance.
        if (connection == null) {
            connection = new ConnectionHelper(this);
            connection.start();
        }

        setContentView(R.layout.main);

        // Only on a fresh start; after recreation, the fragment manager restores the web fragment
        // that was already showing.
        if (savedInstanceState == null) {
            showUrl("file:///android_asset/welcome.html");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Developer mode is toggled in PrefFragment; the darker toolbar makes that mode visible.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("developper_option", false)) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        }
        toolbar.setLogo(R.drawable.toolbar_logo);

        setSupportActionBar(toolbar);
        // Clears the title so only the logo shows.
        getSupportActionBar().setTitle(null);

        // The overlay stays up until dismissSpinner is called.
        showSpinner(getString(R.string.loading));
    }

    public void showSpinner(final String message) { showSpinner(message, 0); }

    /**
     * Shows the overlay and appends a positive error code to the text. For example, ("No device",
     * 3) displays "No device\n\n [code: 3]", while a code of 0 or below shows the message alone.
     */
    public void showSpinner(final String message, final int error_code) {

        final View busyView = findViewById(R.id.activity_busy);

        if (busyView != null) {

            busyView.setVisibility(View.VISIBLE);
            busyView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    // Acts only on the press, so a tap gives one permission request rather than
                    // one per move or release event.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            connection.getUsbHelper().requestPermission();
                        } catch (UsbReconnectException e) {
                            // Re-entering showSpinner installs a fresh listener, so the user can
                            // tap again to retry.
                            showSpinner(e.getMessage(), e.getErrorCode());
                        }
                    }

                    // Consuming every touch keeps views under the overlay from receiving input
                    // while it is visible.
                    return true;
                }
            });
        }

        final TextView textView = findViewById(R.id.message);

        if (textView != null) {

            final String messageWithErrorCode = error_code > 0 ? message + "\n\n [code: " + error_code + "]" : message;

            textView.setTextSize(30);
            textView.setText(messageWithErrorCode);
        }
    }

    public void dismissSpinner() {

        final View busyView = findViewById(R.id.activity_busy);

        if (busyView != null) {
            busyView.setVisibility(View.GONE);
        }
    }

    public void showSnackBar(String message, int length) {
        // Snackbars are anchored to the overlay view; Snackbar.make searches upward from it for a
        // parent to attach to.
        showSnackBar(findViewById(R.id.activity_busy), message, length);
    }

    public void showSnackBar(String message) {
        showSnackBar(findViewById(R.id.activity_busy), message);
    }

    public void showSnackBar(View view, String message) {
        showSnackBar(view, message, Snackbar.LENGTH_LONG);
    }

    public void showSnackBar(View view, String message, int length) {
        Snackbar.make(view, message, length).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume");

        connection.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause");

        connection.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy");

        // Passes destroy first and then interrupt, matching the order used when the helper shuts
        // down.
        if (connection != null) {
            connection.onDestroy();
            connection.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.v(TAG, "onOptionsItemSelected");

        // Each handled case still falls through to the super call, whose result is returned.
        switch (menuItem.getItemId()) {
            case R.id.sign_out: {
                reLoadUrl();
                break;
            }
            case R.id.preferences: {
                showPrefs();
                break;
            }
            case R.id.shutdown: {
                shutdownChoice();
                break;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sign-out: clears the current web fragment's cookies and cache, then reloads the URL stored
     * in its arguments as a new fragment. If no fragment is found, nothing happens. If the
     * transaction fails with IllegalStateException, the cancelable exit dialog is shown.
     */
    public void reLoadUrl() {

        try {
            final WebFragment fragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");

            if (fragment != null) {
                Log.v(TAG, "fragment found");

                fragment.clearCookiesAndCache();
                showUrl(fragment.getArguments().getString("url"));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();

            shutdown(true);
        }
    }

    public String buildUrl(String url, String host, int port) {

        String web_url = host;

        if  (host.equals(getString(R.string.acceptance_pt_hostname))) {
            web_url = getString(R.string.acceptance_gui_hostname);
        } else if (host.equals(getString(R.string.production_pt_hostname))) {
            web_url = getString(R.string.production_gui_hostname);
        }

        Log.v(TAG, "web_url from buildUrl: " + web_url);
        Log.v(TAG, "host from buildUrl: " + host);

        StringBuilder sb = null;

        try {
            sb = new StringBuilder();
            sb.append("https://");
            sb.append(web_url);
            sb.append("/app/build/");
            sb.append(url);
            sb.append("?");
            sb.append("platform=" + URLEncoder.encode(Build.BRAND, "UTF-8"));
            sb.append("&");
            sb.append("phone_manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            sb.append("&");
            sb.append("phone_model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
            sb.append("&");
            // Release and API level are joined into one value, such as "9:28", before encoding, so
            // the colon becomes %3A.
            sb.append("platform_version=" + URLEncoder.encode(Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT, "UTF-8"));
            sb.append("&");
            sb.append("app_name=" + URLEncoder.encode(getString(R.string.app_name), "UTF-8"));
            sb.append("&");
            sb.append("app_version=" + URLEncoder.encode(pInfo.versionName, "UTF-8"));
            sb.append("&");
            // versionCode and port are plain integers, so they need no encoding.
            sb.append("app_version_number=" + pInfo.versionCode);
            sb.append("&");
            sb.append("port_connected=" + port);
            sb.append("#login");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sb = null;
        }

        // URLEncoder uses form encoding, which writes spaces as '+'; a model named "Pixel 3"
        // becomes Pixel%203 here. A literal '+' was already encoded as %2B, so it is unaffected.
        String user_encoded_url = sb.toString().replace("+", "%20");

        Log.v(TAG, "url: " + user_encoded_url);

        return user_encoded_url;
    }

    /**
     * Stores the address under "url" in the fragment arguments, which is where reLoadUrl reads it
     * back.
     */
    public void showUrl(String url) {

        try {
            WebFragment fragment = new WebFragment();

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Log.v(TAG, "url in Main.java: " + url);

            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.main_content, fragment, "WEBFRAGMENT");

            // Each load adds a back stack entry.
            transaction.addToBackStack("url");
            // Does not throw after the activity state has been saved, but the transaction may be
            // lost if the activity is then recreated.
            transaction.commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            e.printStackTrace();

            shutdown(true);
        }
    }

    /**
     * Places preferences in top_content, a separate container from main_content, so the web page
     * stays underneath. The "prefs" back stack entry is what dismissPrefs pops.
     */
    public void showPrefs() {
        Log.v(TAG, "showPrefs called");

        PrefFragment prefFragment = new PrefFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.top_content, prefFragment, PREFERENCES);
        transaction.addToBackStack("prefs");

        // commit transaction
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns true only if it closed a visible preference screen; the caller uses false to decide
     * whether to offer exit instead.
     */
    public boolean dismissPrefs() {
        Log.v(TAG, "dismissPrefs called");

        PrefFragment prefFragment = (PrefFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCES);
        if (prefFragment != null && prefFragment.isVisible()) {
            Log.v(TAG, "PREF_FRAGMENT is visible");
            getSupportFragmentManager().popBackStack();

            return true;
        }

        return false;
    }

    /**
     * The exit notice without a No button, used after settings changes.
     */
    public void shutdownOk() {
        shutdown(false);
    }

    /**
     * The exit question with a No button, used for the menu item and the Back key.
     */
    public void shutdownChoice() {
        shutdown(true);
    }

    /**
     * Builds a non-cancelable dialog whose Yes button interrupts the connection and kills the
     * process. With showCancel, it adds No and asks a question; without it, it only states that
     * the app exits, so Yes is the only way out.
     */
    public void shutdown(final boolean showCancel) {

        AlertDialog.Builder alert_box;

        alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle(R.string.app_name);
        alert_box.setIcon(R.mipmap.app_icon);
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Log.v(TAG, "alert_box.setPositiveButton.onClick");

                Log.v(TAG, "interrupt ConnectionHelper");

                connection.interrupt();

                // Killing the process ends the app at once, without the normal lifecycle callbacks
                // such as onDestroy.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        if (showCancel) {
            alert_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert_box.setMessage(getString(R.string.exit_application_message_question) + " " + getString(R.string.app_name));
        } else {
            alert_box.setMessage(getString(R.string.app_name) + " " + getString(R.string.exit_application_message));
        }

        if (alert_box != null) {
            AlertDialog dialog = alert_box.show();

            // The message view exists only after show(), so centering must come afterwards.
            TextView textView = dialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Returns false for every key without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, "onKeyDow pressed: " + event.getUnicodeChar(keyCode));

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(TAG, "KeyEvent.KEYCODE_BACK pressed");

            // Back first closes open preferences; only when none are showing does it ask about
            // exiting.
            if (dismissPrefs() == false) {
                shutdownChoice();
            }
        }

        return false;
    }

}
