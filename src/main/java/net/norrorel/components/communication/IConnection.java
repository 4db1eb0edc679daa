package net.norrorel.components.communication;

import java.io.IOException;

import net.norrorel.components.communication.messaging.Message;

/**
 * A connection to one destination: a peer or a whole group.
 */
public interface IConnection {

    /**
     * Sends a request and blocks until its answer arrives or the response timeout has passed.
     */
    Message sendSyncMessage(Message message) throws IOException,
        InterruptedException;

    /**
     * Returns once the message is written, without waiting for any answer.
     */
    void sendAsyncMessage(Message message) throws IOException;

    void connect() throws IOException;

    /**
     * The sends call connect() when this is false.
     */
    boolean isConnected();

    void close();
}
