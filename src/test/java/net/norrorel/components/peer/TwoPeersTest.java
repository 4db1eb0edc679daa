/*
 * Runs a rendezvous PeerService in this JVM and PeerExample as a child JVM seeded with it, then
 * exchanges group and peer messages in both directions. The child is driven through its standard
 * input with text commands. A daemon thread moves each line of its output into a queue, which
 * exampleDoes reads until the expected line appears. Requests from this side go through
 * requestUntilAnswered, which retries failed sends until the deadline. A Logger handler collects
 * JxtaPeer log messages so a test can look for the other peer's name. Setup waits for "started
 * example" before any test runs.
 */
package net.norrorel.components.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.norrorel.components.communication.messaging.IMessageHandler;
import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.example.PeerExample;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two real peers: this test's PeerService, a rendezvous, and the example started as a second JVM,
 * an edge seeded with it. JXTA takes a while until the group's peers see each other, so each
 * exchange is retried until a generous deadline.
 */
public class TwoPeersTest {

    /**
     * Four minutes: the limit for each retry loop and for each wait on the example's output.
     */
    private static final long DEADLINE_MS = 240000;

    /**
     * Given to the peer as its response timeout; unansweredRequestFailsAfterResponseTimeout
     * asserts that a failure takes at least this long.
     */
    private static final int RESPONSE_TIMEOUT = 10000;

    private static PeerService fPeer;

    private static JxtaMessageSender fSender;

    /**
     * Written by the handler and read by the tests, so the list is synchronized.
     */
    private static List fReceived = Collections.synchronizedList(new ArrayList());

    // keeps the logger, and with it the handler, from being collected
    private static Logger fPeerLogger = Logger.getLogger(JxtaPeer.class.getName());

    /**
     * Message texts logged by JxtaPeer, searched by rendezvousEventsNameTheOtherPeer.
     */
    private static List fLogged = Collections.synchronizedList(new ArrayList());

    private static Process fExample;

    private static PrintStream fExampleIn;

    /**
     * Every stdout line of the example, in order; lines exampleDoes does not expect are discarded.
     */
    private static BlockingQueue fExampleOut = new LinkedBlockingQueue();

    private static File fHome;

    @BeforeClass
    public static void startBothPeers() throws Exception {
        // Keeps only each record's message text, not its level or parameters.
        fPeerLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                fLogged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        fHome = Files.createTempDirectory("two-peers").toFile();
        int port = freePort();
        fPeer = new PeerService();
        // Both homes lie under one temporary directory, so the single recursive delete in teardown
        // removes both.
        fPeer.setJxtaHome(new File(fHome, "test").getAbsolutePath());
        fPeer.setPeerName("test");
        fPeer.setPrincipal("test");
        fPeer.setPassword("test-password");
        fPeer.setRendezvous(true);
        fPeer.setHttpClientEnable(false);
        fPeer.setTcpIntfAddr("127.0.0.1");
        fPeer.setTcpPort(port);
        fPeer.setGroup("/sample");
        fPeer.setGroup("/second");
        fPeer.setResponseTimeOut(RESPONSE_TIMEOUT);
        fPeer.start(new IMessageHandler() {
            public Message handleMessage(Message message) {
                fReceived.add(message.getContent());
                return new Message("test: " + String.valueOf(message.getContent()).toUpperCase());
            }
        });
        fSender = new JxtaMessageSender(fPeer);

        // Arguments in order: a home beside this peer's, the name "example" used in the peer URLs
        // below, another free port, /sample, and this peer's TCP address as seed.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"),
            "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
            System.getProperty("java.class.path"), PeerExample.class.getName(), new File(fHome,
                "example").getPath(), "example", String.valueOf(freePort()), "/sample",
            "tcp://127.0.0.1:" + port);
        // The example's error output goes to a file, so an unread error pipe cannot stall the
        // child.
        builder.redirectError(new File("target/example-peer.log"));
        fExample = builder.start();
        // Auto-flush sends every println to the child at once.
        fExampleIn = new PrintStream(fExample.getOutputStream(), true);
        final BufferedReader out = new BufferedReader(new InputStreamReader(fExample
            .getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    // readLine returns null when the child's output ends, which ends the thread.
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        fExampleOut.add(line);
                    }
                } catch (IOException e) {
                    // the example ended
                }
            }
        };
        // A daemon thread still blocked on reading does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // poll returns null on timeout, which fails this assertion and with it the whole class.
        assertEquals("started example", fExampleOut.poll(DEADLINE_MS, TimeUnit.MILLISECONDS));
    }

    private static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    @AfterClass
    public static void stopBothPeers() throws Exception {
        // the rendezvous goes first, while its client is still connected
        fSender.close();
        fPeer.shutdown();
        // The quit command ends the example; waitFor returns false if it is still running after 60
        // s.
        fExampleIn.println("quit");
        assertTrue("example stopped", fExample.waitFor(60, TimeUnit.SECONDS));
        JxtaPeer.deleteDirectoryRec(fHome.getAbsolutePath());
    }

    /**
     * Retries the request until an answer comes, as long as the peers may still be finding each
     * other.
     */
    private Message requestUntilAnswered(String url, String text) throws Exception {
        // An IOException is retried at once, with no pause, until the deadline has passed; then
        // the last one is rethrown. Other exceptions propagate immediately.
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        while (true) {
            try {
                return fSender.sendSyncMessage(url, new Message(text));
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }

    /**
     * Gives the example a command until it prints the expected line.
     */
    private void exampleDoes(String command, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        // An empty command only waits for output, as the tests use it after sending to the
        // example.
        fExampleIn.println(command);
        while (System.currentTimeMillis() < deadline) {
            // The poll timeout shrinks with the time left; with none left, poll returns null at
            // once and the loop ends.
            String line = (String) fExampleOut.poll(deadline - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS);
            if (expected.equals(line)) {
                return;
            }
            // An "error:" line means the attempt failed, so the same command is sent again while
            // the deadline allows.
            if (line != null && line.startsWith("error:")) {
                fExampleIn.println(command);
            }
        }
        fail("example never printed '" + expected + "' for '" + command + "'");
    }

    @Test
    public void groupMessagesReachTheOtherPeer() throws Exception {
        // The example answers with "example: " and the upper-cased text.
        assertEquals("example: PING", requestUntilAnswered("wetag:///sample", "ping")
            .getContent());
        fSender.sendAsyncMessage("wetag:///sample", new Message("hello group"));
        exampleDoes("", "received: hello group");
        // A group message sent by this peer must not reach its own handler.
        assertFalse("own group message handed back", fReceived.contains("hello group"));

        exampleDoes("send wetag:///sample from example", "sent");
        // The answer the example prints comes from this peer's handler, "test: " plus the
        // upper-cased text.
        exampleDoes("request wetag:///sample question", "answer: test: QUESTION");
        assertTrue(fReceived.contains("from example"));
    }

    @Test
    public void peerMessagesReachTheNamedPeer() throws Exception {
        assertEquals("example: DIRECT", requestUntilAnswered("wetag:///sample:example", "direct")
            .getContent());
        fSender.sendAsyncMessage("wetag:///sample:example", new Message("one way"));
        exampleDoes("", "received: one way");

        // The peer name "test" addresses this JVM's peer.
        exampleDoes("request wetag:///sample:test back", "answer: test: BACK");
        exampleDoes("send wetag:///sample:test one way back", "sent");
    }

    @Test
    public void unansweredRequestFailsAfterResponseTimeout() throws Exception {
        long start = System.currentTimeMillis();
        try {
            // the example is not in /second, and a peer does not answer itself
            fSender.sendSyncMessage("wetag:///second", new Message("anyone?"));
            fail();
        } catch (IOException e) {
            // At least 10000 ms must pass, showing the request waited out the whole response
            // timeout instead of failing at once.
            assertTrue(System.currentTimeMillis() - start >= RESPONSE_TIMEOUT);
        }
    }

    @Test
    public void rendezvousEventsNameTheOtherPeer() throws Exception {
        requestUntilAnswered("wetag:///sample", "ping");
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        // String.valueOf on the list joins all logged messages into one string; it is rechecked
        // every second and the assertion fails with the log once the deadline passes.
        while (!String.valueOf(fLogged).contains("[example]")) {
            assertTrue(String.valueOf(fLogged), System.currentTimeMillis() < deadline);
            Thread.sleep(1000);
        }
    }
}
