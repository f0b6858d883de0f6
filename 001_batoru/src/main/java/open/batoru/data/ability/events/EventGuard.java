/*
 * Guard event that records only the guarding card.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public class EventGuard extends GameEvent {

    public EventGuard(CardIndex caller) {
        super(GameConst.GameEventId.GUARD, caller, null, null, null);
    }
}
