/*
 * Runs a peer that listens in each of its groups on the group's propagate pipe, through
 * pipeMsgEvent, and on its own unicast pipe, with one thread per accepted stream. Both paths
 * deserialize a Message, pass it through handle() to the application's handler, and send back any
 * answer. An answer to a group request goes to the whole group through fSender; an answer to a
 * stream request is written on the same stream. shutdown() closes the sender, pipes and server
 * sockets that start() opened, then shuts the platform down.
 */
package net.norrorel.components.peer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jxta.endpoint.MessageElement;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaMulticastSocket;
import net.jxta.socket.JxtaServerSocket;
import net.norrorel.components.communication.WetagURL;
import net.norrorel.components.communication.messaging.IMessageHandler;
import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.communication.util.MessageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A peer that receives the messages of its groups and of the peers that address it, hands them
 * to the application's handler and answers requests where they came from.
 */
public class PeerService extends JxtaPeer implements PipeMsgListener {

    private static Log fLogger = LogFactory.getLog(PeerService.class);

    /**
     * Set by start() before boot and used by every receiving thread.
     */
    private IMessageHandler fHandler;

    // answers requests that came from the group
    private JxtaMessageSender fSender;

    /**
     * Kept only so shutdown() can close them.
     */
    private List fInputPipes = new ArrayList();

    /**
     * Closed by shutdown(), which makes their accept loops end.
     */
    private List fServerSockets = new ArrayList();

    // group path by the id of the group's multicast pipe
    private Map fGroupsByPipeId = new HashMap();

    /**
     * Boots the peer, joins its groups and listens in each of them on the group's multicast pipe
     * and on this peer's own unicast pipe.
     */
    public void start(IMessageHandler handler) throws IOException {
        fHandler = handler;
        boot(this);
        fSender = new JxtaMessageSender(this);

        Iterator iter = getGroups().iterator();
        while (iter.hasNext()) {
            String groupPath = (String) iter.next();
            PeerGroup group = getPeerGroup(groupPath);
            WetagURL url = new WetagURL("wetag://" + groupPath);

            PipeAdvertisement multicastAdv = createPipeAdvertisment(group,
                getMulticastPipeName(url), PipeService.PropagateType);
            // Lets pipeMsgEvent find which group a message came from, so the answer can be sent to
            // that group.
            fGroupsByPipeId.put(multicastAdv.getPipeID(), groupPath);
            fInputPipes.add(group.getPipeService().createInputPipe(multicastAdv, getListener()));

            // The pipe carries this peer's unicast name in the group, e.g. "unicast:/chat:alice"
            // for peer alice in "/chat".
            JxtaServerSocket serverSocket = new JxtaServerSocket(group, createPipeAdvertisment(
                group, getUnicastPipeName(url, getPeerName()), PipeService.UnicastType));
            // without it accept() gives up after 60 s
            serverSocket.setSoTimeout(0);
            fServerSockets.add(serverSocket);
            startAccepting(serverSocket);
        }
        if (fLogger.isInfoEnabled()) {
            fLogger.info("peer '" + getPeerName() + "' started in groups " + getGroups());
        }
    }

    public PeerGroup getPeerGroup(String groupPath) {
        return getPeerGroupByName(getNetPeerGroup(), groupPath);
    }

    public static String getUnicastPipeName(WetagURL url, String peerName) {
        return "unicast:" + url.getGroupPath() + ":" + peerName;
    }

    public static String getMulticastPipeName(WetagURL url) {
        return "multicast:" + url.getGroupPath();
    }

    /**
     * Receives what is sent to a group's multicast pipe.
     */
    public void pipeMsgEvent(PipeMsgEvent event) {
        net.jxta.endpoint.Message pipeMessage = event.getMessage();
        // Reads the elements in the layout JxtaMulticastSocket uses: the sender's peer id and the
        // serialized data.
        MessageElement source = pipeMessage.getMessageElement(JxtaMulticastSocket.NAMESPACE,
            JxtaMulticastSocket.SRCIDTAG);
        MessageElement data = pipeMessage.getMessageElement(JxtaMulticastSocket.NAMESPACE,
            JxtaMulticastSocket.DATATAG);
        // what this peer sent comes back on the pipe as well
        if (data == null || source == null
            || getNetPeerGroup().getPeerID().toString().equals(source.toString())) {
            // Drops messages that lack either element, and those this peer sent itself.
            return;
        }
        try {
            Message message = (Message) MessageUtil.createObjectFromByteArray(data.getBytes(false));
            Message answer = handle(message);
            if (answer != null) {
                // The answer goes to the whole group. The requester matches it by id, and every
                // other member drops it in handle() because it is marked as an answer.
                fSender.sendAsyncMessage("wetag://" + fGroupsByPipeId.get(event.getPipeID()),
                    answer);
            }
        } catch (IOException e) {
            // The unreadable message is dropped; the pipe listener keeps running for later ones.
            if (fLogger.isErrorEnabled()) {
                fLogger.error("could not handle group message: " + e.getMessage());
            }
        }
    }

    /**
     * @return the answer to send back, or null for a one-way message, an answer, or when the
     *         handler has none
     */
    private Message handle(Message message) {
        // Never answering an answer stops two peers from sending answers back and forth without
        // end.
        if (message.isAnswer()) {
            return null;
        }
        Message answer = fHandler.handleMessage(message);
        // A message without an id is one-way, so any answer the handler returns for it is
        // discarded.
        if (message.getId() == null || answer == null) {
            return null;
        }
        // The request's id and the answer mark are what senders match on: AbstractConnection
        // compares the id, and the multicast reader checks the mark.
        answer.setId(message.getId());
        answer.setAnswer(true);
        return answer;
    }

    private void startAccepting(final JxtaServerSocket serverSocket) {
        Thread acceptor = new Thread("accept " + getPeerName()) {
            public void run() {
                // Closing the socket in shutdown() makes accept() fail and ends this loop; no
                // warning is logged in that case.
                while (!serverSocket.isClosed()) {
                    try {
                        startServing(serverSocket.accept());
                    } catch (IOException e) {
                        if (!serverSocket.isClosed() && fLogger.isWarnEnabled()) {
                            fLogger.warn("accept failed: " + e.getMessage());
                        }
                    }
                }
            }
        };
        // Daemon threads do not keep the JVM alive after shutdown.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Reads the messages of one incoming stream and writes the answers back on it.
     */
    private void startServing(final Socket socket) {
        Thread server = new Thread("serve " + getPeerName()) {
            public void run() {
                try {
                    // There is no read timeout, so a client may keep its stream open and idle
                    // between requests.
                    socket.setSoTimeout(0);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    while (true) {
                        // The loop ends only with an IOException, an EOFException when the other
                        // side closes the stream. Answers go out in the order the requests came.
                        Message answer = handle(MessageUtil.readMessage(in));
                        if (answer != null) {
                            // Nothing is written back for one-way messages.
                            MessageUtil.writeMessage(out, answer);
                        }
                    }
                } catch (IOException e) {
                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("stream closed: " + e.getMessage());
                    }
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // closed already
                    }
                }
            }
        };
        server.setDaemon(true);
        server.start();
    }

    /**
     * Also closes what start() opened.
     */
    public void shutdown() {
        // Nulling the sender lets a second call skip it.
        if (fSender != null) {
            fSender.close();
            fSender = null;
        }
        Iterator iter = fInputPipes.iterator();
        while (iter.hasNext()) {
            ((InputPipe) iter.next()).close();
        }
        fInputPipes.clear();
        iter = fServerSockets.iterator();
        while (iter.hasNext()) {
            try {
                ((JxtaServerSocket) iter.next()).close();
            } catch (IOException e) {
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("could not close server socket: " + e.getMessage());
                }
            }
        }
        fServerSockets.clear();
        // The platform is shut down last, after everything opened in its groups is closed.
        super.shutdown();
    }
}
