package net.norrorel.components.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.norrorel.components.communication.messaging.IMessageHandler;
import net.norrorel.components.communication.messaging.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One peer, started as a rendezvous on 127.0.0.1; JXTA allows one platform per JVM, so the class
 * boots it once.
 */
public class PeerServiceTest {

    private static PeerService fPeer;

    private static JxtaMessageSender fSender;

    private static BlockingQueue fReceived = new LinkedBlockingQueue();

    private static File fHome;

    private static int fPort;

    @BeforeClass
    public static void startPeer() throws Exception {
        // A stale file in the home directory lets startWritesConfigAndJoinsGroups see that start
        // clears it.
        fHome = Files.createTempDirectory("jxta-home").toFile();
        File stale = new File(fHome, "stale");
        assertTrue(stale.createNewFile());
        // Port 0 makes the system choose a free port; the probe is closed again so the peer can
        // bind that port.
        ServerSocket probe = new ServerSocket(0);
        fPort = probe.getLocalPort();
        probe.close();

        fPeer = new PeerService();
        fPeer.setJxtaHome(fHome.getAbsolutePath());
        fPeer.setPeerName("self");
        fPeer.setPrincipal("self");
        fPeer.setPassword("password");
        fPeer.setRendezvous(true);
        fPeer.setHttpClientEnable(false);
        fPeer.setTcpIntfAddr("127.0.0.1");
        fPeer.setTcpPort(fPort);
        // The peer names its own TCP address as seed rendezvous.
        fPeer.setSeedRendezvous("tcp://127.0.0.1:" + fPort);
        // Calling setGroup twice adds a second group rather than replacing the first; the tests
        // find both.
        fPeer.setGroup("/sample");
        fPeer.setGroup("/second");
        fPeer.setResponseTimeOut(20000);
        // The queue lets tests wait for delivery with a timeout, since the handler may run after
        // the send returns.
        fPeer.start(new IMessageHandler() {
            public Message handleMessage(Message message) {
                fReceived.add(message.getContent());
                return new Message("answer to " + message.getContent());
            }
        });
        fSender = new JxtaMessageSender(fPeer);
    }

    @AfterClass
    public static void shutdownStopsGroupsAndSecondCallDoesNothing() {
        // The IDs are read before shutdown, while the groups can still be looked up through the
        // peer.
        PeerGroupID sampleId = fPeer.getPeerGroup("/sample").getPeerGroupID();
        PeerGroupID netId = fPeer.getNetPeerGroup().getPeerGroupID();
        fSender.close();
        fPeer.shutdown();
        assertNull(PeerGroup.globalRegistry.lookupInstance(sampleId));
        assertNull(PeerGroup.globalRegistry.lookupInstance(netId));
        // A second shutdown must return without throwing.
        fPeer.shutdown();
        JxtaPeer.deleteDirectoryRec(fHome.getAbsolutePath());
        assertFalse(fHome.exists());
    }

    @Test
    public void startWritesConfigAndJoinsGroups() throws Exception {
        assertFalse("jxta home cleared", new File(fHome, "stale").exists());
        String config = new String(Files.readAllBytes(new File(fHome, "PlatformConfig").toPath()),
            "UTF-8");
        // The port appears as element text directly before the closing Port tag.
        assertTrue(config, config.contains(">" + fPort + "</Port>"));
        assertTrue(config, config.contains("127.0.0.1"));
        assertTrue(config, config.contains("rendezvous"));
        assertTrue(config, config.contains("tcp://127.0.0.1:" + fPort));
        assertNotNull(fPeer.getPeerGroup("/sample"));
        assertNotNull(fPeer.getPeerGroup("/second"));
        assertNull(fPeer.getPeerGroup("/other"));
    }

    @Test
    public void sendingToUnjoinedGroupIsRefused() throws Exception {
        assertRefused("wetag:///other");
        assertRefused("wetag:///other:x");
        try {
            // A scheme other than wetag fails with IllegalArgumentException, not with the
            // IOException used for unjoined groups.
            fSender.sendAsyncMessage("http:///sample", new Message("x"));
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    private void assertRefused(String url) throws InterruptedException {
        try {
            fSender.sendSyncMessage(url, new Message("x"));
            fail();
        } catch (IOException e) {
            // The message names only the group path, so both URLs, with and without a peer name,
            // give '/other'.
            assertEquals("Not subscribed to group: '/other'", e.getMessage());
        }
    }

    @Test
    public void peerMessageToItself() throws Exception {
        Message answer = fSender.sendSyncMessage("wetag:///sample:self", new Message("ping"));
        assertEquals("answer to ping", answer.getContent());
        // The sync answer alone does not show the handler ran; poll returns null after 5 s if
        // nothing was queued.
        assertEquals("ping", fReceived.poll(5, TimeUnit.SECONDS));
        fSender.sendAsyncMessage("wetag:///sample:self", new Message("one way"));
        // An async send returns without an answer, so only the queue shows delivery; it gets a
        // longer wait.
        assertEquals("one way", fReceived.poll(20, TimeUnit.SECONDS));
    }
}
