/*
 * Event for a card being drawn, recording caller, source card and ability but no cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventDraw extends GameEvent {

    public EventDraw(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.DRAW, caller, source, sourceAbility, null);
    }

}
