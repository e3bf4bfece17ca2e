/*
 * A checked exception carrying only a message about an unexpected answer.
 */
package com.ixtetra.Communication;

/**
 * A channel answered with something other than what was expected.
 */
public class InputOutputStreamException extends Exception {
    public InputOutputStreamException(String message) {
        super(message);
    }
}
