/*
 * Event for a rise, recording caller and source card but no ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public class EventRise extends GameEvent {

    public EventRise(CardIndex caller, CardIndex source) {
        super(GameConst.GameEventId.RISE, caller, source, null, null);
    }
}
