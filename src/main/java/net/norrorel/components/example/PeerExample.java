package net.norrorel.components.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.norrorel.components.communication.messaging.IMessageHandler;
import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.peer.JxtaMessageSender;
import net.norrorel.components.peer.PeerService;

/**
 * The example: starts a peer on 127.0.0.1, prints what it receives, answers requests with the
 * upper-cased text, and sends what standard input says:
 * <pre>
 * send &lt;wetag url&gt; &lt;text&gt;      one way
 * request &lt;wetag url&gt; &lt;text&gt;   waits for the answer
 * quit
 * </pre>
 * Arguments: JXTA home, peer name, TCP port, group, and for an edge the seed rendezvous address
 * (tcp://127.0.0.1:port); without a seed the peer is a rendezvous.
 */
public class PeerExample {

    // held, so the level set on it stays
    private static final Logger JXTA_LOGGER = Logger.getLogger("net.jxta");

    public static void main(String[] args) throws Exception {
        // Group is the fourth argument, and the seed is the optional fifth.
        if (args.length < 4) {
            System.err.println("arguments: <jxta home> <peer name> <tcp port> <group> [<seed rendezvous>]");
            System.exit(2);
        }
        // Keeps JXTA's INFO output off the console on which the commands are typed.
        JXTA_LOGGER.setLevel(Level.WARNING);
        final PeerService peer = new PeerService();
        peer.setJxtaHome(args[0]);
        peer.setPeerName(args[1]);
        // with a principal and a password JXTA makes the peer's certificate without asking
        peer.setPrincipal(args[1]);
        // Derived from the peer name, so the same arguments give the same password on every start.
        peer.setPassword("example-" + args[1]);
        // TCP binds to the loopback interface only, so all peers of the example must run on this
        // machine.
        peer.setTcpIntfAddr("127.0.0.1");
        // A port that is not a number ends main with a NumberFormatException before the peer
        // starts.
        peer.setTcpPort(Integer.parseInt(args[2]));
        peer.setHttpClientEnable(false);
        peer.setGroup(args[3]);
        if (args.length > 4) {
            peer.setSeedRendezvous(args[4]);
        } else {
            // A peer without a seed has no rendezvous to join, so it becomes the one that the
            // others name as their seed.
            peer.setRendezvous(true);
        }
        peer.start(new IMessageHandler() {
            public Message handleMessage(Message message) {
                System.out.println("received: " + message.getContent());
                // Prefixed with this peer's name, so the sender of a group request sees which peer
                // answered.
                return new Message(peer.getPeerName() + ": "
                    + String.valueOf(message.getContent()).toUpperCase());
            }
        });
        System.out.println("started " + peer.getPeerName());

        JxtaMessageSender sender = new JxtaMessageSender(peer);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split(" ", 3);
            try {
                if (words.length == 3 && words[0].equals("send")) {
                    sender.sendAsyncMessage(words[1], new Message(words[2]));
                    System.out.println("sent");
                } else if (words.length == 3 && words[0].equals("request")) {
                    Message answer = sender.sendSyncMessage(words[1], new Message(words[2]));
                    System.out.println("answer: " + answer.getContent());
                } else if (words[0].length() > 0) {
                    System.out.println("error: send|request <wetag url> <text>, or quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        sender.close();
        peer.shutdown();
        System.out.println("stopped");
        // Ends the JVM even if threads outside this class still run.
        System.exit(0);
    }
}
