/*
 * Attack event that records only the attacker, built on PostAttackGameEvent rather than GameEvent
 * directly.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public class EventAttack extends PostAttackGameEvent {

    public EventAttack(CardIndex caller) {
        super(GameConst.GameEventId.ATTACK, caller, null, null, null);
    }

}
