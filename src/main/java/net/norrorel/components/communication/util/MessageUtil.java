/*
 * Converts messages to bytes with Java serialization and frames them on a data stream as a length
 * followed by the bytes, so a reader knows where each message ends. writeMessage and readMessage
 * are the two ends of that framing.
 */
package net.norrorel.components.communication.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.norrorel.components.communication.messaging.Message;

/**
 * Turns messages into bytes and back with Java serialization.
 */
public class MessageUtil {

    public static byte[] createByteArrayFromObject(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream into the byte buffer, which would otherwise miss its
        // last bytes.
        out.close();
        return bytes.toByteArray();
    }

    public static Object createObjectFromByteArray(byte[] bytes) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers handle a single exception type, with the original cause kept.
            IOException exception = new IOException("unknown class in message");
            exception.initCause(e);
            throw exception;
        } finally {
            in.close();
        }
    }

    /**
     * Writes a message to a stream, preceded by its length, so the reader knows where it ends.
     */
    public static void writeMessage(DataOutputStream out, Message message) throws IOException {
        byte[] bytes = createByteArrayFromObject(message);
        // The length is a 4-byte int; a message that serializes to 300 bytes goes out as 304.
        out.writeInt(bytes.length);
        out.write(bytes);
        // Flushed so the other side is not left waiting for bytes held in a buffer.
        out.flush();
    }

    public static Message readMessage(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        // Blocks until the full length has arrived; if the stream ends first, this throws an
        // EOFException.
        in.readFully(bytes);
        return (Message) createObjectFromByteArray(bytes);
    }
}
