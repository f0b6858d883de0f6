/*
 * Checks that a releaseThreadLock call made before setThreadLock is kept, so setThreadLock then
 * returns within five seconds instead of blocking.
 */
package open.batoru.core.gameplay.callback;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CallbackThreadTest {

    @Test
    void aReleaseBeforeTheLockIsKept() {
        CallbackThread thread = new CallbackThread(null) {};
        thread.releaseThreadLock();
        assertTimeoutPreemptively(Duration.ofSeconds(5), thread::setThreadLock);
    }
}
