/*
 * Pairs one input stream and one output stream, so that a caller can pass, read, write and close a
 * channel as a single object.
 */
package com.ixtetra.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input and an output stream used as one communication channel.
 */
public class InputOutputStream {
    private final InputStream m_input;
    private final OutputStream m_output;

    public InputOutputStream(InputStream input, OutputStream output) {
        m_input = input;
        m_output = output;
    }

    public InputStream getInputStream()
    { return m_input; }

    public OutputStream getOutputStream()
    { return m_output; }

    /**
     * The output is closed even when closing the input throws; if both throw, the output's
     * exception is the one that propagates.
     */
    public void close() throws IOException {
        try {
            m_input.close();
        }
        finally {
            m_output.close();
        }
    }
}
