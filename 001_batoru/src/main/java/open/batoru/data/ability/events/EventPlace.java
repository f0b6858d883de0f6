/*
 * Place event recording the placed card, the source card and the ability, with no cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventPlace extends GameEvent {

    public EventPlace(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.PLACE, caller, source, sourceAbility, null);
    }

}
