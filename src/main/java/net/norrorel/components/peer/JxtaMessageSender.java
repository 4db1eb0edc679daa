/*
 * Turns a URL string into an open connection for the inherited MessageSender. The URL is parsed
 * into a WetagURL, its group path must name a group the PeerService already holds, and the peer
 * name decides the pipe. If a peer is named, a unicast pipe to that one peer is used; otherwise a
 * propagate pipe reaches the whole group. Either connection is connected before it is returned.
 */
package net.norrorel.components.peer;

import java.io.IOException;

import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;
import net.norrorel.components.communication.IConnection;
import net.norrorel.components.communication.WetagURL;
import net.norrorel.components.communication.util.MessageSender;

public class JxtaMessageSender extends MessageSender {

    private PeerService fPeerService;

    public JxtaMessageSender(PeerService service) {
        fPeerService = service;
    }

    protected IConnection createConnection(String url) throws IOException {
        WetagURL wetagurl = new WetagURL(url);

        // A null result means this peer holds no group under that path, so the send fails here
        // with an IOException that names the path.
        PeerGroup peerGroup = fPeerService.getPeerGroup(wetagurl.getGroupPath());

        if (peerGroup == null) {
            throw new IOException("Not subscribed to group: '"
                    + wetagurl.getGroupPath() + "'");
        }

        IConnection connection = null;

        if (wetagurl.hasPeerName()) {
            String pipeName = PeerService.getUnicastPipeName(wetagurl, wetagurl
                    .getPeerName());

            PipeAdvertisement pipeAdv = fPeerService.createPipeAdvertisment(
                    peerGroup, pipeName, PipeService.UnicastType);

            // Replaces the name given at creation with sender and receiver, so a peer "a" sending
            // to "b" gets the name "a->b".
            pipeAdv.setName(fPeerService.getPeerName() + "->"
                    + wetagurl.getPeerName());

            // connect to a dedicated peer

            connection = new UnicastConnection(peerGroup, pipeAdv);
            connection.connect();
        } else {
            // The URL names no peer, so the message goes to the group's propagate pipe, where any
            // listening member can receive it.
            String pipeName = PeerService.getMulticastPipeName(wetagurl);
            PipeAdvertisement pipeAdv = fPeerService.createPipeAdvertisment(
                    peerGroup, pipeName, PipeService.PropagateType);

            connection = new MulticastConnection(peerGroup, pipeAdv);
            connection.connect();
        }
        return connection;
    }
}
