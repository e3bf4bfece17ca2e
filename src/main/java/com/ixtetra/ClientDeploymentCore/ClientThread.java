/*
 * Bridges a connector stream pair with a TCP socket, relaying bytes both ways through two
 * TransceiveThread workers. The connector is given at construction; connect must succeed before
 * the thread starts, because run reads both stream pairs at once. run polls the workers every 500
 * ms and stops on interruption or on the first IOException either one reports, saving a readable
 * message in the error string and the cause for getIOException. Whatever ends the loop, finish
 * interrupts both workers, closes both streams and sets the finished flag that callers poll. The
 * authentication helpers read and write the connector streams directly, outside the workers.
 */
package com.ixtetra.ClientDeploymentCore;

import com.ixtetra.Communication.InputOutputStream;
import com.ixtetra.Communication.InputOutputStreamException;
import com.ixtetra.Communication.InputOutputStreamSocket;
import com.ixtetra.Utils.LogOutput;
import com.ixtetra.Utils.TransceiveThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public class ClientThread extends Thread {
    private boolean           m_debug;
    private String            m_description;

    private InputOutputStream    m_iostream_socket;
    private InputOutputStream    m_iostream_connector;

    private TransceiveThread  m_socket_to_connector;
    private TransceiveThread  m_connector_to_socket;

    /**
     * The worker's original IOException, set only by run. The error string holds the wrapping
     * message.
     */
    private IOException m_exception;
    /**
     * Volatile so a thread polling isFinished sees completion written by this thread.
     */
    private volatile boolean         m_finished;

    private volatile String  m_error_string;

    /**
     * Workers are interrupted before the streams close. Each close has its own try, so a failure
     * closing the socket still lets the connector close. m_finished is set last, so true means
     * cleanup of both streams was attempted.
     */
    private void finish() {
        LogOutput.debugln(toString() + ": Terminating transceiving threads");
        if (m_connector_to_socket != null)
            m_connector_to_socket.interrupt();
        if (m_socket_to_connector != null)
            m_socket_to_connector.interrupt();

        LogOutput.debugln(toString() + ": Disconnecting all communication channels");
        try {
            if (m_iostream_socket != null)
                m_iostream_socket.close();
        }
        catch (Exception e) {
            LogOutput.warningln(toString() + ": Problems cleaning up network socket connection", e);
        }

        try {
            if (m_iostream_connector != null)
                m_iostream_connector.close();
        }
        catch (Exception e) {
            LogOutput.warningln(toString() + ": Problems cleaning up connector serial port", e);
        }

        LogOutput.debugln(toString() + ": Finished cleaning up client library");

        m_finished = true;
    }

    /**
     * Leaves the connector null. Started this way, run fails on the null stream, and the outer
     * catch records "Client library thread failed".
     */
    public ClientThread() {
        LogOutput.debugln("Initializing client, configuring settings");

        m_connector_to_socket = null;
        m_socket_to_connector = null;
        m_iostream_socket = null;
        m_error_string = new String();
        m_description = new String();
        m_finished = false;
    }

    public ClientThread(InputOutputStream connector)
            throws Exception
    {
        this();

        m_iostream_connector = connector;
    }

    public ClientThread(InputStream inputStream, OutputStream outputStream)
            throws Exception
    { this(new InputOutputStream(inputStream, outputStream));  }


    public void connect(String address, int port)
            throws Exception
    {
        try {
            LogOutput.debugln(toString() + ": Connecting to [" + address + ":" + port + "]");

            // new Socket resolves and connects synchronously, blocking the caller. Any failure is
            // rethrown with the address and port, keeping the original as its cause.
            m_iostream_socket = new InputOutputStreamSocket(new Socket(address, port));
            LogOutput.println(3, "Bridging communication between connector [" + this.toString() + "] and [" + m_iostream_socket.toString() + "]");
        }
        catch (Exception e) {
            throw new Exception("Could not connect connector [" + toString() + "] to [" + address + ":" + port + "]", e);
        }
    }

    public IOException getIOException()
    { return m_exception; }

    public boolean isFinished()
    { return m_finished; }

    public void setDebug(boolean debug)
    { m_debug = debug; }

    public void setDescription(String description)
    {
        m_description = description;
    }

    @Override
    public String toString() {
        return m_description;
    }

    public String getErrorString()
    { return m_error_string; }

    public void sendAuthenticationMessage() throws IOException {
        // Writes a fixed ASCII frame to the connector as-is; no flush is done here.
        m_iostream_connector.getOutputStream().write("<050100000000000000000000000000000000|39>".getBytes(Charset.forName("US-ASCII")));
    }

    public byte[] getAuthenticationResponse() throws IOException, InputOutputStreamException {
        InputStream inputStream = m_iostream_connector.getInputStream();
        // available() counts only bytes already buffered and never waits, so the connector must
        // have answered before this is called. For example, 0 gives "No response from connector",
        // 50 gives a size error, and only exactly 49 is read.
        int available = inputStream.available();

        if (available == 0)
            throw new InputOutputStreamException("No response from connector");

        if (available != 49)
            throw new InputOutputStreamException("Received [" + available + "] bytes, but expected [49]");

        byte response[] = new byte[49];
        inputStream.read(response);

        return response;
    }

    public String getLastPacketStringFromConnector() {
        // Valid only after run has created the workers; before that the field is null.
        return m_connector_to_socket.getPacketString();
    }

    public String getLastPacketStringFromServer() {
        return m_socket_to_connector.getPacketString();
    }

    @Override
    public void run() {
        try {
            // Worker descriptions come from toString, so setDescription must be called before
            // start.
            m_connector_to_socket = new TransceiveThread(m_iostream_connector.getInputStream(), m_iostream_socket.getOutputStream());
            m_socket_to_connector = new TransceiveThread(m_iostream_socket.getInputStream(), m_iostream_connector.getOutputStream());
            m_connector_to_socket.setDescription(toString() + ": usb -> server");
            m_socket_to_connector.setDescription(toString() + ": server -> usb");
            m_connector_to_socket.setDebug(m_debug);
            m_socket_to_connector.setDebug(m_debug);

            // Start transceive threads
            m_connector_to_socket.start();
            m_socket_to_connector.start();

            // Basic socket error handling
            try {
                // The loop ends only through an interrupt or a worker IOException. That exception
                // is rethrown as a new IOException into the inner generic catch.
                while (!Thread.currentThread().isInterrupted()) {
                    if (m_connector_to_socket.getIOException() != null) {
                        m_exception = m_connector_to_socket.getIOException();
                        throw new IOException("Connector  [" + m_iostream_connector.toString() + "] closed unexpectably");
                    }

                    if (m_socket_to_connector.getIOException() != null) {
                        m_exception = m_socket_to_connector.getIOException();
                        throw new IOException("Socket [" + m_iostream_socket.toString() + "] closed unexpectably");
                    }

                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                // An interrupt arriving during Thread.sleep lands here and is recorded as a normal
                // stop.
                m_error_string = toString() + ": Transceive thread was interrupted";
            } catch (Exception e) {
                m_error_string = toString() + ": Transceiving failed unexpectably [" + e.toString() + "]";
            }
        } catch (Exception e) {
            // Covers failures while building the workers, such as a null socket stream when
            // connect was never called.
            m_error_string = toString() + ": Client library thread failed [" + e.toString() + "]";
        }

        // Runs on every exit path, so workers and streams are torn down however the loop ended.
        finish();
        LogOutput.println(3, "Disconnected connector [" + this.toString() + "]");
    }
}
