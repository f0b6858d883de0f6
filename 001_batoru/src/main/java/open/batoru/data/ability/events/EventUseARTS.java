package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

/**
 * No source card or source ability is recorded for this event.
 */
public class EventUseARTS extends GameEvent {

    /**
     * Listeners can match only on the caller card.
     */
    public EventUseARTS(CardIndex caller) {
        super(GameConst.GameEventId.USE_ARTS, caller, null, null, null);
    }
}
