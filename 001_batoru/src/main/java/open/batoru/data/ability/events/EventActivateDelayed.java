/*
 * Event for a delayed ability firing, using the ability's source card as both caller and source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventActivateDelayed extends GameEvent {

    public EventActivateDelayed(Ability ability){
        super(GameConst.GameEventId.ABILITY_DELAYED, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
    }

}
