/*
 * A checked exception that pairs the overlay message with an error code; a code of zero means the
 * overlay shows the message alone.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * The connector has to be (re)connected; the message is shown on the overlay with the error code
 * when that code is positive.
 */
public class UsbReconnectException extends Exception {
    private final int errorCode;

    public UsbReconnectException(final String message) {
        // Uses code 0, which the overlay leaves out.
        this(message, 0);
    }

    public UsbReconnectException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
