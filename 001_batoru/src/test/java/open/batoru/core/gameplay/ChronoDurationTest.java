/*
 * Checks when each ChronoDuration kind reports expiry through check(role, phase, flag). A
 * permanent duration is one shared instance that never expires, nextPhase expires on every call,
 * and turnEnd expires only in END with the flag true. setShouldAutoAdaptPhaseEndCheck(true) also
 * makes turnEnd expire in END with the flag false, and the copy constructor carries that setting
 * over.
 */
package open.batoru.core.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.GamePhase;

class ChronoDurationTest {

    private static final Game.GamePlayerRole HOST = Game.GamePlayerRole.HOST;

    @Test
    void expiryPerDurationKind() {
        // permanent: one shared instance, never expires
        assertSame(ChronoDuration.permanent(), ChronoDuration.permanent());
        assertFalse(ChronoDuration.permanent().check(HOST, GamePhase.END, true));
        // Null role and phase raise no exception here and still give false.
        assertFalse(ChronoDuration.permanent().check(null, null, false));

        // nextPhase: any tick, including the forced one
        assertTrue(ChronoDuration.nextPhase().check(null, null, false));
        assertTrue(ChronoDuration.nextPhase().check(HOST, GamePhase.MAIN, true));

        // turnEnd: only at the end of the END phase
        ChronoDuration turnEnd = ChronoDuration.turnEnd();
        // Each turnEnd call returns a new instance, which the next test relies on when it changes
        // one.
        assertNotSame(turnEnd, ChronoDuration.turnEnd());
        assertFalse(turnEnd.check(HOST, GamePhase.MAIN, true));
        assertFalse(turnEnd.check(HOST, GamePhase.END, false));
        assertTrue(turnEnd.check(HOST, GamePhase.END, true));
    }

    @Test
    void autoAdaptedPhaseEndAlsoExpiresAtPhaseStartAndIsCopied() {
        ChronoDuration delayed = ChronoDuration.turnEnd();
        delayed.setShouldAutoAdaptPhaseEndCheck(true);
        assertTrue(delayed.check(HOST, GamePhase.END, false));
        assertTrue(delayed.check(HOST, GamePhase.END, true));
        // Auto-adapting widens expiry only within END: ATTACK_LRIG with true still gives false.
        assertFalse(delayed.check(HOST, GamePhase.ATTACK_LRIG, true));

        ChronoDuration copy = new ChronoDuration(delayed);
        assertNotSame(delayed, copy);
        assertTrue(copy.check(HOST, GamePhase.END, false));
        // A copy of a plain turnEnd gives false in END with false, so the copy's earlier expiry
        // comes from the copied flag.
        assertFalse(new ChronoDuration(ChronoDuration.turnEnd()).check(HOST, GamePhase.END, false));
    }
}
