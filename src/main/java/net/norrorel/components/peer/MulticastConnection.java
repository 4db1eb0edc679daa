/*
 * Sends messages to a JXTA propagate pipe through a JxtaMulticastSocket and matches replies to
 * waiting senders. connect opens the socket and starts a MulticastResponseReaderThread that reads
 * from it into the shared BlockingResultBox. sendSyncMessage tags the message with an ID derived
 * from the calling thread, sends it, and blocks on the box under that ID until a reply or the
 * response timeout. Sends open the socket on demand, and close shuts the socket and interrupts the
 * reader.
 */
package net.norrorel.components.peer;

import java.io.IOException;
import java.net.DatagramPacket;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaMulticastSocket;
import net.norrorel.components.communication.AbstractConnection;
import net.norrorel.components.communication.IConnection;
import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.communication.util.BlockingResultBox;
import net.norrorel.components.communication.util.MessageUtil;
import net.norrorel.components.communication.util.MulticastResponseReaderThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MulticastConnection implements IConnection {

    static Log fLogger = LogFactory.getLog(MulticastConnection.class);

    private JxtaMulticastSocket fSocket;

    private PeerGroup fPeerGroup;

    private PipeAdvertisement fPipeAdv;

    /**
     * Shared by the sending threads and the reader thread, keyed by message ID.
     */
    private BlockingResultBox fResultBox = new BlockingResultBox();

    private MulticastResponseReaderThread fReaderThread;

    public MulticastConnection(PeerGroup peerGroup, PipeAdvertisement pipeAdv) {
        fPeerGroup = peerGroup;
        fPipeAdv = pipeAdv;
    }

    public Message sendSyncMessage(Message message) throws IOException,
        InterruptedException {

        // The ID is the calling thread's hashCode, so one thread has one pending sync request at a
        // time.
        Integer id = new Integer(Thread.currentThread().hashCode());

        try {
            // If preparing throws a RuntimeException, the wait already held under this ID is
            // removed and prepared again, so this call waits on a fresh entry.
            fResultBox.prepareWait(id);
        } catch (RuntimeException e) {
            fResultBox.removeWait(id);
            fResultBox.prepareWait(id);
        }

        // The ID goes out with the message; waitForResult below blocks on this same key.
        message.setId(id);
        sendMessage(message);

        Message response = (Message) fResultBox.waitForResult(id,
                AbstractConnection.getResponseTimeout());

        // A null result means the timeout ran out; it becomes an IOException whose message gives
        // the timeout in milliseconds.
        if (response == null) {
            throw new IOException("no answer received within "
                    + AbstractConnection.getResponseTimeout() + " ms");
        }
        return response;
    }

    public void sendAsyncMessage(Message request) throws IOException {
        sendMessage(request);
    }

    private void sendMessage(Message request) throws IOException {

        // Opens the socket on demand, for example before the first connect or after close; a
        // closed socket counts as not connected.
        if (!isConnected()) {
            connect();
        }

        // The whole message is serialized into a single datagram, whose size is the buffer length.
        byte[] buffer = MessageUtil.createByteArrayFromObject(request);

        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("send package with size: " + buffer.length);
        }
        fSocket.send(dp);
    }

    public void connect() throws IOException {

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Try to connect to "
                    + fPeerGroup.getPeerGroupName());
        }
        // Each call opens a new socket and starts a new reader thread on it, both using
        // fResultBox.
        fSocket = new JxtaMulticastSocket(fPeerGroup, fPipeAdv);
        fReaderThread = new MulticastResponseReaderThread(fSocket, fResultBox);
        fReaderThread.start();

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("connected to "
                    + fPeerGroup.getPeerGroupName());
        }
    }

    public boolean isConnected() {
        // A JxtaMulticastSocket never reports isConnected(), so it counts while it is open.
        return (fSocket != null && !fSocket.isClosed());
    }

    public void close() {
        // Only an open socket is closed and its reader interrupted. fSocket is nulled in either
        // case, so the next send reconnects.
        if ( isConnected() ) {
            fSocket.close();
            if (fReaderThread != null) {
                fReaderThread.interrupt();
            }
        }
        fSocket = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Closes the connection when the object is finalized without an earlier close.
        close();
        super.finalize();
    }
}
