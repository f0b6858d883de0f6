package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

/**
 * The source card is only recorded when a source ability is given.
 */
public class EventUseSpell extends GameEvent {

    public EventUseSpell(CardIndex caller,  Ability sourceAbility) {
        // A null ability is allowed here and leaves the source null as well.
        super(GameConst.GameEventId.USE_SPELL, caller, sourceAbility == null ? null : sourceAbility.getSourceCardIndex(), sourceAbility, null);
    }
}
