package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

/**
 * No source card or source ability is recorded for this event.
 */
public class EventActivateAction extends GameEvent {

    /**
     * Only the action ability's id is kept, not the Ability object itself.
     */
    private final int abilityIdAction;

    public EventActivateAction(CardIndex caller, int abilityIdAction){
        super(GameConst.GameEventId.ABILITY_ACTION, caller, null, null, null);
        this.abilityIdAction = abilityIdAction;
    }

    public int getActionAbilityId() {
        return abilityIdAction;
    }
}
