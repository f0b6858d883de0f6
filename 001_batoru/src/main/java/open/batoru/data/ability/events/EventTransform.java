/*
 * Event for a card transforming, with the source card taken from the ability, so the ability must
 * not be null.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventTransform extends GameEvent {

    public EventTransform(CardIndex caller, Ability sourceAbility) {
        super(GameConst.GameEventId.TRANSFORM, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);
    }


}
