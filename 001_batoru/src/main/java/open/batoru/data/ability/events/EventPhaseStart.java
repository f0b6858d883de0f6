/*
 * Event marking the start of a game phase; it records no card, ability or cost, only the phase.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.CardAbilities;

public class EventPhaseStart extends GameEvent {

    private final GameConst.GamePhase phase;

    public EventPhaseStart(GameConst.GamePhase phase){
        super(GameConst.GameEventId.PHASE_START, null, null, null, null);
        this.phase = phase;
    }

    public GameConst.GamePhase getPhase() {
        return phase;
    }

    /**
     * Casts CardAbilities' current event, so call it only while an EventPhaseStart is active.
     */
    public static GameConst.GamePhase getDataGamePhase(){
        return ((EventPhaseStart) CardAbilities.getEvent()).getPhase();
    }

}
