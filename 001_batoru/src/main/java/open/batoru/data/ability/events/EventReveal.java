/*
 * Reveal event recording the revealed card, the source card and the ability, with no cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventReveal extends GameEvent {

    public EventReveal(CardIndex caller, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.REVEAL, caller, source, sourceAbility, null);
    }

}
