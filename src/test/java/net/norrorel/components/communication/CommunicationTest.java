/*
 * Tests three communication helpers: WetagURL parsing, BlockingResultBox and MessageSender.
 * WetagURL must split a group path from an optional peer name and reject malformed strings.
 * BlockingResultBox must hand a result only to an id that prepareWait registered. MessageSender
 * must replace a connection whose send failed. The sender test overrides createConnection with a
 * fake whose first instance fails. Both connections it makes are kept in a two-slot array so the
 * test can inspect them afterwards.
 */
package net.norrorel.components.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.communication.util.BlockingResultBox;
import net.norrorel.components.communication.util.MessageSender;

import org.junit.Test;

public class CommunicationTest {

    @Test
    public void wetagUrlNamesGroupAndPeer() {
        WetagURL group = new WetagURL("wetag:///sample/sub");
        assertEquals("/sample/sub", group.getGroupPath());
        assertFalse(group.hasPeerName());
        // The text after the colon becomes the peer name, kept as written, space included.
        WetagURL peer = new WetagURL("wetag:///sample:peer 1");
        assertEquals("/sample", peer.getGroupPath());
        assertEquals("peer 1", peer.getPeerName());
        // Each of these, including null, must make the constructor throw IllegalArgumentException;
        // a string that parses fails the test with that string as the message.
        String[] malformed = { "wetag://sample", "wetag:///", "wetag:///sample:", "wetag:///:peer",
            "http:///sample", null };
        for (int i = 0; i < malformed.length; i++) {
            try {
                new WetagURL(malformed[i]);
                fail(malformed[i]);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }

    @Test
    public void resultBoxHandsResultsOnlyToWaitingIds() throws Exception {
        final BlockingResultBox box = new BlockingResultBox();
        // No id is waiting yet, so this result is dropped and the later wait returns null after
        // its 50 ms timeout.
        box.putResult("nobody", "dropped");
        box.prepareWait("nobody");
        assertNull("late result, timeout passes", box.waitForResult("nobody", 50));

        box.prepareWait("id");
        try {
            // A second prepareWait for an id that is already waiting must throw.
            box.prepareWait("id");
            fail();
        } catch (RuntimeException e) {
            // expected: that id waits already
        }
        // The result arrives from another thread, so waitForResult has to block until putResult
        // runs, up to 10 s.
        new Thread() {
            public void run() {
                box.putResult("id", "result");
            }
        }.start();
        assertEquals("result", box.waitForResult("id", 10000));
        // Once its result has been taken the id no longer counts as waiting, so registering it
        // again must succeed.
        box.prepareWait("id");
    }

    @Test
    public void senderDropsFailedConnectionAndMakesANewOne() throws Exception {
        final FailingConnection[] made = new FailingConnection[2];
        MessageSender sender = new MessageSender() {
            protected IConnection createConnection(String url) {
                // Only the first connection made fails. Slot 0 holds it and slot 1 holds the
                // replacement; any further connection would overwrite slot 1.
                FailingConnection connection = new FailingConnection(made[0] == null);
                made[made[0] == null ? 0 : 1] = connection;
                return connection;
            }
        };
        try {
            sender.sendAsyncMessage("wetag:///sample", new Message("x"));
            fail();
        } catch (IOException e) {
            // The failed connection must already be closed by the time the IOException reaches the
            // caller.
            assertTrue(made[0].fClosed);
        }
        sender.sendAsyncMessage("wetag:///sample", new Message("x"));
        sender.sendAsyncMessage("wetag:///sample", new Message("y"));
        // Both later sends reuse the one replacement connection, so its count is 2, not 1.
        assertEquals(2, made[1].fSent);
        sender.close();
        assertTrue(made[1].fClosed);
    }

    /**
     * The first connection made fails its send, like a peer that went away.
     */
    private static class FailingConnection implements IConnection {

        /**
         * Set only for the first connection; makes every async send throw IOException.
         */
        private boolean fFail;

        /**
         * Set by close; isConnected reports its negation.
         */
        private boolean fClosed;

        /**
         * Counts async sends that did not throw.
         */
        private int fSent;

        FailingConnection(boolean fail) {
            fFail = fail;
        }

        /**
         * Sync sends never fail here and return the given message.
         */
        public Message sendSyncMessage(Message message) {
            return message;
        }

        public void sendAsyncMessage(Message message) throws IOException {
            if (fFail) {
                throw new IOException("gone");
            }
            fSent++;
        }

        public void connect() {
        }

        public boolean isConnected() {
            return !fClosed;
        }

        public void close() {
            fClosed = true;
        }
    }
}
