/*
 * Opens a reliable JxtaSocket to the unicast pipe named by the given advertisement in the given
 * group, and hands its streams to AbstractConnection, which frames messages on them. The
 * connection is made on the first send. close() resets it, so the next send connects again.
 */
package net.norrorel.components.peer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;
import net.norrorel.components.communication.AbstractConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A stream to one peer: a reliable JxtaSocket to the unicast pipe that the peer serves.
 */
public class UnicastConnection extends AbstractConnection {

    private static Log fLogger = LogFactory.getLog(UnicastConnection.class);

    private JxtaSocket fSocket;

    private PeerGroup fPeerGroup;

    private PipeAdvertisement fPipeAdv;

    public UnicastConnection(PeerGroup peerGroup, PipeAdvertisement pipeAdv) {
        fPeerGroup = peerGroup;
        fPipeAdv = pipeAdv;
    }

    public synchronized void connect() throws IOException {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("connecting " + fPipeAdv.getName());
        }
        // The timeouts are read here, so changing them later affects only connections made
        // afterwards.
        fSocket = new JxtaSocket(fPeerGroup, null, fPipeAdv, getConnectTimeout(), true);
        // A read that waits longer than the response timeout fails with an IOException instead of
        // blocking sendSyncMessage forever.
        fSocket.setSoTimeout(getResponseTimeout());
        setStreams(new DataInputStream(fSocket.getInputStream()), new DataOutputStream(fSocket
                .getOutputStream()));
    }

    public boolean isConnected() {
        return fSocket != null && !fSocket.isClosed();
    }

    public synchronized void close() {
        if (isConnected()) {
            try {
                fSocket.close();
            } catch (IOException e) {
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("could not close " + fPipeAdv.getName() + ": " + e.getMessage());
                }
            }
        }
        // Left null even when closing failed, so isConnected() returns false and the next send
        // connects again.
        fSocket = null;
    }
}
