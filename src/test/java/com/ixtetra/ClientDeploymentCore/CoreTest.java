/*
 * Exercises the bridge core without any activity. ClientThread is run over in-memory streams: it
 * reads the connector's authentication answer, connects, and ends when its socket closes.
 * TransceiveThread is checked as it copies bytes while remembering the last complete packet.
 * PacketNotify is checked as it names notify commands. The connector side is always a stream the
 * test fills. The server side is a loopback ServerSocket on a port the system picks, so no fixed
 * port is used.
 */
package com.ixtetra.ClientDeploymentCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtetra.Communication.InputOutputStreamException;
import com.ixtetra.Utils.TransceiveThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * The answer bytes are all the connector side will ever deliver; the output stream only
     * collects what ClientThread writes.
     */
    private static ClientThread clientAnswering(String answer) throws Exception {
        return new ClientThread(new ByteArrayInputStream(answer.getBytes("US-ASCII")), new ByteArrayOutputStream());
    }

    /**
     * Passes only if InputOutputStreamException is thrown with exactly this message. fail() sits
     * inside the try, but its AssertionError is not caught by this handler.
     */
    private static void assertAuthenticationFails(String answer, String message) throws Exception {
        try {
            clientAnswering(answer).getAuthenticationResponse();
            fail();
        } catch (InputOutputStreamException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void authenticationResponseMustBe49Bytes() throws Exception {
        // Empty input gives the no-response message, and a 9-byte packet is reported by its
        // length. A 49-byte answer ("<0501", 40 hex digits, "|00>") is returned byte for byte.
        assertAuthenticationFails("", "No response from connector");
        assertAuthenticationFails("<0501|00>", "Received [9] bytes, but expected [49]");

        String answer = "<0501434E303034320000000000000000000000000000|00>";
        assertArrayEquals(answer.getBytes("US-ASCII"), clientAnswering(answer).getAuthenticationResponse());
    }

    @Test
    public void connectWhereNothingListensFails() throws Exception {
        int port;
        // Binds a loopback port the system chooses and closes it at once, which leaves a port that
        // nothing listens on, so connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        try {
            clientAnswering("").connect("127.0.0.1", port);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Could not connect connector"));
        }
    }

    @Test
    public void closedSocketEndsBridgeWithErrorString() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connector stream is a pipe whose writer never writes, so that side only blocks
            // and only the socket closing can end the thread.
            ClientThread client = new ClientThread(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream());
            client.connect("127.0.0.1", server.getLocalPort());
            client.start();
            // The server accepts and closes at once; join waits up to 5 seconds for the thread to
            // notice this and finish.
            server.accept().close();
            client.join(5000);

            assertTrue(client.isFinished());
            // The error string is also the assertion message, so a failure shows what the thread
            // reported.
            assertTrue(client.getErrorString(), client.getErrorString().contains("Socket [") && client.getErrorString().contains("closed unexpectably"));
        }
    }

    @Test
    public void transceiveKeepsLastCompletePacketSplitOverReads() throws Exception {
        PipedOutputStream feed = new PipedOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransceiveThread thread = new TransceiveThread(new PipedInputStream(feed), out);
        thread.start();

        // A stray byte and then the start of a packet, 7 bytes in all; the loop waits until all 7
        // are copied, so the null check runs after they were processed.
        feed.write("x<0102|".getBytes("US-ASCII"));
        feed.flush();
        while (out.size() < 7) {
            Thread.sleep(10);
        }
        // A packet that is open but unfinished sets no packet string.
        assertNull(thread.getPacketString());

        // This completes the packet and opens another one. Closing the feed ends the input, and
        // the thread should then finish.
        feed.write("03><04".getBytes("US-ASCII"));
        feed.close();
        thread.join(5000);

        // Every byte is copied through unchanged. The packet string is the last complete one,
        // <0102|03>; the unfinished <04 does not replace it. The end of input leaves an exception
        // recorded on the thread.
        assertEquals("x<0102|03><04", out.toString("US-ASCII"));
        assertEquals("<0102|03>", thread.getPacketString());
        assertNotNull(thread.getIOException());
    }

    @Test
    public void packetNotifyNamesEachNotifyCommand() {
        // The four digits after '<' pick the notify command. 1001 and 1002 have names; 1007 gives
        // the unknown-command text ending in 7.
        assertEquals("NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE", new PacketNotify("<1001|00>").toString());
        assertEquals("NOTIFY_APPLICATION_FIRMWARE_COMPLETE", new PacketNotify("<1002|00>").toString());
        assertEquals("Unknown notify commmand: 7", new PacketNotify("<1007|00>").toString());
    }
}
