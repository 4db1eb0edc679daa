package net.norrorel.components.communication.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands results from reader threads to the threads that wait for them, keyed by id.
 */
public class BlockingResultBox {

    // marks an id that is waited for but has no result yet
    private static final Object NO_RESULT = new Object();

    /**
     * Guarded by this object's lock. A key that is present means someone waits for that id.
     */
    private Map fResults = new HashMap();

    /**
     * Registers a wait before the request goes out, so an answer that comes quickly is kept.
     */
    public synchronized void prepareWait(Object id) {
        // One waiter per id: a second waiter could take the first one's result.
        if (fResults.containsKey(id)) {
            throw new RuntimeException("already waiting for id " + id);
        }
        fResults.put(id, NO_RESULT);
    }

    public synchronized void removeWait(Object id) {
        fResults.remove(id);
    }

    /**
     * @return the result, or null when the timeout passed first; the wait is gone afterwards.
     */
    public synchronized Object waitForResult(Object id, long timeout)
        throws InterruptedException {

        long deadline = System.currentTimeMillis() + timeout;
        try {
            // notifyAll wakes every waiter, so each rechecks its own id and waits only the time
            // left to the deadline. A timeout of 0 or less returns null at once and does not wait
            // forever as wait(0) would.
            long left = timeout;
            while (fResults.get(id) == NO_RESULT && left > 0) {
                wait(left);
                left = deadline - System.currentTimeMillis();
            }
            Object result = fResults.get(id);
            return result == NO_RESULT ? null : result;
        } finally {
            // Removed also on timeout or interrupt, so a late result finds no key and putResult
            // drops it.
            fResults.remove(id);
        }
    }

    /**
     * Ignored when nobody waits for the id, so answers meant for other peers are dropped.
     */
    public synchronized void putResult(Object id, Object result) {
        if (fResults.containsKey(id)) {
            fResults.put(id, result);
            notifyAll();
        }
    }
}
