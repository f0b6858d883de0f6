/*
 * Event for a card being attached, carrying the CardUnderType so that handlers can tell which kind
 * of under-placement happened.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;

public class EventAttach extends GameEvent {

    private final GameConst.CardUnderType underType;

    public EventAttach(CardIndex caller, GameConst.CardUnderType underType, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.ATTACH, caller, source, sourceAbility, null);
        this.underType = underType;
    }

    public GameConst.CardUnderType getAttachCardUnderType(){
        return underType;
    }

    /**
     * Casts the current event from CardAbilities, so call it only while an EventAttach is active;
     * any other event type throws ClassCastException.
     */
    public static GameConst.CardUnderType getDataAttachUnderType(){
        return ((EventAttach) CardAbilities.getEvent()).getAttachCardUnderType();
    }
}
