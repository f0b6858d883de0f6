/*
 * Crush event recorded with caller, source card, ability and cost, and grouped with attack events
 * through PostAttackGameEvent.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public class EventCrush extends PostAttackGameEvent {

    public EventCrush(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        super(GameConst.GameEventId.CRUSH, caller, source, sourceAbility, sourceCost);
    }
}
