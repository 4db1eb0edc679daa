package net.norrorel.components.communication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.norrorel.components.communication.messaging.Message;
import net.norrorel.components.communication.util.MessageUtil;

/**
 * A connection over a stream: messages go out one after the other, and a request waits for its
 * answer on the same stream. Also holds the process-wide timeouts of all connections.
 */
public abstract class AbstractConnection implements IConnection {

    /**
     * In milliseconds, like the socket timeouts it feeds. The field is static, so a change reaches
     * every connection that connects afterwards, not only one.
     */
    private static int fConnectTimeout = 30000;

    private static int fResponseTimeout = 30000;

    private DataInputStream fIn;

    private DataOutputStream fOut;

    /**
     * Counts per connection, starting at 1. Only sendSyncMessage advances it, and it does so under
     * the connection's lock.
     */
    private int fNextId;

    public static int getConnectTimeout() {
        return fConnectTimeout;
    }

    public static void setConnectTimeout(int connectTimeout) {
        fConnectTimeout = connectTimeout;
    }

    public static int getResponseTimeout() {
        return fResponseTimeout;
    }

    public static void setResponseTimeout(int responseTimeout) {
        fResponseTimeout = responseTimeout;
    }

    /**
     * Called by connect() of the subclass once its stream is open.
     */
    protected void setStreams(DataInputStream in, DataOutputStream out) {
        fIn = in;
        fOut = out;
    }

    /**
     * The subclass's stream reports a read that passes the response timeout as an IOException.
     */
    public synchronized Message sendSyncMessage(Message message) throws IOException {
        // The first request on a connection gets id 1 and the next gets 2, so ids are unique on
        // one stream only.
        Integer id = new Integer(++fNextId);
        message.setId(id);
        // Connects first when needed, so fIn is set before the read below.
        sendAsyncMessage(message);
        Message answer;
        // An answer to an earlier request that timed out may still come first; it is skipped.
        do {
            answer = MessageUtil.readMessage(fIn);
        } while (!id.equals(answer.getId()));
        return answer;
    }

    public synchronized void sendAsyncMessage(Message message) throws IOException {
        if (!isConnected()) {
            connect();
        }
        MessageUtil.writeMessage(fOut, message);
    }
}
