/*
 * Keeps the context it was built with as the object's only state.
 */
package com.ixtetra.ClientDeployment;

import android.content.Context;

/**
 * The object WebFragment binds for the page as "Android"; the page calls no member of it yet.
 */
public class WebAppInterface {
    private final Context context;

    public WebAppInterface(final Context context) {
        this.context = context;
    }
}
