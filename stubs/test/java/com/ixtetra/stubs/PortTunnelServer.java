/*
 * Stand-in for the port-tunnel server: a plain TCP server on 127.0.0.1 that accepts the bridge,
 * one connection at a time, keeps what arrives and sends what it is given.
 */
package com.ixtetra.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PortTunnelServer implements Closeable {
    private final ServerSocket serverSocket = new ServerSocket();
    private final StringBuffer received = new StringBuffer();
    private volatile Socket socket;

    public PortTunnelServer(int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "port-tunnel server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try {
            while (true) {
                socket = serverSocket.accept();
                InputStream in = socket.getInputStream();
                try {
                    for (int c = in.read(); c >= 0; c = in.read()) {
                        received.append((char) c);
                    }
                } catch (IOException e) {
                    // the connection was dropped
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** Everything that arrived so far, as ASCII. */
    public String received() {
        return received.toString();
    }

    public void send(String data) throws IOException {
        socket.getOutputStream().write(data.getBytes(StandardCharsets.US_ASCII));
    }

    /** Drops the current connection and keeps listening. */
    public void dropConnection() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        if (socket != null) {
            socket.close();
        }
    }
}
