/*
 * Event for activating an ability, with the ability's source card recorded as both caller and
 * source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventActivateAbility extends GameEvent {

    public EventActivateAbility(Ability ability){
        super(GameConst.GameEventId.ABILITY, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
    }
}
