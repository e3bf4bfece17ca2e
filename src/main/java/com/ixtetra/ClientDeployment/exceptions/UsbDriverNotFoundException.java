/*
 * A checked exception carrying only a message, with no cause or error code.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * The connector's device could not be opened.
 */
public class UsbDriverNotFoundException extends Exception {
    public UsbDriverNotFoundException(final String message) {
        super(message);
    }
}
