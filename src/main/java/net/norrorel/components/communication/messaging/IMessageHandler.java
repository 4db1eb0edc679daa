package net.norrorel.components.communication.messaging;

/**
 * The application's receiver of the messages that reach a peer.
 */
public interface IMessageHandler {

    /**
     * @return the answer to a request, or null when there is none.
     */
    Message handleMessage(Message message);
}
