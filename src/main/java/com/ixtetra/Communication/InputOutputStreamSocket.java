/*
 * Wraps a connected socket as a channel whose streams are the socket's own.
 */
package com.ixtetra.Communication;

import java.io.IOException;
import java.net.Socket;

/**
 * The streams of a connected socket; closing closes the socket.
 */
public class InputOutputStreamSocket extends InputOutputStream {
    private final Socket m_socket;

    public InputOutputStreamSocket(Socket socket) throws IOException {
        super(socket.getInputStream(), socket.getOutputStream());
        m_socket = socket;
    }

    /**
     * Closing the socket also closes both of its streams, so the inherited close is replaced.
     */
    @Override
    public void close() throws IOException
    { m_socket.close(); }

    @Override
    public String toString()
    { return m_socket.toString(); }
}
