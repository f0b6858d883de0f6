/*
 * Grow event recording the growing card, the source card and the ability, with no cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventGrow extends GameEvent {

    public EventGrow(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.GROW, caller, source, sourceAbility, null);
    }
}
