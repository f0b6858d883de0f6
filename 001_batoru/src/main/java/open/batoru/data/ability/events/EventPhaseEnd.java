/*
 * Event marking the end of a game phase; it records no card, ability or cost, only the phase.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.CardAbilities;

public class EventPhaseEnd extends GameEvent {

    private final GameConst.GamePhase phase;

    public EventPhaseEnd(GameConst.GamePhase phase){
        super(GameConst.GameEventId.PHASE_END, null, null, null, null);
        this.phase = phase;
    }

    public GameConst.GamePhase getPhase() {
        return phase;
    }

    /**
     * Casts CardAbilities' current event, so call it only while an EventPhaseEnd is active.
     */
    public static GameConst.GamePhase getDataGamePhase(){
        return ((EventPhaseEnd) CardAbilities.getEvent()).getPhase();
    }

}
