/*
 * Hosts a WebView that loads the URL from the fragment's "url" argument and shows a progress bar
 * until loading finishes. A WebChromeClient reports progress and copies JavaScript console output
 * into a shared static buffer of at most 1024 timestamped lines. It grants geolocation to every
 * origin, and grants other permission requests only to an https origin whose authority matches the
 * loaded URL. A WebViewClient replaces failing loads with a bundled error page, and cancels every
 * load that has a certificate error after telling the user why. Lifecycle callbacks forward pause
 * and resume to the WebView and destroy it, and clearCookiesAndCache empties the process-wide
 * cookie store.
 */
package com.ixtetra.ClientDeployment;

import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WebFragment extends Fragment {

    private static final String TAG = "WebFragment" ;
    /**
     * One formatter shared by every instance, used only to stamp console lines to millisecond
     * precision.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Holds only the timestamp of the most recent console message and is overwritten on each one.
     */
    private String currentDateandTime;
    /**
     * Static, so the log outlives recreation of the fragment and is shared by all instances. Each
     * entry is one console line ending in CRLF.
     */
    public static ArrayList<String> log_javascript_buffer = new ArrayList<String>();

    /**
     * Replaced on every onCreateView and set to null in onDestroy, which is why the lifecycle
     * methods check it for null.
     */
    WebView wv;
    ProgressBar progress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.v(TAG, "WebFragment in onCreateView");

        // onCreateView can run again while wv still holds the previous WebView, so that view is
        // destroyed before a new layout is inflated.
        if(wv != null){
            wv.destroy();
        }

        final View view = inflater.inflate(R.layout.main_fragment,container,false);
        progress=view.findViewById(R.id.progress);
        wv = view.findViewById(R.id.web);

        //add WebChromeClient for progress, console log and permission requests
        wv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, and only exactly 100 hides the bar; for example, 85
                // keeps it visible.
                boolean done=(newProgress==100);

                progress.setProgress(newProgress);
                progress.setVisibility(done ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.v(TAG, cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId() );

                // Stamped when the message arrives, so buffered lines are in arrival order.
                currentDateandTime = sdf.format(new Date());

                log_javascript_buffer.add(currentDateandTime+ "\t" + cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId() +"\r\n");

                //fill an arraylist with log. The arrayList can be a maximum of 1024 entries
                if(log_javascript_buffer.size()>1024) {
                    // The line is added first, and the oldest is dropped once the size reaches
                    // 1025, which keeps the newest 1024 lines. remove(0) shifts the whole list
                    // each time.
                    log_javascript_buffer.remove(0);
                }

                // Returning true marks the message as handled by this client.
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without asking. The false third argument
                // means the grant is not kept, so this runs again on the next request.
                callback.invoke(origin, true, false);  //handle geolocation permissions
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.v(TAG, "onPermissionRequest");
                //grant the requested resources to the https origin of the page the app loaded, deny any other
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Log.v(TAG, "Build.VERSION_CODES.LOLLIPOP: yeah! ");
                    Uri origin = request.getOrigin();
                    if ("https".equals(origin.getScheme()) && origin.getAuthority() != null && origin.getAuthority().equals(Uri.parse(getArguments().getString("url")).getAuthority())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError description: " + description);
                Log.v(TAG, "errorCode: " + errorCode);
                Log.v(TAG, "failingUrl: " + failingUrl);
                // This overload reports failures of the main page load, and the bundled asset
                // error.html is shown in its place.
                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
                Log.v(TAG, "onReceivedSslError");
                // The dialog is built from getActivity(), so the fragment must still be attached
                // when the error arrives.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                String message = "SSL Certificate error.";

                // Only the primary error selects the text. Any other code keeps the default "SSL
                // Certificate error." before the suffix is appended.
                switch (e.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page is not loaded.";

                dialog.setTitle("SSL Certificate Error");
                dialog.setMessage(message);

                // Both buttons call cancel, so the certificate is never accepted and the page
                // stays unloaded whichever button is pressed.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                dialog.show();
            }
        });

        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        // Every load goes to the network instead of the HTTP cache.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setGeolocationEnabled(true);
        // Scripts in file URLs, such as the error page, cannot read other files or reach other
        // origins.
        wv.getSettings().setAllowFileAccessFromFileURLs(false);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false); //to enable playback without tap on video
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);

        // Exposes a WebAppInterface built on the hosting activity to page scripts under the global
        // name "Android". Every page loaded here, the error page included, can call it.
        wv.addJavascriptInterface(new WebAppInterface(getActivity()),"Android");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An https page never loads http subresources. The setting only exists from Lollipop
            // onward, hence the version check.
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);  //no http content in https pages
        }

        wv.setBackgroundColor(getResources().getColor(android.R.color.white));

        // Precondition: the fragment must be created with an arguments Bundle holding "url".
        // onPermissionRequest re-reads the same value to match origins.
        String url = getArguments().getString("url");
        Log.v(TAG, "url from getArguments: "+url);

        wv.loadUrl(url);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from Honeycomb onward. Here they resume and pause the
        // page's work together with the fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && wv != null) {
            wv.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && wv != null) {
            wv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destroy the field is nulled, so later onPause, onResume or onCreateView calls skip
        // the dead view.
        if(wv != null){
            wv.destroy();
        }
        wv = null;
    }

    /**
     * Clears cookies only, through the process-wide CookieManager, so every WebView in the app
     * loses them. With a null callback, the Lollipop path gives no notice when removal completes.
     */
    public void clearCookiesAndCache() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }
}
