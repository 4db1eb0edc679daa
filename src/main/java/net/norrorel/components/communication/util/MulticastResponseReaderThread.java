package net.norrorel.components.communication.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import net.norrorel.components.communication.messaging.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the datagrams of a multicast connection's socket and hands each answer to the result box
 * by its id, until the socket is closed.
 */
public class MulticastResponseReaderThread extends Thread {

    private static Log fLogger = LogFactory.getLog(MulticastResponseReaderThread.class);

    /**
     * A longer datagram is cut to 65536 bytes and then reads as a broken message.
     */
    private static final int MAX_PACKET_SIZE = 64 * 1024;

    private DatagramSocket fSocket;

    private BlockingResultBox fResultBox;

    public MulticastResponseReaderThread(DatagramSocket socket, BlockingResultBox resultBox) {
        super("MulticastResponseReader");
        // Daemon, so it does not keep the JVM alive.
        setDaemon(true);
        fSocket = socket;
        fResultBox = resultBox;
    }

    public void run() {
        while (!fSocket.isClosed()) {
            // A new buffer each time. getData() returns the whole array, and deserialization reads
            // one object and ignores the trailing zero bytes.
            DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
            try {
                fSocket.receive(packet);
                Message message = (Message) MessageUtil.createObjectFromByteArray(packet.getData());
                // Requests, also this peer's own coming back on the pipe, are not answers.
                if (message.isAnswer()) {
                    fResultBox.putResult(message.getId(), message);
                }
            } catch (SocketTimeoutException e) {
                // nothing came; read again while the socket is open
            } catch (IOException e) {
                // Closing the socket makes the blocked receive throw. That is the normal way out,
                // so it is not logged.
                if (!fSocket.isClosed() && fLogger.isWarnEnabled()) {
                    fLogger.warn("could not read multicast datagram: " + e.getMessage());
                }
            }
        }
    }
}
