/*
 * Ability whose effect fires on the delayed-ability event, and only when that event's source
 * ability is this exact instance, so each delayed ability reacts to its own event alone.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;

public class DelayedAbility extends Ability {
    public DelayedAbility(AbilityEffectNoSource effect) {
        if (effect == null) throw new IllegalArgumentException();

        setEffect(effect);
        setActiveEvent(GameConst.GameEventId.ABILITY_DELAYED);
        getFlags().addValue(12);
    }


    @Override
    public boolean isActiveDuringEvent(GameEvent e) {
        return super.isActiveDuringEvent(e) && e.getSourceAbility() == this;
    }
}
