package open.batoru.core.gameplay;

import open.batoru.core.Game;

/**
 * How long a ChronoRecord lasts. The scheduler calls {@link #check} at every phase start and end;
 * true means the record expires on that tick. Instances other than {@link #permanent()} carry
 * state, so each record owns its own object.
 */
public class ChronoDuration {

    private static final ChronoDuration PERMANENT = new ChronoDuration(null, false);

    // null: expires on any tick
    private final GameConst.GamePhase phase;
    private final boolean isPhaseEnd;
    private boolean shouldAutoAdaptPhaseEndCheck;

    private ChronoDuration(GameConst.GamePhase phase, boolean isPhaseEnd) {
        this.phase = phase;
        this.isPhaseEnd = isPhaseEnd;
    }

    public ChronoDuration(ChronoDuration chronoDuration) {
        this(chronoDuration.phase, chronoDuration.isPhaseEnd);
        this.shouldAutoAdaptPhaseEndCheck = chronoDuration.shouldAutoAdaptPhaseEndCheck;
    }

    /**
     * Never expires. The one shared instance, compared by identity.
     */
    public static ChronoDuration permanent() {
        return PERMANENT;
    }

    /**
     * Until the end of the END phase of the current turn.
     */
    public static ChronoDuration turnEnd() {
        return new ChronoDuration(GameConst.GamePhase.END, true);
    }

    /**
     * Expires on the next tick, whatever the phase.
     */
    public static ChronoDuration nextPhase() {
        return new ChronoDuration(null, false);
    }

    /**
     * With auto-adapt, a phase end duration also expires at the start of its phase, so a delayed
     * effect resolves inside that phase (before the END phase hand limit) rather than after it.
     */
    public void setShouldAutoAdaptPhaseEndCheck(boolean set) {
        this.shouldAutoAdaptPhaseEndCheck = set;
    }

    public boolean check(Game.GamePlayerRole roleTurnPlayer, GameConst.GamePhase currentPhase, boolean isPhaseEnd) {
        if (this == PERMANENT) {
            return false;
        }
        if (phase == null) {
            return true;
        }

        return currentPhase == phase && (isPhaseEnd == this.isPhaseEnd || (this.isPhaseEnd && shouldAutoAdaptPhaseEndCheck));
    }
}
