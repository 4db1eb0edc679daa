/*
 * Sends messages by URL through a cache of connections, one per URL, each made on first use by the
 * subclass's createConnection. Both send methods look up the connection and send on it. On an
 * IOException they close it and remove it from the cache before rethrowing, so the next send to
 * that URL builds a new one. The cache is guarded by this object's lock, but the sends themselves
 * run outside that lock.
 */
package net.norrorel.components.communication.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.norrorel.components.communication.IConnection;
import net.norrorel.components.communication.messaging.Message;

/**
 * Sends messages to URLs, keeping one connection per URL; the subclass makes the connections.
 */
public abstract class MessageSender {

    /**
     * Maps each URL string to its IConnection; entries are added and removed only under this
     * object's lock.
     */
    private Map fConnections = new HashMap();

    protected abstract IConnection createConnection(String url) throws IOException;

    /**
     * @return the answer to the request
     */
    public Message sendSyncMessage(String url, Message message) throws IOException,
        InterruptedException {
        IConnection connection = getConnection(url);
        try {
            return connection.sendSyncMessage(message);
        } catch (IOException e) {
            dropConnection(url, connection);
            throw e;
        }
    }

    public void sendAsyncMessage(String url, Message message) throws IOException {
        IConnection connection = getConnection(url);
        try {
            connection.sendAsyncMessage(message);
        } catch (IOException e) {
            dropConnection(url, connection);
            throw e;
        }
    }

    private synchronized IConnection getConnection(String url) throws IOException {
        IConnection connection = (IConnection) fConnections.get(url);
        if (connection == null) {
            connection = createConnection(url);
            fConnections.put(url, connection);
        }
        return connection;
    }

    /**
     * A connection that failed is closed and made again on the next send.
     */
    private synchronized void dropConnection(String url, IConnection connection) {
        connection.close();
        // Removes the entry only while it still maps to this connection, so a connection made
        // meanwhile by another thread's send is left in place.
        fConnections.remove(url, connection);
    }

    /**
     * Closes every cached connection and empties the cache; a later send makes new connections.
     */
    public synchronized void close() {
        Iterator iter = fConnections.values().iterator();
        while (iter.hasNext()) {
            ((IConnection) iter.next()).close();
        }
        fConnections.clear();
    }
}
