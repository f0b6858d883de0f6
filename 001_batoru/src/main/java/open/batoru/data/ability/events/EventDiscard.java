/*
 * Event for a card being discarded, recording the card, the source card, the ability and, when
 * discarding pays a cost, that cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public class EventDiscard extends GameEvent {

    public EventDiscard(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        super(GameConst.GameEventId.DISCARD, caller, source, sourceAbility, sourceCost);
    }
}
