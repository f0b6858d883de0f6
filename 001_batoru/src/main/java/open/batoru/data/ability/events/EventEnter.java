/*
 * Event for a card entering, recording the entering card, the source card and the ability, with no
 * cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventEnter extends GameEvent {

    public EventEnter(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.ENTER, caller, source, sourceAbility, null);
    }

}
