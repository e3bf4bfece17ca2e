/*
 * Copies one byte stream to another on its own thread, while watching for "<...>" packets passing
 * through. run reads blocks of up to 1024 bytes, writes and flushes each block, then feeds it to
 * collectPackets. The last full packet and the IOException that ended copying are kept in volatile
 * fields for other threads to read. The loop tests for interruption only between reads.
 */
package com.ixtetra.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from an input to an output stream until interrupted or a stream fails; keeps the
 * IOException that ended it and the last complete "<...>" packet that passed.
 */
public class TransceiveThread extends Thread {
    private final InputStream   m_input;
    private final OutputStream  m_output;
    /**
     * The partial packet being collected; only the copying thread touches it.
     */
    private final StringBuilder m_packet = new StringBuilder();

    private volatile String      m_packet_string;
    private volatile IOException m_exception;
    private boolean              m_debug;
    private String               m_description = "";

    public TransceiveThread(InputStream input, OutputStream output) {
        m_input = input;
        m_output = output;
    }

    public void setDescription(String description)
    { m_description = description; }

    public void setDebug(boolean debug)
    { m_debug = debug; }

    public IOException getIOException()
    { return m_exception; }

    /**
     * Returns the last complete packet, a new String for each packet, or null before the first.
     */
    public String getPacketString()
    { return m_packet_string; }

    @Override
    public void run() {
        byte buffer[] = new byte[1024];

        try {
            while (!isInterrupted()) {
                int count = m_input.read(buffer);

                // End of stream becomes an EOFException, so getIOException reports why copying
                // stopped.
                if (count < 0)
                    throw new EOFException(m_description + ": stream closed");

                m_output.write(buffer, 0, count);
                // Flushed after every block so that a reader on the other side sees the bytes at
                // once.
                m_output.flush();
                collectPackets(buffer, count);
            }
        }
        catch (IOException e) {
            m_exception = e;
        }
    }

    /**
     * A '<' always restarts the packet and drops any unfinished one, and bytes outside a packet
     * are skipped: "ab<0A|00>c<1" publishes "<0A|00>" and keeps "<1" pending for the next block.
     */
    private void collectPackets(byte buffer[], int count) {
        for (int i = 0; i < count; ++i) {
            char c = (char) buffer[i];

            if (c == '<')
                m_packet.setLength(0);
            else if (m_packet.length() == 0)
                continue;  // outside a packet

            m_packet.append(c);

            if (c == '>') {
                m_packet_string = m_packet.toString();
                m_packet.setLength(0);

                if (m_debug)
                    LogOutput.debugln(m_description + ": " + m_packet_string);
            }
        }
    }
}
