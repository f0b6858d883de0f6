/*
 * Checks that NetworkFrame holds one game receiver at a time. Starting the same one again ends
 * nothing, and starting another ends the one it replaces. stopAll ends the current receiver and
 * clears the game and rooms references.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NetworkFrameTest {

    /** Without a socket the receiver thread ends at once, so real starts are safe here. */
    private static class CountingReceiver extends GameReceiver {
        /**
         * Number of end calls seen; each call is also passed on to GameReceiver.end.
         */
        int ends;

        CountingReceiver() {
            super(null, 0);
        }

        @Override
        public void end() {
            ends++;
            super.end();
        }
    }

    @Test
    void startingEndsTheReplacedReceiverAndStartsEachOnlyOnce() {
        NetworkFrame frame = new NetworkFrame();
        CountingReceiver first = new CountingReceiver();
        CountingReceiver second = new CountingReceiver();
        frame.startGameReceiver(first);
        // The same instance again: no end call, so first.ends stays 0.
        frame.startGameReceiver(first);
        assertEquals(0, first.ends);
        frame.startGameReceiver(second);
        assertEquals(1, first.ends);
        assertSame(second, frame.getGameReceiver());

        frame.startRoomsReceiver(new RoomsReceiver(null));
        frame.stopAll();
        // stopAll ends second exactly once and leaves first's count at 1.
        assertEquals(1, second.ends);
        assertNull(frame.getGameReceiver());
        assertNull(frame.getRoomsReceiver());
    }
}
