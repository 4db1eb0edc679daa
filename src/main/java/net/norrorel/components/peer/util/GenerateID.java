package net.norrorel.components.peer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeID;

/**
 * Makes ids from names, the same on every peer for the same input, so peers find each other's
 * groups and pipes without exchanging advertisements.
 */
public class GenerateID {

    public static PeerGroupID createPeerGroupID(PeerGroupID parentId, String name) {
        return IDFactory.newPeerGroupID(parentId, seed(name));
    }

    public static PipeID createPipeId(PeerGroupID groupId, String name) {
        return IDFactory.newPipeID(groupId, seed(name));
    }

    /**
     * MD5 of the UTF-8 bytes gives 16 bytes that do not depend on the platform's default charset,
     * so the same name gives the same id on every peer.
     */
    private static byte[] seed(String name) {
        try {
            return MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }
}
